/*
 * Stores WiFi passwords keyed by SSID in one JSON object serialized into a single preferences
 * string. Every call re-reads and parses that string, and put rewrites the whole object; a missing
 * or unparsable value reads as empty.
 */
package dev.nikolas.systems;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONObject;

/** Vault locale delle password WiFi per SSID, in SharedPreferences. */
public final class SpiderWifiVault {
    private static final String PREFS = "spider_wifi_vault";
    private static final String KEY_JSON = "vault_json";

    private SpiderWifiVault() {}

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String ssid, String password) {
        // A null or empty SSID or a null password is ignored; an empty password is stored, but
        // has() reports false for it.
        if (ssid == null || ssid.isEmpty() || password == null) return;
        SharedPreferences sp = store(context);
        try {
            JSONObject vault = new JSONObject(sp.getString(KEY_JSON, "{}"));
            // Putting an existing SSID replaces its password.
            vault.put(ssid, password);
            sp.edit().putString(KEY_JSON, vault.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    public static String get(Context context, String ssid) {
        if (ssid == null) return "";
        try {
            JSONObject vault = new JSONObject(store(context).getString(KEY_JSON, "{}"));
            // An unknown SSID or unreadable data both return "", never null.
            return vault.optString(ssid, "");
        } catch (Exception ignored) {
        }
        return "";
    }

    public static boolean has(Context context, String ssid) {
        String pw = get(context, ssid);
        return pw != null && !pw.isEmpty();
    }

    /** Intero contenuto del vault (SSID → password). */
    public static JSONObject listJson(Context context) {
        try {
            return new JSONObject(store(context).getString(KEY_JSON, "{}"));
        } catch (Exception ignored) {
        }
        return new JSONObject();
    }

    public static String[] ssids(Context context) {
        JSONObject vault = listJson(context);
        // The array is sized from the key count and filled in the order keys() yields them.
        String[] out = new String[vault.length()];
        Iterator<String> it = vault.keys();
        int i = 0;
        while (it.hasNext()) {
            out[i++] = it.next();
        }
        return out;
    }
}
