/*
 * Downloads an update APK ahead of time so EdithAutoUpdateWorker can install it. schedule starts
 * one daemon thread that calls prefetch after 30 s and then six hours after each run ends.
 * prefetch fetches the manifest JSON with getText, compares its versionCode with the installed one
 * through isNewer, and streams the APK into a .part file that is renamed to <versionCode>.apk only
 * after the whole body is read. updateDir, installedVersionCode and isNewer are also used by the
 * installer, so file naming and version comparison stay in step on both sides.
 */
package dev.nikolas.systems;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Scarica in anticipo l'aggiornamento APK: legge il manifest (preferenza "update_url" in "skylex",
 * default http://<server_host>:8120/app/latest.json, JSON {versionCode, url}) e, se la versione è
 * più nuova di quella installata, salva l'APK in files/update/<versionCode>.apk.
 * Gira nel processo ogni poche ore; EdithAutoUpdateWorker lo installa.
 */
public final class EdithPrefetchWorker {

    private static final String TAG = "EdithPrefetch";
    private static final long PRIMO_MS = 30_000L;
    private static final long OGNI_MS = 6L * 60 * 60 * 1000;

    /**
     * Non-null once scheduled; only read or set under the class lock, so a second call starts no
     * second timer.
     */
    private static ScheduledExecutorService exec;

    private EdithPrefetchWorker() {}

    /** Idempotente: la seconda chiamata non pianifica nulla. */
    public static synchronized void schedule(Context ctx) {
        if (exec != null) return;
        final Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        exec = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "edith-prefetch");
            t.setDaemon(true);
            return t;
        });
        exec.scheduleWithFixedDelay(() -> {
            // Caught so one failed run does not cancel every later scheduled run.
            try { prefetch(app); } catch (Exception e) { Log.w(TAG, "prefetch: " + e); }
        }, PRIMO_MS, OGNI_MS, TimeUnit.MILLISECONDS);
    }

    /** Confronto versioni: vero se la candidata è più nuova dell'installata. */
    static boolean isNewer(long candidate, long installed) {
        return candidate > installed;
    }

    /**
     * getLongVersionCode exists from API 28; any failure returns 0, so every positive candidate
     * then counts as newer.
     */
    static long installedVersionCode(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) {
            return 0L;
        }
    }

    static File updateDir(Context ctx) {
        return new File(ctx.getFilesDir(), "update");
    }

    private static String manifestUrl(Context ctx) {
        String u = null;
        try {
            u = ctx.getSharedPreferences("skylex", Context.MODE_PRIVATE).getString("update_url", null);
        } catch (Exception ignored) {}
        // A blank preference counts as unset, and the default URL is built from the host given by
        // SkylexServerStt.hostOf.
        if (u == null || u.trim().isEmpty()) {
            return "http://" + SkylexServerStt.hostOf(ctx) + ":8120/app/latest.json";
        }
        return u.trim();
    }

    static void prefetch(Context ctx) throws Exception {
        String mUrl = manifestUrl(ctx);
        JSONObject m = new JSONObject(getText(mUrl));
        // A missing versionCode becomes 0, which is never newer than an installed code of 0 or
        // more, so nothing is downloaded.
        long vc = m.optLong("versionCode", 0L);
        String apkUrl = m.optString("url", "");
        if (apkUrl.isEmpty() || !isNewer(vc, installedVersionCode(ctx))) return;

        File dir = updateDir(ctx);
        File apk = new File(dir, vc + ".apk");
        // An already completed file for this version means there is nothing left to fetch.
        if (apk.isFile()) return;
        // The mkdirs result is not checked; a directory that cannot be made shows up as a
        // FileOutputStream exception below.
        dir.mkdirs();
        // Scarica in .part e rinomina solo a download completo.
        File part = new File(dir, vc + ".apk.part");
        HttpURLConnection c = null;
        try {
            // apkUrl is resolved against the manifest URL: a relative "app.apk" lands beside
            // latest.json, while an absolute URL is used unchanged.
            c = (HttpURLConnection) new URL(new URL(mUrl), apkUrl).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(30000);
            int code = c.getResponseCode();
            // A non-2xx status aborts before the file is opened; finally still disconnects.
            if (code < 200 || code >= 300) throw new Exception("HTTP " + code);
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            // The rename runs after try-with-resources has closed the stream, so the final name
            // only ever points to a complete file.
            if (!part.renameTo(apk)) throw new Exception("rename fallito");
            Log.i(TAG, "aggiornamento scaricato: " + apk.getName());
        } finally {
            if (c != null) c.disconnect();
            // After a successful rename the .part is gone; after any failure the partial file is
            // removed, so the next run starts over from scratch.
            if (part.exists()) part.delete();
        }
    }

    private static String getText(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(8000);
            c.setReadTimeout(10000);
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) throw new Exception("HTTP " + code);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            }
            // The whole body is buffered in memory and decoded as UTF-8 before JSON parsing.
            return bo.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }
}
