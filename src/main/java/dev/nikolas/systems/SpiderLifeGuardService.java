/*
 * Foreground service that repeatedly fetches a frame, posts it to a vision backend and raises a
 * full-screen alarm with speech when the backend reports a high-confidence hazard. onCreate posts
 * tick on the main looper. Each tick starts a worker thread running analyzeOnce and reschedules
 * itself, so analyses overlap when one outlasts the interval. Frames come only from the glasses
 * client in glasses mode; otherwise nothing is sent. Preferences hold URLs, mode, interval and an
 * armed flag written by onStartCommand and read by onTaskRemoved to restart the service.
 */
package dev.nikolas.systems;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpiderLifeGuardService extends Service {
    public static final String PREFS = "spider_life_guard";
    public static final String KEY_VISION_URL = "vision_url";
    public static final String KEY_GLASSES_URL = "glasses_url";
    public static final String KEY_USE_GLASSES = "use_glasses";
    public static final String KEY_POLL_MS = "poll_ms";
    public static final String KEY_ARMED = "armed";
    private static final String CH = "spider_life_guard";
    private static final int NOTIF_ID = 7702;

    private Handler handler;
    private PowerManager.WakeLock wakeLock;
    private SpiderLifeCameraHelper phoneCamera;
    private SpiderGlassesFrameClient glasses;
    private volatile boolean running;
    /**
     * Time of the last raised alert, read and set under the instance monitor by the overlapping
     * analyses.
     */
    private long lastAlertMs;
    private int glassesFailStreak;
    /**
     * Start of the current run of glasses failures; 0 means no failure since the last success.
     */
    private long glassesFailSinceMs;
    /**
     * Set when the waiting-for-link notice is shown, so it is posted once per outage and the
     * restoring notice only follows one.
     */
    private boolean glassesLinkAlertSent;
    private long lastGlassesUnstableSpeakMs;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            // The worker is not awaited: the next tick is scheduled whatever the analysis takes.
            new Thread(SpiderLifeGuardService.this::analyzeOnce).start();
            // The interval is read from preferences each tick, so a changed value applies without
            // a restart.
            handler.postDelayed(this, getPollMs());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        SpiderLifeGuardServiceHolder.running = true;
        handler = new Handler(Looper.getMainLooper());
        phoneCamera = new SpiderLifeCameraHelper(this);
        glasses = new SpiderGlassesFrameClient(this);
        ensureChannel();
        Notification n = buildNotification(useGlassesMode()
                ? "Occhiali SPIDER · telefono in tasca"
                : "Protezione vita attiva");
        // On API 29+ a type is passed: camera for phone mode, dataSync for glasses mode, and from
        // API 34 connectedDevice plus dataSync.
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                int fgType = useGlassesMode()
                        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                        : ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
                if (useGlassesMode() && Build.VERSION.SDK_INT >= 34) {
                    // API 34+: occhiali come dispositivo connesso, insieme a dataSync.
                    fgType = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                            | ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
                }
                startForeground(NOTIF_ID, n, fgType);
            } catch (SecurityException e) {
                try {
                    startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                } catch (SecurityException e2) {
                    startForeground(NOTIF_ID, n);
                }
            }
        } else {
            startForeground(NOTIF_ID, n);
        }
        acquireWakeLock();
        running = true;
        // The first analysis starts at once; later ones follow at the poll interval.
        handler.post(tick);
    }

    private void ensureChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(CH, "SPIDER protezione vita", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("BZM occhiali + telefono bloccato");
            ch.enableVibration(true);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    private Notification buildNotification(String text) {
        PendingIntent pi = PendingIntent.getActivity(this, 1,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CH)
                .setContentTitle("SPIDER — protezione vita")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentIntent(pi)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
    }

    private void acquireWakeLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "spider:life_guard");
                // Not reference counted, so the single release in onDestroy frees it; acquired
                // without timeout, it is held until then.
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        } catch (Exception ignored) {
        }
    }

    private boolean useGlassesMode() {
        return getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_USE_GLASSES, false);
    }

    private int getPollMs() {
        // Default 750 ms, floored at 500 ms: a stored 200 yields 500.
        return Math.max(500, getSharedPreferences(PREFS, MODE_PRIVATE).getInt(KEY_POLL_MS, 750));
    }

    private String getVisionUrl() {
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        String u = p.getString(KEY_VISION_URL, "https://spider-backend.example/api/vision");
        if (u == null || u.isEmpty()) u = "https://spider-backend.example/api/vision";
        // Drops one trailing slash so appending "/analyze-blind" gives no double slash.
        if (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }

    /** URL degli occhiali: SpiderGlassesTrust, poi preferenze, poi LAN (solo lab) o tunnel. */
    private String getGlassesUrl() {
        String trusted = SpiderGlassesTrust.getGlassesUrl(this);
        if (trusted != null && !trusted.isEmpty()) {
            return trusted;
        }
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        String u = p.getString(KEY_GLASSES_URL, "");
        // An empty preference takes the LAN default only when insecureLab allows it, otherwise the
        // fixed HTTPS default.
        if (u == null || u.isEmpty()) {
            if (SpiderGlassesTrust.insecureLab(this)) {
                return "http://192.168.1.25:8080";
            }
            return "https://spider-backend.example/api/sense";
        }
        if (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }

    private String getGlassesTunnelUrl() {
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        String u = p.getString("glasses_tunnel_url", "https://spider-backend.example/api/sense");
        if (u == null || u.isEmpty()) u = "https://spider-backend.example/api/sense";
        if (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }

    /**
     * Synchronized because overlapping analysis threads report link results concurrently.
     */
    private synchronized void onGlassesLinkFailure() {
        if (!useGlassesMode()) return;
        long now = System.currentTimeMillis();
        if (glassesFailSinceMs == 0) glassesFailSinceMs = now;
        glassesFailStreak++;
        // Shown only after 45 s of failures with no success between: failures at t=0 and t=50 s
        // post it on the second call. Same NOTIF_ID, so it replaces the ongoing notification's
        // text.
        if (now - glassesFailSinceMs >= 45_000 && !glassesLinkAlertSent) {
            glassesLinkAlertSent = true;
            handler.post(() -> {
                try {
                    NotificationManager nm = getSystemService(NotificationManager.class);
                    if (nm != null) {
                        nm.notify(NOTIF_ID, buildNotification("Occhiali: in attesa link…"));
                    }
                } catch (Exception ignored) {
                }
            });
        }
    }

    private synchronized void onGlassesLinkOk() {
        boolean wasDown = glassesLinkAlertSent;
        glassesFailStreak = 0;
        glassesFailSinceMs = 0;
        // Counters reset on every success; the notification is restored only if the outage notice
        // was shown.
        if (!wasDown) return;
        glassesLinkAlertSent = false;
        handler.post(() -> {
            try {
                NotificationManager nm = getSystemService(NotificationManager.class);
                if (nm != null) {
                    nm.notify(NOTIF_ID, buildNotification("Occhiali SPIDER · telefono in tasca"));
                }
            } catch (Exception ignored) {
            }
        });
    }

    private byte[] captureFrame() {
        if (useGlassesMode()) {
            boolean cellOnly = false;
            try {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                if (cm != null) {
                    Network n = cm.getActiveNetwork();
                    NetworkCapabilities nc = n != null ? cm.getNetworkCapabilities(n) : null;
                    // True when the active network has cellular transport and no Wi-Fi; passed to
                    // the glasses client.
                    cellOnly = nc != null
                            && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            && !nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                }
            } catch (Exception ignored) {
            }
            // Frames are fetched from the tunnel URL; null or 200 bytes or fewer counts as a link
            // failure.
            byte[] jpeg = glasses.captureJpegLatched(getGlassesTunnelUrl(), cellOnly, 2800, 150);
            if (jpeg != null && jpeg.length > 200) {
                onGlassesLinkOk();
                return jpeg;
            }
            onGlassesLinkFailure();
            // NON fallback sul telefono: il modo occhiali è attivo (analisi solo da SPIDER glasses).
        }
        // Phone mode reaches here and yields null, so analyzeOnce sends nothing.
        return null;
    }

    private void analyzeOnce() {
        try {
            byte[] jpeg = captureFrame();
            // Frames under 1000 bytes are skipped; a 500-byte frame still counted as link OK in
            // captureFrame.
            if (jpeg == null || jpeg.length < 1000) return;
            // A negative id means the glasses camera is unknown, and cameraId is then left out of
            // the body.
            int glassesCamId = glasses.lastCamId();

            JSONObject body = new JSONObject();
            body.put("frame", Base64.encodeToString(jpeg, Base64.NO_WRAP));
            body.put("speed_ms", 1.5);
            body.put("step_length_m", 0.7);
            if (glassesCamId >= 0) body.put("cameraId", glassesCamId);

            URL url = new URL(getVisionUrl() + "/analyze-blind");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(15_000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            // Asks an ngrok tunnel to pass the request to the backend rather than serve its
            // browser warning page.
            conn.setRequestProperty("ngrok-skip-browser-warning", "1");
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            // Sends an exact Content-Length and streams the body instead of buffering it in the
            // connection.
            conn.setFixedLengthStreamingMode(payload.length);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(payload);
            }
            // Any non-2xx response drops this frame silently.
            if (conn.getResponseCode() < 200 || conn.getResponseCode() >= 300) {
                conn.disconnect();
                return;
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            InputStream is = conn.getInputStream();
            byte[] buf = new byte[4096];
            int n;
            try {
                while ((n = is.read(buf)) > 0) {
                    bos.write(buf, 0, n);
                }
            } finally {
                is.close();
                conn.disconnect();
            }

            // Decoded once, whole, so a UTF-8 character split between two reads stays intact.
            JSONObject root = new JSONObject(bos.toString("UTF-8"));
            JSONArray instructions = root.optJSONArray("instructions");
            // Only the first instruction is considered.
            if (instructions == null || instructions.length() == 0) return;
            JSONObject top = instructions.getJSONObject(0);
            String type = top.optString("type", "");
            int priority = top.optInt("priority", 0);
            double conf = top.optDouble("confidence", priority >= 11 ? 0.98 : 0.0);
            // Passes if the type starts with "bzm_" or priority is 11 or more. A missing
            // confidence becomes 0.98 at priority 11+ and 0.0 below; values of 0 or less skip the
            // 0.97 check. Example: "bzm_car", priority 5, no confidence gives 0.0 and passes;
            // priority 12 with 0.9 is dropped.
            if (!type.startsWith("bzm_") && priority < 11) return;
            // Scarta le confidenze dichiarate sotto 0.97
            if (conf > 0 && conf < 0.97) return;

            long now = System.currentTimeMillis();
            // A single 4 s debounce covers all alert kinds. An alert at t=0 suppresses everything
            // up to t=3999 ms. Overlapping analyses check and set it one at a time.
            synchronized (this) {
                // Debounce check and update happen in one synchronized step, so two overlapping
                // analyses cannot both alert within 4 s.
                if (now - lastAlertMs < 4000) return;
                lastAlertMs = now;
            }

            String text = top.optString("text", "Pericolo strada");
            // null when the instruction gives no distance.
            Double bzmDist = top.has("distance_m") ? top.optDouble("distance_m") : null;
            int camId = glassesCamId;
            // Camera label from "cameraId", else "cam", else the glasses id or "unk"; a parsed id
            // of 0 or more overrides the glasses id.
            String camRaw = top.optString("cameraId", top.optString("cam", glassesCamId >= 0 ? String.valueOf(glassesCamId) : "unk"));
            int camParsed = SpiderSuitEvents.parseCamId(camRaw);
            if (camParsed >= 0) camId = camParsed;
            // Relative bearing from "rel_bearing_deg", else "rel_deg", else NaN.
            double obsRel = top.optDouble("rel_bearing_deg", top.optDouble("rel_deg", Double.NaN));
            double bearing = top.optDouble("bearing_deg", Double.NaN);
            if (!Double.isFinite(bearing)) {
                bearing = top.optDouble("azimuth_deg", Double.NaN);
            }
            // Bearing mancante (o 0 con camId >= 2): lo si compone da slot camera e bearing relativo
            if (!Double.isFinite(bearing) || (bearing == 0 && camId >= 2)) {
                double rel = Double.isFinite(obsRel) ? obsRel : 0;
                // A negative camera id uses slot 0 and a missing relative bearing counts as 0.
                int slot = Math.max(0, camId);
                bearing = SpiderSuitEvents.composeBearing(slot, rel);
            }
            // The camera is reported as its numeric id when known, otherwise as the raw label.
            SpiderSuitEvents.push(this, text, bearing, bzmDist, camId >= 0 ? String.valueOf(camId) : camRaw, type);
            triggerLifeAlert(text);
        } catch (Exception ignored) {
        }
    }

    /** Notifica a schermo intero con vibrazione + avviso vocale. */
    private void triggerLifeAlert(String text) {
        // Posted to the main looper because analyzeOnce calls this from a worker thread.
        handler.post(() -> {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                Intent open = new Intent(this, MainActivity.class);
                open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                open.putExtra("spider_life_alert", text);
                // Request code 2 keeps this intent apart from the ongoing notification's (code 1);
                // FLAG_UPDATE_CURRENT puts the latest text into the extra.
                PendingIntent pi = PendingIntent.getActivity(this, 2, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                Notification hot = new NotificationCompat.Builder(this, CH)
                        .setContentTitle("PERICOLO VITA — SPIDER")
                        .setContentText(text)
                        .setSmallIcon(android.R.drawable.ic_dialog_alert)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_ALARM)
                        .setVibrate(new long[]{0, 200, 100, 200, 100, 300})
                        .setFullScreenIntent(pi, true)
                        .build();
                // A separate id keeps the alarm from replacing the ongoing foreground
                // notification.
                nm.notify(NOTIF_ID + 1, hot);
            }
            SpiderLifeAlertSpeaker.speak(this, text);
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves preferences and the armed flag untouched.
        if (intent != null) {
            SharedPreferences.Editor e = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
            if (intent.hasExtra(KEY_VISION_URL)) {
                e.putString(KEY_VISION_URL, intent.getStringExtra(KEY_VISION_URL));
            }
            if (intent.hasExtra(KEY_GLASSES_URL)) {
                e.putString(KEY_GLASSES_URL, intent.getStringExtra(KEY_GLASSES_URL));
            }
            if (intent.hasExtra(KEY_USE_GLASSES)) {
                e.putBoolean(KEY_USE_GLASSES, intent.getBooleanExtra(KEY_USE_GLASSES, true));
            }
            if (intent.hasExtra(KEY_POLL_MS)) {
                e.putInt(KEY_POLL_MS, intent.getIntExtra(KEY_POLL_MS, 750));
            }
            // Any non-null start arms the service, which onTaskRemoved checks before restarting.
            e.putBoolean(KEY_ARMED, true);
            e.apply();
        }
        return START_STICKY;
    }

    /** Se armato, riavvia il servizio quando il task viene rimosso. */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (!p.getBoolean(KEY_ARMED, false)) return;
        Intent restart = new Intent(getApplicationContext(), SpiderLifeGuardService.class);
        if (Build.VERSION.SDK_INT >= 26) {
            getApplicationContext().startForegroundService(restart);
        } else {
            getApplicationContext().startService(restart);
        }
    }

    @Override
    public void onDestroy() {
        SpiderLifeGuardServiceHolder.running = false;
        running = false;
        // Stops further ticks; analysis threads already started run to their end.
        handler.removeCallbacks(tick);
        phoneCamera.release();
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception ignored) {
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
