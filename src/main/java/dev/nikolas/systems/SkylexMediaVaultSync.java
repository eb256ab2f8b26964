/*
 * Uploads new photos and videos from the shared media store to the paired vault server, but only
 * while the phone is on the home WiFi. syncOnce checks pairing and SSID, then collects image and
 * video rows added after the stored watermark. It sorts them oldest first and posts each one
 * through upload, raising the watermark after every success. It returns a JSON summary with ok,
 * uploaded, failed and pending, or ok=false with an error string. The only state kept between runs
 * is in the vault preferences.
 */
package dev.nikolas.systems;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Sync del vault media: sul WiFi di casa carica foto e video nuovi della MediaStore. */
public final class SkylexMediaVaultSync {

    private SkylexMediaVaultSync() {}

    /** SSID connesso senza virgolette; "" se assente o non leggibile (permesso location). */
    static String currentSsid(Context ctx) {
        try {
            WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = wm == null ? null : wm.getConnectionInfo();
            String ssid = wi == null ? null : wi.getSSID();
            // The platform reports the literal "<unknown ssid>" when the name can't be read. It is
            // mapped to "" so it can never match the home SSID.
            if (ssid == null || "<unknown ssid>".equals(ssid)) return "";
            // Readable SSIDs come wrapped in quotes, e.g. "\"Casa\"" becomes "Casa". The length
            // check keeps a lone quote character from reaching substring(1, 0), which would throw.
            if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\""))
                ssid = ssid.substring(1, ssid.length() - 1);
            return ssid;
        } catch (Exception ignored) {
        }
        return "";
    }

    public static boolean onHomeWifi(Context ctx) {
        String ssid = currentSsid(ctx);
        // An empty current SSID never matches, even when the stored home SSID is also empty. A
        // pairing without home_ssid therefore never syncs.
        return !ssid.isEmpty() && ssid.equals(SkylexMediaVaultPrefs.homeSsid(ctx));
    }

    /**
     * One pending upload: content URI, display name sent as the upload name, and DATE_ADDED
     * seconds used both for ordering and as the new watermark.
     */
    private static final class Item {
        final Uri uri;
        final String name;
        final long added;

        Item(Uri uri, String name, long added) {
            this.uri = uri;
            this.name = name;
            this.added = added;
        }
    }

    /**
     * Una passata: immagini e video con DATE_ADDED oltre l'ultimo sincronizzato, dal più vecchio,
     * POST a <url>/upload?device=..&name=..; si ferma al primo errore così nessuno resta indietro.
     */
    static JSONObject syncOnce(Context ctx) {
        JSONObject r = new JSONObject();
        int uploaded = 0;
        int failed = 0;
        try {
            if (!SkylexMediaVaultPrefs.enabled(ctx)) {
                r.put("ok", false).put("error", "not_paired");
                return r;
            }
            if (!onHomeWifi(ctx)) {
                r.put("ok", false).put("error", "not_home_wifi");
                return r;
            }
            String base = trimSlash(SkylexMediaVaultPrefs.url(ctx));
            String token = SkylexMediaVaultPrefs.token(ctx);
            String device = SkylexMediaVaultPrefs.deviceId(ctx);
            long last = SkylexMediaVaultPrefs.lastSynced(ctx);
            ContentResolver cr = ctx.getContentResolver();
            List<Item> items = new ArrayList<>();
            // Both queries use the same watermark and append to one list. Each is ordered only
            // within its own table, so the merged list needs the sort below.
            query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, last, items);
            query(cr, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, last, items);
            // The sort is stable and ascending, so the watermark saved after each success only
            // moves forward; rows with equal seconds keep their query order.
            items.sort((a, b) -> Long.compare(a.added, b.added));
            for (Item it : items) {
                // Stays -1 when the file can't be opened or any step throws, and is then counted
                // as a failure below.
                int code = -1;
                try (AssetFileDescriptor afd = cr.openAssetFileDescriptor(it.uri, "r")) {
                    if (afd != null) {
                        String u = base + "/upload?device=" + URLEncoder.encode(device, "UTF-8")
                                + "&name=" + URLEncoder.encode(it.name, "UTF-8");
                        try (InputStream in = afd.createInputStream()) {
                            // getLength() can be -1 when the size is unknown, and upload then
                            // switches to chunked streaming.
                            code = upload(u, token, in, afd.getLength(), cr.getType(it.uri));
                        }
                    }
                } catch (Exception ignored) {
                }
                // Any code outside 200–299 stops the pass and later items are not tried. The
                // watermark stays at the last uploaded item, so the next pass starts again from
                // the failed one.
                if (code < 200 || code >= 300) {
                    failed++;
                    break;
                }
                uploaded++;
                // Saved after each item, so progress made before a failure or a crash is kept.
                SkylexMediaVaultPrefs.setLastSynced(ctx, it.added);
            }
            r.put("ok", failed == 0);
            r.put("uploaded", uploaded);
            r.put("failed", failed);
            // Example: 5 new items where the third fails gives uploaded 2, failed 1, pending 3.
            r.put("pending", items.size() - uploaded);
        } catch (Exception e) {
            // Reached on an unexpected exception; the message may be the text "null" when the
            // exception has none.
            try {
                r.put("ok", false).put("error", String.valueOf(e.getMessage()));
            } catch (Exception ignored) {
            }
        }
        return r;
    }

    /**
     * Appends one media table's rows whose DATE_ADDED is strictly greater than afterSeconds. A
     * failed query or a null cursor adds nothing and raises no error.
     */
    private static void query(ContentResolver cr, Uri table, long afterSeconds, List<Item> out) {
        String[] cols = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_ADDED};
        try (Cursor c = cr.query(table, cols, MediaStore.MediaColumns.DATE_ADDED + " > ?",
                new String[]{String.valueOf(afterSeconds)}, MediaStore.MediaColumns.DATE_ADDED + " ASC")) {
            while (c != null && c.moveToNext()) {
                long id = c.getLong(0);
                String name = c.getString(1);
                // A missing display name falls back to the row id as text, e.g. "1234".
                out.add(new Item(ContentUris.withAppendedId(table, id),
                        name != null ? name : String.valueOf(id), c.getLong(2)));
            }
        } catch (Exception ignored) {
        }
    }

    static String trimSlash(String url) {
        String u = url == null ? "" : url.trim();
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }

    /** POST del flusso con Bearer token; restituisce il codice HTTP. length < 0: chunked. */
    static int upload(String url, String token, InputStream in, long length, String contentType)
            throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(10000);
            c.setReadTimeout(60000);
            // A known length is sent with a fixed Content-Length; otherwise the body goes out in
            // 64 KiB chunks.
            if (length >= 0) c.setFixedLengthStreamingMode(length);
            else c.setChunkedStreamingMode(64 * 1024);
            c.setRequestProperty("Content-Type",
                    contentType != null ? contentType : "application/octet-stream");
            // With an empty or null token, no Authorization header is sent at all.
            if (token != null && !token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
            // The output stream is closed before getResponseCode, so the whole body has been sent
            // by the time the response is read.
            try (OutputStream out = c.getOutputStream()) {
                byte[] b = new byte[64 * 1024];
                int n;
                while ((n = in.read(b)) > 0) out.write(b, 0, n);
            }
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }
}
