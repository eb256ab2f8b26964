/*
 * Installs the newest downloaded update APK through a PackageInstaller session. schedule starts
 * one daemon thread that runs installIfNewer two minutes later and then six hours after each run
 * ends. installIfNewer scans the directory that EdithPrefetchWorker fills, deletes APKs whose
 * version code is not above the installed one, and hands the single highest remaining one to
 * install. install streams that file into a session and commits it with a broadcast PendingIntent
 * aimed at EdithAutoUpdateReceiver, so the result arrives there later. The static executor is what
 * turns repeated schedule calls into no-ops.
 */
package dev.nikolas.systems;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Installa l'APK più nuovo scaricato da EdithPrefetchWorker in files/update/<versionCode>.apk,
 * con una sessione PackageInstaller il cui esito va a EdithAutoUpdateReceiver.
 * Gira nel processo ogni poche ore; gli APK non più nuovi dell'installato vengono cancellati.
 */
public final class EdithAutoUpdateWorker {

    private static final String TAG = "EdithAutoUpdate";
    private static final long PRIMO_MS = 120_000L;
    private static final long OGNI_MS = 6L * 60 * 60 * 1000;

    /**
     * Non-null once schedule has run and only read or set under the class lock, so at most one
     * timer exists per process.
     */
    private static ScheduledExecutorService exec;

    private EdithAutoUpdateWorker() {}

    /** Idempotente: la seconda chiamata non pianifica nulla. */
    public static synchronized void schedule(Context ctx) {
        if (exec != null) return;
        // The long-lived task keeps the application context rather than an Activity, falling back
        // to ctx when it has none.
        final Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        exec = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "edith-autoupdate");
            t.setDaemon(true);
            return t;
        });
        // An exception escaping the task would cancel every later run of a scheduled executor, so
        // it is caught and logged here.
        exec.scheduleWithFixedDelay(() -> {
            try { installIfNewer(app); } catch (Exception e) { Log.w(TAG, "auto-update: " + e); }
        }, PRIMO_MS, OGNI_MS, TimeUnit.MILLISECONDS);
    }

    static void installIfNewer(Context ctx) throws Exception {
        long installed = EdithPrefetchWorker.installedVersionCode(ctx);
        File[] files = EdithPrefetchWorker.updateDir(ctx).listFiles();
        if (files == null) return;
        File best = null;
        // Starting from the installed code means a file must beat both the installed version and
        // every earlier candidate; with 40 installed and 39.apk, 41.apk, 43.apk present, 39 is
        // deleted and 43 is chosen.
        long bestVc = installed;
        for (File f : files) {
            String n = f.getName();
            if (!n.endsWith(".apk")) continue;   // i .part non sono completi
            long vc;
            // A name like "beta.apk" fails to parse and is skipped without being deleted.
            try { vc = Long.parseLong(n.substring(0, n.length() - 4)); } catch (Exception e) { continue; }
            if (!EdithPrefetchWorker.isNewer(vc, installed)) {
                f.delete();
            } else if (EdithPrefetchWorker.isNewer(vc, bestVc)) {
                best = f;
                bestVc = vc;
            }
        }
        // Only one install per run; lower candidates stay until a later run finds them no longer
        // newer and deletes them.
        if (best != null) install(ctx, best);
    }

    private static void install(Context ctx, File apk) throws Exception {
        PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(ctx.getPackageName());
        // The session id is also used as the PendingIntent request code, so each session gets its
        // own PendingIntent.
        int id = pi.createSession(params);
        PackageInstaller.Session s = pi.openSession(id);
        try {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = s.openWrite("base.apk", 0, apk.length())) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                // Flushes the written bytes to disk before the stream closes and the session is
                // committed.
                s.fsync(out);
            }
            // Mutabile: l'installer aggiunge EXTRA_STATUS all'intent.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            PendingIntent status = PendingIntent.getBroadcast(ctx, id,
                    new Intent(ctx, EdithAutoUpdateReceiver.class), flags);
            s.commit(status.getIntentSender());
            Log.i(TAG, "installazione avviata: " + apk.getName());
        } catch (Exception e) {
            // A failed session is abandoned so it does not linger, and the exception is rethrown
            // for the scheduler's catch to log.
            try { s.abandon(); } catch (Exception ignored) {}
            throw e;
        } finally {
            // commit does not wait for the installation, so closing here is fine on both the
            // success and failure paths.
            try { s.close(); } catch (Exception ignored) {}
        }
    }
}
