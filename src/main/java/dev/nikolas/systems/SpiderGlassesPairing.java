package dev.nikolas.systems;

import android.content.Context;

import org.json.JSONObject;

/** Pairing degli occhiali da JSON (laboratorio) o dal QR mostrato dagli occhiali. */
public final class SpiderGlassesPairing {

    private SpiderGlassesPairing() {}

    public static boolean pairFromLabJson(Context ctx, String json) {
        return pair(ctx, json, null);
    }

    /** Come il JSON di laboratorio; senza glasses_url nel QR vale l'URL del gateway. */
    public static boolean pairFromQr(Context ctx, String qrJson, String gatewayUrl) {
        return pair(ctx, qrJson, gatewayUrl);
    }

    private static boolean pair(Context ctx, String json, String fallbackUrl) {
        try {
            JSONObject o = new JSONObject(json);
            String deviceId = o.optString("device_id", "");
            String url = o.optString("glasses_url", "");
            if (url.isEmpty() && fallbackUrl != null) url = fallbackUrl;
            if (deviceId.isEmpty() || url.isEmpty()) return false;
            SpiderGlassesTrust.savePairing(ctx, deviceId, o.optString("pinned_cert_sha256", ""),
                    o.optString("session_secret_b64", ""), url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
