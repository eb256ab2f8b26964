/*
 * Uploads the files of each closed recording segment to the configured server and deletes what was
 * sent. It refuses to run when a home network name is set and the current one differs. Files are
 * posted one at a time; an emptied segment folder is removed, and any other is counted as pending.
 * The result JSON is returned and also saved with a timestamp in the owner-debug preferences,
 * where statusJson reads it back.
 */
package dev.nikolas.systems;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;

import org.json.JSONObject;

/** Carica i segmenti owner debug chiusi sul server di sync, solo sul WiFi di casa. */
public final class SpiderOwnerDebugSync {

    private SpiderOwnerDebugSync() {}

    /**
     * Ogni file dei segmenti chiusi va in POST a <sync_url>/upload?segment=..&name=.. (Bearer
     * sync_token); il file caricato si cancella, il segmento quando è vuoto.
     */
    public static JSONObject syncPending(Context ctx) {
        SharedPreferences p = SpiderOwnerDebugRecord.prefs(ctx);
        JSONObject r = new JSONObject();
        try {
            String home = p.getString("home_ssid", "");
            String ssid = SkylexMediaVaultSync.currentSsid(ctx);
            // An empty home_ssid skips this check, so sync then runs on any network. This early
            // return happens before the result is saved, so last_sync does not record the refusal.
            if (!home.isEmpty() && !home.equals(ssid)) {
                r.put("ok", false).put("error", "not_home_wifi").put("ssid", ssid);
                return r;
            }
            String base = SkylexMediaVaultSync.trimSlash(p.getString("sync_url", ""));
            String token = p.getString("sync_token", "");
            // The segment being recorded is skipped, so frames are not uploaded and deleted while
            // they are still being written.
            File open = SpiderOwnerDebugRecorderService.openSegment();
            int uploaded = 0;
            int failed = 0;
            int pending = 0;
            for (File seg : SpiderOwnerDebugRecord.listSegments(SpiderOwnerDebugRecord.segmentsDir(ctx))) {
                if (seg.equals(open)) continue;
                // Only plain files are uploaded. A subfolder keeps its segment counted as pending.
                File[] files = seg.listFiles(File::isFile);
                if (files != null) {
                    for (File f : files) {
                        if (uploadFile(base, token, seg.getName(), f)) {
                            f.delete();
                            uploaded++;
                        } else {
                            failed++;
                        }
                    }
                }
                File[] left = seg.listFiles();
                // A file that failed stays behind, so its folder survives and is retried on the
                // next sync.
                if (left == null || left.length == 0) SpiderOwnerDebugRecord.deleteTree(seg);
                else pending++;
            }
            // Example: 3 uploaded and 1 failed in one segment gives ok false, uploaded 3, failed
            // 1, pending 1.
            r.put("ok", failed == 0);
            r.put("uploaded", uploaded);
            r.put("failed", failed);
            r.put("pending", pending);
        } catch (Exception e) {
            try {
                // An exception result still reaches the save below, with its message or "null".
                r.put("ok", false).put("error", String.valueOf(e.getMessage()));
            } catch (Exception ignored) {
            }
        }
        p.edit().putLong("last_sync_ms", System.currentTimeMillis())
                .putString("last_sync_result", r.toString()).apply();
        return r;
    }

    private static boolean uploadFile(String base, String token, String segment, File f) {
        // The content type is chosen from the extension alone.
        String type = f.getName().endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        try (InputStream in = new FileInputStream(f)) {
            // Example: segment seg_123 with file frame_456.jpg posts to
            // base/upload?segment=seg_123&name=frame_456.jpg.
            String u = base + "/upload?segment=" + URLEncoder.encode(segment, "UTF-8")
                    + "&name=" + URLEncoder.encode(f.getName(), "UTF-8");
            int code = SkylexMediaVaultSync.upload(u, token, in, f.length(), type);
            // Only a 2xx answer counts as sent. Any other code or exception returns false, and the
            // file is kept.
            return code >= 200 && code < 300;
        } catch (Exception ignored) {
        }
        return false;
    }
}
