/*
 * Keeps the glasses pairing and camera settings in one private preferences file, read by the frame
 * and mic clients. savePairing writes identity, pin, session secret and URL together and sets
 * paired. isPaired also requires a non-empty device id. Lab mode and the camera base list are
 * separate keys, so clearPairing leaves them in place. senzaSlash normalizes every URL that is
 * stored or compared.
 */
package dev.nikolas.systems;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

/** Pairing degli occhiali SPIDER: identità, certificato pinnato, segreto di sessione e URL (preferenze locali). */
public final class SpiderGlassesTrust {

    private static final String PREFS = "spider_glasses_trust";

    private SpiderGlassesTrust() {}

    public static SharedPreferences prefs(Context ctx) {
        // Goes through the application context, so callers may pass any Context.
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void savePairing(Context ctx, String deviceId, String pinnedCertSha256,
                                   String sessionSecretB64, String glassesUrl) {
        // Null arguments are stored as "" so readers never see null.
        prefs(ctx).edit()
                .putString("device_id", deviceId != null ? deviceId : "")
                .putString("pinned_cert_sha256", pinnedCertSha256 != null ? pinnedCertSha256 : "")
                .putString("session_secret_b64", sessionSecretB64 != null ? sessionSecretB64 : "")
                .putString("glasses_url", senzaSlash(glassesUrl))
                .putBoolean("paired", true)
                .apply();
    }

    public static boolean isPaired(Context ctx) {
        SharedPreferences p = prefs(ctx);
        // The paired flag alone isn't enough: an empty device id still counts as unpaired.
        return p.getBoolean("paired", false) && !p.getString("device_id", "").isEmpty();
    }

    public static String getGlassesUrl(Context ctx) {
        String u = prefs(ctx).getString("glasses_url", "");
        return u != null ? u : "";
    }

    public static void setInsecureLab(Context ctx, boolean enabled) {
        prefs(ctx).edit().putBoolean("insecure_lab", enabled).apply();
    }

    public static boolean insecureLab(Context ctx) {
        return prefs(ctx).getBoolean("insecure_lab", false);
    }

    /** Array JSON delle basi URL delle camere (indice = id camera). */
    public static String getCamBasesJson(Context ctx) {
        return prefs(ctx).getString("cam_bases", "[]");
    }

    public static void setCamBasesJson(Context ctx, String json) {
        String v = "[]";
        try {
            // Empty or invalid JSON stores "[]" and clears the list; a valid array is
            // re-serialized before saving.
            if (json != null && !json.isEmpty()) v = new JSONArray(json).toString();
        } catch (Exception ignored) {}
        prefs(ctx).edit().putString("cam_bases", v).apply();
    }

    /** Dimentica il pairing; la modalità lab resta. */
    public static void clearPairing(Context ctx) {
        prefs(ctx).edit()
                .remove("device_id").remove("pinned_cert_sha256").remove("session_secret_b64")
                .remove("glasses_url").remove("paired")
                .apply();
    }

    static String senzaSlash(String u) {
        if (u == null) return "";
        u = u.trim();
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }
}
