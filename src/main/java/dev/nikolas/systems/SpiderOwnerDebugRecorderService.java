/*
 * Runs a foreground service whose single worker thread asks the glasses for a JPEG on every pass
 * and stores it in the current seg_<ms> folder. It rolls to a new folder once the configured
 * segment length has passed, and deletes the oldest closed segments while the stored total exceeds
 * the byte budget. Settings are re-read from preferences on every pass, so changes apply without a
 * restart. The static running flag and openSegment are read by the status JSON, live-event appends
 * and the sync, which skips the open segment. onDestroy clears the flag, interrupts the thread and
 * releases the wake lock.
 */
package dev.nikolas.systems;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * Owner debug recorder: ogni poll_ms salva un frame degli occhiali nel segmento aperto, apre un
 * segmento nuovo ogni segment_ms e cancella i segmenti chiusi più vecchi oltre budget_bytes.
 */
public class SpiderOwnerDebugRecorderService extends Service {
    private static final String CH = "spider_owner_debug";
    private static final int NOTIF_ID = 7731;

    /** true finché il servizio è in esecuzione. */
    static volatile boolean running = false;
    /** Segmento in scrittura; null a servizio fermo. */
    private static volatile File openSegment;

    /**
     * Null while no loop runs. onStartCommand checks it so that repeated start commands never
     * spawn a second worker.
     */
    private Thread worker;
    private PowerManager.WakeLock wakeLock;

    public static void start(Context ctx) {
        Intent i = new Intent(ctx, SpiderOwnerDebugRecorderService.class);
        // From API 26 a background start must use startForegroundService, which obliges the
        // service to call startForeground soon after. onStartCommand does that first.
        if (Build.VERSION.SDK_INT >= 26) {
            ctx.startForegroundService(i);
        } else {
            ctx.startService(i);
        }
    }

    public static void stopSvc(Context ctx) {
        ctx.stopService(new Intent(ctx, SpiderOwnerDebugRecorderService.class));
    }

    /** Evento nel file events.jsonl del segmento aperto (ignorato a servizio fermo). */
    public static void appendLiveEvent(JSONObject event) {
        // The volatile is read once into a local, so an onDestroy clearing it cannot turn it null
        // between the check and the use.
        File seg = openSegment;
        if (seg != null) SpiderOwnerDebugRecord.appendEvent(new File(seg, "events.jsonl"), event);
    }

