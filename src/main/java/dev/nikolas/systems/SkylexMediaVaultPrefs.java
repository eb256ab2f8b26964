/*
 * Stores the media vault pairing and sync progress in one private SharedPreferences file.
 * applyPairingJson writes device id, URL, token and home SSID together and switches syncing on.
 * The readers return "" or false when a key was never written. The last-synced value is a
 * DATE_ADDED watermark in seconds that the sync raises after each successful upload, so with
 * nothing stored it reads 0 and every media item counts as new.
 */
package dev.nikolas.systems;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** Accoppiamento del vault media: device id, URL, token e SSID di casa. */
public final class SkylexMediaVaultPrefs {
    static final String PREFS = "skylex_media_vault";

    private SkylexMediaVaultPrefs() {}

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** JSON di pairing {device_id, url, token, home_ssid}; false senza device_id o url. */
    public static boolean applyPairingJson(Context ctx, String json) {
        try {
            JSONObject o = new JSONObject(json);
            String id = o.optString("device_id", "");
            String url = o.optString("url", "");
            // A pairing needs both device id and URL. Token and home SSID may be missing and are
            // then stored as "".
            if (id.isEmpty() || url.isEmpty()) return false;
            // apply() writes to disk asynchronously, but the in-memory values change at once, so
            // enabled() reads true right after this returns.
            prefs(ctx).edit()
                    .putString("device_id", id)
                    .putString("url", url)
                    .putString("token", o.optString("token", ""))
                    .putString("home_ssid", o.optString("home_ssid", ""))
                    .putBoolean("enabled", true)
                    .apply();
            return true;
        } catch (Exception ignored) {
        }
        // Malformed JSON is caught above and ends here with false, leaving the stored values
        // untouched.
        return false;
    }

    public static boolean enabled(Context ctx) {
        return prefs(ctx).getBoolean("enabled", false);
    }

    public static String deviceId(Context ctx) {
        return prefs(ctx).getString("device_id", "");
    }

    static String url(Context ctx) {
        return prefs(ctx).getString("url", "");
    }

    static String token(Context ctx) {
        return prefs(ctx).getString("token", "");
    }

    static String homeSsid(Context ctx) {
        return prefs(ctx).getString("home_ssid", "");
    }

    /** Ultimo DATE_ADDED (secondi) caricato. */
    static long lastSynced(Context ctx) {
        // 0 means nothing has been uploaded yet, so the sync query takes every row with DATE_ADDED
        // above 0.
        return prefs(ctx).getLong("last_synced_s", 0L);
    }

    static void setLastSynced(Context ctx, long seconds) {
        prefs(ctx).edit().putLong("last_synced_s", seconds).apply();
    }
}
