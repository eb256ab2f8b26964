/*
 * Keeps the owner-debug settings in a private SharedPreferences file and the recorded data under
 * files/owner_debug, with helpers that the recorder service and the sync share. They read settings
 * with defaults, build a status JSON, append timestamped JSON lines, list segment folders oldest
 * first, and size or delete folder trees. The status combines stored settings, the recorder's
 * static running flag and a fresh scan of the segments folder. statusJson and appendEvent swallow
 * every exception, so a failure shows only as a missing field or line.
 */
package dev.nikolas.systems;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/** Owner debug record: impostazioni, stato e file su disco (files/owner_debug). */
public final class SpiderOwnerDebugRecord {
    static final String PREFS = "spider_owner_debug";
    /**
     * Defaults for when a key is missing. The recorder loop and statusJson use the same constants,
     * so the reported values match what is applied.
     */
    static final long DEF_BUDGET_BYTES = 214748364800L;
    static final long DEF_SEGMENT_MS = 180000L;
    static final long DEF_POLL_MS = 500L;

    private SpiderOwnerDebugRecord() {}

    public static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(Context ctx) {
        return prefs(ctx).getBoolean("enabled", false);
    }

    static File rootDir(Context ctx) {
        return new File(ctx.getFilesDir(), "owner_debug");
    }

    /** Cartella dei segmenti (uno per sottocartella "seg_<inizio ms>"). */
    static File segmentsDir(Context ctx) {
        return new File(rootDir(ctx), "segments");
    }

    public static JSONObject statusJson(Context ctx) {
        SharedPreferences p = prefs(ctx);
        JSONObject o = new JSONObject();
        try {
            o.put("enabled", p.getBoolean("enabled", false));
            o.put("home_ssid", p.getString("home_ssid", ""));
            o.put("sync_url", p.getString("sync_url", ""));
            // Only whether a token is stored goes into the status, never the token. An empty
            // string counts as unset.
            o.put("sync_token_set", !p.getString("sync_token", "").isEmpty());
            o.put("budget_bytes", p.getLong("budget_bytes", DEF_BUDGET_BYTES));
            o.put("segment_ms", p.getLong("segment_ms", DEF_SEGMENT_MS));
            o.put("poll_ms", p.getLong("poll_ms", DEF_POLL_MS));
            // The service's static flag, so this reflects the service in this process.
            o.put("running", SpiderOwnerDebugRecorderService.running);
            File dir = segmentsDir(ctx);
            // Both figures come from a disk scan on every call. bytes includes everything under
            // segments, events files too, not just frames.
            o.put("segments", listSegments(dir).size());
            o.put("bytes", sizeOf(dir));
            o.put("last_sync_ms", p.getLong("last_sync_ms", 0L));
            String last = p.getString("last_sync_result", "");
            // The sync stores its result as a JSON string, and it is parsed back so the status
            // nests it as an object. A value that does not parse throws into the catch; since this
            // is the last put, only last_sync is lost.
            if (!last.isEmpty()) o.put("last_sync", new JSONObject(last));
        } catch (Exception ignored) {
        }
        return o;
    }

    public static void appendEventGlobal(Context ctx, JSONObject event) {
        appendEvent(new File(rootDir(ctx), "events.jsonl"), event);
    }

    /** Aggiunge una riga {"t": ms, "event": {...}} al file jsonl. */
    static synchronized void appendEvent(File file, JSONObject event) {
        try {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            JSONObject line = new JSONObject();
            line.put("t", System.currentTimeMillis());
            line.put("event", event);
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                // One JSON object per line, opened in append mode, so the file grows as JSON
                // lines.
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
    }

    /** Segmenti in ordine di nome, cioè dal più vecchio. */
    static List<File> listSegments(File dir) {
        // listFiles returns null when the folder is missing or unreadable, and that case yields an
        // empty list.
        File[] all = dir.listFiles(f -> f.isDirectory() && f.getName().startsWith("seg_"));
        List<File> out = new ArrayList<>();
        if (all == null) return out;
        // Lexical order equals age because the names carry millisecond timestamps of equal digit
        // count.
        Arrays.sort(all, (a, b) -> a.getName().compareTo(b.getName()));
        out.addAll(Arrays.asList(all));
        return out;
    }

    static long sizeOf(File f) {
        // Recursive. A missing path is not a file and lists as null, so it counts as 0.
        if (f.isFile()) return f.length();
        long n = 0;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) n += sizeOf(k);
        return n;
    }

    static void deleteTree(File f) {
        // Children go first because File.delete fails on a non-empty folder. Failed deletes are
        // ignored.
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }
}
