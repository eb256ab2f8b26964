/*
 * Foreground camera service that, on its own daemon thread, captures JPEGs with
 * SpiderLifeCameraHelper and POSTs each one as base64 JSON to the vision server, pacing the loop
 * to the requested frame rate. start and stop drive it through intents; onStartCommand clamps fps,
 * promotes the service and starts the thread only once, while onDestroy sets stop and interrupts
 * the thread. The counters are written only by the loop thread and are published after each
 * iteration as a JSON string in the static summary, which lastSummary reads from any thread.
 */
package dev.nikolas.systems;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stream della camera del telefono verso il server vision: ogni 1000/fps ms un JPEG da
 * SpiderLifeCameraHelper va in POST a <visionUrl>/analyze (stesso corpo di SkylexLiveVisionService).
 * lastSummary() riassume frame inviati, errori, ultimo codice HTTP e rilevamenti dell'ultima risposta.
 */
public class SkylexCamStreamService extends Service {

    private static final String TAG = "SkylexCamStream";
    private static final String CH = "skylex_cam_stream";
    private static final int NOTIF_ID = 7790;

    /**
     * Static so isRunning can answer without a service instance; set when the loop thread starts
     * and cleared in onDestroy.
     */
    private static volatile boolean running = false;
    private static volatile String summary = "{}";

    /**
     * volatile because onStartCommand writes these on the main thread while the loop thread reads
     * them, so a later start changes url and fps mid-run.
     */
    private volatile String visionUrl = "";
    private volatile int fps = 1;
    private volatile boolean stop = false;
    /**
     * Set and cleared only by lifecycle callbacks, which run on the main thread; non-null means
     * the loop has been started.
     */
    private Thread filo;

    // Riepilogo del giro corrente.
    private int frames = 0;
    private int errors = 0;
    private int lastHttp = 0;
    private int lastDetections = 0;
    private long lastAt = 0L;

    /**
     * fps is passed unclamped here; onStartCommand limits it.
     */
    public static void start(Context ctx, String visionUrl, int fps) {
        Intent i = new Intent(ctx, SkylexCamStreamService.class);
        i.putExtra("visionUrl", visionUrl);
        i.putExtra("fps", fps);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(i);
        } else {
            ctx.startService(i);
        }
    }

    public static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, SkylexCamStreamService.class));
    }

    public static boolean isRunning() {
        return running;
    }

    /** Riepilogo JSON come testo; "{}" prima del primo frame. */
    public static String lastSummary() {
        return summary;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String u = intent.getStringExtra("visionUrl");
            if (u != null && !u.isEmpty()) visionUrl = u;
            // Clamped to 1..10, e.g. 0 becomes 1 and 30 becomes 10; a missing extra keeps the
            // current value.
            fps = Math.max(1, Math.min(10, intent.getIntExtra("fps", fps)));
        }
        try {
            Notification n = notifica();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The camera foreground type is passed from API 30 (R).
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (Exception e) {
            Log.e(TAG, "startForeground fallita: " + e.getMessage());
            // A service that cannot go foreground stops itself at once, before any thread is
            // started.
            stopSelf();
            return START_NOT_STICKY;
        }
        // Un secondo start cambia solo url e fps del filo già acceso.
        if (filo == null) {
            stop = false;
            running = true;
            // Reset so a summary left from an earlier run is not reported for the new one.
            summary = "{}";
            filo = new Thread(this::ciclo, "skylex-cam-stream");
            filo.setDaemon(true);
            filo.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        stop = true;
        // Cleared before interrupting so a later start creates a fresh thread; the interrupt wakes
        // Thread.sleep, and the stop flag ends the loop if the interrupt lands during capture or
        // upload.
        Thread t = filo;
        filo = null;
        if (t != null) t.interrupt();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void ciclo() {
        // Created and released on the loop thread; finally releases the camera however the loop
        // ends.
        SpiderLifeCameraHelper cam = new SpiderLifeCameraHelper(getApplicationContext());
        try {
            while (!stop) {
                long t0 = SystemClock.uptimeMillis();
                byte[] jpeg = cam.captureJpeg();
                // A failed capture counts as an error and sends nothing.
                if (jpeg == null) {
                    errors++;
                } else {
                    invia(jpeg);
                }
                aggiornaRiepilogo();
                // At fps 4 the period is 250 ms: a 180 ms iteration sleeps 70 ms, while a 300 ms
                // iteration gives a negative rest and the next frame starts immediately.
                long resta = 1000L / fps - (SystemClock.uptimeMillis() - t0);
                if (resta > 0) Thread.sleep(resta);
            }
        } catch (InterruptedException ignored) {
        } finally {
            cam.release();
        }
    }

    private void invia(byte[] jpeg) {
        HttpURLConnection conn = null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Only the JPEG header is read to fill outWidth and outHeight, without decoding
            // pixels; an unreadable image leaves them at -1.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, o);
            JSONObject body = new JSONObject();
            body.put("frame", Base64.encodeToString(jpeg, Base64.NO_WRAP));
            body.put("cameraId", 0);
            body.put("fast", true);
            body.put("sessionId", "camstream");
            body.put("src_w", o.outWidth);
            body.put("src_h", o.outHeight);

            String base = visionUrl.endsWith("/") ? visionUrl.substring(0, visionUrl.length() - 1) : visionUrl;
            conn = (HttpURLConnection) new URL(base + "/analyze").openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes("UTF-8"));
            }
            // Counts every request whose body was written, whether the server then answers with
            // success or not.
            frames++;
            int code = conn.getResponseCode();
            lastHttp = code;
            // On a non-2xx reply lastDetections and lastAt keep their earlier values.
            if (code < 200 || code >= 300) {
                errors++;
                return;
            }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            }
            lastDetections = contaRilevamenti(new JSONObject(bo.toString("UTF-8")));
            // lastAt records only the time of the latest successfully parsed reply.
            lastAt = System.currentTimeMillis();
        } catch (Exception e) {
            Log.w(TAG, "invio frame: " + e.getMessage());
            errors++;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Come il servizio Live Vision: detections, poi yolo.detections, poi yolo.persons. */
    private static int contaRilevamenti(JSONObject root) {
        // A top-level "detections" wins even when empty; otherwise {"yolo":{"persons":[a,b]}}
        // gives 2, and no matching array gives 0.
        JSONArray d = root.optJSONArray("detections");
        JSONObject yolo = root.optJSONObject("yolo");
        if (d == null && yolo != null) d = yolo.optJSONArray("detections");
        if (d == null && yolo != null) d = yolo.optJSONArray("persons");
        return d != null ? d.length() : 0;
    }

    private void aggiornaRiepilogo() {
        try {
            JSONObject s = new JSONObject();
            s.put("framesSent", frames);
            s.put("errors", errors);
            s.put("lastHttpCode", lastHttp);
            s.put("lastDetections", lastDetections);
            s.put("lastAt", lastAt);
            // Published as one volatile String write, so a reader never sees half an update.
            summary = s.toString();
        } catch (Exception ignored) {}
    }

    private Notification notifica() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is created only when it does not exist yet.
            if (nm != null && nm.getNotificationChannel(CH) == null) {
                nm.createNotificationChannel(new NotificationChannel(CH,
                        "Skylex Cam Stream", NotificationManager.IMPORTANCE_LOW));
            }
        }
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CH) : new Notification.Builder(this);
        return b.setContentTitle("Skylex camera attiva")
                .setContentText("Invio frame al server vision")
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setOngoing(true)
                .build();
    }
}