    static File openSegment() {
        return openSegment;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command, before the worker check, so the foreground obligation is
        // met even when the loop already runs.
        startForegroundCompat();
        if (worker == null) {
            running = true;
            acquireWakeLock();
            worker = new Thread(this::loop, "owner-debug-rec");
            worker.start();
        }
        // START_STICKY lets the system recreate the service after killing it. The new instance has
        // no worker yet, so it starts a fresh loop.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // The flag is cleared before the interrupt, so the loop exits at its next check even if
        // the interrupt lands outside sleep. Clearing openSegment stops live events and lets the
        // sync take that folder as closed.
        running = false;
        if (worker != null) worker.interrupt();
        worker = null;
        openSegment = null;
        try {
            // The lock is not reference counted, so a single release frees it.
            if (wakeLock != null) wakeLock.release();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    private void loop() {
        SpiderGlassesFrameClient glasses = new SpiderGlassesFrameClient(this);
        File dir = SpiderOwnerDebugRecord.segmentsDir(this);
        // A segStart of 0 makes needsNewSegment true, so the first pass always opens a segment.
        long segStart = 0;
        long total = 0;
        try {
            while (running && !Thread.currentThread().isInterrupted()) {
                // Preferences are fetched on every pass, so new segment_ms, budget_bytes or
                // poll_ms values apply from the next iteration.
                SharedPreferences p = SpiderOwnerDebugRecord.prefs(this);
                long now = System.currentTimeMillis();
                // Example: segStart 1000000 with segment_ms 180000 rolls over at now 1180000, when
                // the difference reaches 180000.
                if (needsNewSegment(segStart, now,
                        p.getLong("segment_ms", SpiderOwnerDebugRecord.DEF_SEGMENT_MS))) {
                    openSegment = newSegment(dir, now);
                    segStart = now;
                    // Ricalcolo a ogni segmento: tiene conto anche di sync ed eventi.
                    total = SpiderOwnerDebugRecord.sizeOf(dir);
                }
                byte[] jpg = null;
                try {
                    // Any capture failure leaves jpg null. The frame is skipped, but trimming and
                    // sleeping still run.
                    jpg = glasses.captureJpegTrusted();
                } catch (Exception ignored) {
                }
                File seg = openSegment;
                // The running total grows only after a successful write, and only by the JPEG's
                // size.
                if (jpg != null && seg != null && writeFrame(seg, now, jpg)) total += jpg.length;
                // Trimming runs on every pass, even without a frame, so a lowered budget takes
                // effect within one poll.
                total = trimToBudget(dir, seg,
                        p.getLong("budget_bytes", SpiderOwnerDebugRecord.DEF_BUDGET_BYTES), total);
                // The 50 ms floor keeps a poll_ms of 0 or below from spinning. An interrupt during
                // sleep throws and ends the loop.
                Thread.sleep(Math.max(50L, p.getLong("poll_ms", SpiderOwnerDebugRecord.DEF_POLL_MS)));
            }
        } catch (InterruptedException ignored) {
        }
    }

    /** Serve un segmento nuovo: nessuno aperto (segStartMs 0) o quello aperto ha già segmentMs. */
    static boolean needsNewSegment(long segStartMs, long nowMs, long segmentMs) {
        // A segmentMs of 0 or less is true on every pass. Two passes in the same millisecond yield
        // the same folder name.
        return segStartMs <= 0 || nowMs - segStartMs >= segmentMs;
    }

    static File newSegment(File dir, long nowMs) {
        // The name comes from the pass timestamp, so mkdirs on an existing folder reuses it.
        File seg = new File(dir, "seg_" + nowMs);
        seg.mkdirs();
        return seg;
    }

    static boolean writeFrame(File seg, long nowMs, byte[] jpg) {
        // A frame with the same timestamp overwrites the earlier file.
        try (FileOutputStream out = new FileOutputStream(new File(seg, "frame_" + nowMs + ".jpg"))) {
            out.write(jpg);
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Cancella i segmenti chiusi più vecchi finché totalBytes supera budgetBytes (il segmento
     * aperto resta). Restituisce il totale aggiornato.
     */
    static long trimToBudget(File dir, File open, long budgetBytes, long totalBytes) {
        // Under budget, this returns at once without listing the folder.
        if (totalBytes <= budgetBytes) return totalBytes;
        for (File seg : SpiderOwnerDebugRecord.listSegments(dir)) {
            if (totalBytes <= budgetBytes) break;
            // The open segment is never deleted, so with only it left the total can stay above the
            // budget.
            if (seg.equals(open)) continue;
            // The size is measured before deletion, since the folder is gone afterwards. Example:
            // budget 100, total 150, closed A(30) and B(40) give 120, then 80, and the loop stops.
            long size = SpiderOwnerDebugRecord.sizeOf(seg);
            SpiderOwnerDebugRecord.deleteTree(seg);
            totalBytes -= size;
        }
        return totalBytes;
    }

    private void startForegroundCompat() {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                // A minimal-importance channel with no badge. Creating a channel that already
                // exists does not duplicate it.
                NotificationChannel ch = new NotificationChannel(CH, "SPIDER owner debug",
                        NotificationManager.IMPORTANCE_MIN);
                ch.setShowBadge(false);
                NotificationManager nm = getSystemService(NotificationManager.class);
                if (nm != null) nm.createNotificationChannel(ch);
            }
            Notification n = new NotificationCompat.Builder(this, CH)
                    .setContentTitle("SPIDER owner debug")
                    .setContentText("Registrazione occhiali attiva")
                    .setSmallIcon(android.R.drawable.ic_menu_camera)
                    .setOngoing(true)
                    .build();
            // From API 29 the foreground type is passed explicitly as data sync.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (Exception ignored) {
        }
    }

    private void acquireWakeLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "spider:owner_debug");
                // Not reference counted and acquired with no timeout, so it is held until
                // onDestroy releases it.
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        } catch (Exception ignored) {
        }
    }
}
