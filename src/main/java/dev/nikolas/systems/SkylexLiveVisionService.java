/*
 * Runs a foreground service that mirrors the device screen through a MediaProjection virtual
 * display into an ImageReader. Each frame it accepts is turned into a downscaled JPEG and posted
 * as Base64 JSON to a configurable HTTP endpoint. Frames move from the reader's HandlerThread,
 * which limits them by fps and by a single in-flight flag, to a one-thread HTTP executor. That
 * executor parses the response into pixel boxes, broadcasts them to this package as normalized
 * JSON, and posts them to the main thread for drawing. An optional full-screen, non-touchable
 * overlay window draws the boxes scaled from frame size to screen size, and retries attaching if
 * the overlay permission is granted later. A start intent must carry the projection result code
 * and data; a stop intent, the notification's stop action or too many HTTP failures in a row
 * releases the whole chain.
 */
package dev.nikolas.systems;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SkylexLiveVisionService
 *
 * Cattura lo schermo del device via MediaProjection (senza root), invia
 * frame a basso costo al Skylex Server (:5003/analyze) e ridisegna
 * i riquadri YOLO tramite un overlay WindowManager (TYPE_APPLICATION_OVERLAY).
 *
 * Uso:
 *   Intent i = new Intent(ctx, SkylexLiveVisionService.class);
 *   i.setAction(ACTION_START);
 *   i.putExtra(EXTRA_RESULT_CODE, resultCode);
 *   i.putExtra(EXTRA_RESULT_DATA, dataIntent);   // Intent dal risultato di MediaProjection permission
 *   i.putExtra(EXTRA_URL, "http://127.0.0.1:5003/analyze");
 *   i.putExtra(EXTRA_FPS, 3);
 *   i.putExtra(EXTRA_MAXW, 640);
 *   startForegroundService(i);
 *
 * Per fermare:
 *   Intent s = new Intent(ctx, SkylexLiveVisionService.class);
 *   s.setAction(ACTION_STOP);
 *   startService(s);
 */
public class SkylexLiveVisionService extends Service {

    private static final String TAG = "SkylexLiveVision";

    // ---- Azioni service ----------------------------------------------------
    public static final String ACTION_START   = "dev.nikolas.systems.SKYLEX_LIVE_VISION_START";
    public static final String ACTION_STOP    = "dev.nikolas.systems.SKYLEX_LIVE_VISION_STOP";
    /**
     * Action of the broadcast sent after each parsed server response; its EXTRA_RESULT holds the
     * normalized JSON built in parseAndBroadcast, with bbox values in frame pixels.
     */
    public static final String ACTION_RESULT  = "dev.nikolas.systems.SKYLEX_LIVE_VISION_RESULT";

    // ---- Extra intent -------------------------------------------------------
    public static final String EXTRA_RESULT_CODE = "extra_result_code";
    /**
     * Read first as a Parcelable and then as a Serializable; only a value that is an Intent is
     * accepted, otherwise start aborts.
     */
    public static final String EXTRA_RESULT_DATA = "extra_result_data";
    public static final String EXTRA_URL         = "extra_url";
    /**
     * Clamped to 1..10 in handleStart, so 0 becomes 1 and 15 becomes 10; it sets the minimum gap
     * between sent frames.
     */
    public static final String EXTRA_FPS         = "extra_fps";
    /**
     * Raised to at least 240 in handleStart; frames wider than this are scaled down to this width.
     */
    public static final String EXTRA_MAXW        = "extra_maxw";
    public static final String EXTRA_QUALITY     = "extra_quality";
    public static final String EXTRA_OVERLAY     = "extra_overlay";   // boolean
    /**
     * When absent, a session id made of "skylex_" plus the current epoch milliseconds is
     * generated.
     */
    public static final String EXTRA_SESSION     = "extra_session";
    public static final String EXTRA_RESULT      = "extra_result";   // JSON grezzo (broadcast)

    // ---- Defaults -----------------------------------------------------------
    public static final String DEFAULT_URL     = "http://127.0.0.1:5003/analyze";
    public static final int    DEFAULT_FPS     = 2;
    public static final int    DEFAULT_MAXW    = 640;
    public static final int    DEFAULT_QUALITY = 70;

    // ---- Notifica -----------------------------------------------------------
    private static final String NOTIF_CHANNEL = "skylex_live_vision";
    private static final int    NOTIF_ID      = 7781;

    // ---- Stato statico per accesso da Activity ------------------------------
    private static volatile boolean sRunning = false;
    /**
     * Set true in handleStart once the intent checks pass and cleared by releaseAll; volatile so
     * any thread reads the latest value.
     */
    public static boolean isRunning() { return sRunning; }

    // ---- Catena cattura -----------------------------------------------------
    private MediaProjection mProjection;
    private VirtualDisplay  mVirtualDisplay;
    private ImageReader     mImageReader;
    private HandlerThread   mReaderThread;
    /**
     * Handler of mReaderThread; image callbacks and virtual display callbacks both run here, so
     * processFrame and mLastSendMs are only touched by this one thread.
     */
    private Handler         mReaderHandler;

    // ---- Threading ----------------------------------------------------------
    private ExecutorService mHttpExecutor;
    /**
     * True from the moment processFrame accepts a frame until sendFrame's finally block or an
     * early exit clears it; while true, new frames are dropped rather than queued.
     */
    private final AtomicBoolean mInFlight = new AtomicBoolean(false);
    /**
     * Counts failed requests in a row; reset to zero once a 2xx response body has been read.
     */
    private final AtomicInteger mConsecErrors = new AtomicInteger(0);
    /**
     * The service stops when the count goes past this value, that is on the 21st failure in a row.
     */
    private static final int MAX_CONSEC_ERRORS = 20;

    // ---- Overlay ------------------------------------------------------------
    private WindowManager mWindowManager;
    /**
     * Null whenever no overlay window is attached; read and written on the main thread, where
     * tryAttachOverlay, detachOverlay and the posted draw updates run.
     */
    private BoxOverlayView mOverlay;
    /**
     * Main-looper handler created in handleStart; registerError and parseAndBroadcast post to it
     * from the HTTP thread.
     */
    private Handler mMainHandler;
    /** Vero se l'utente ha abilitato l'overlay coi riquadri. Se true ma il
     *  permesso overlay manca, l'attach viene ritentato a ogni risultato
     *  ricevuto dal server. */
    private volatile boolean mOverlayWanted = false;
    /** Timestamp dell'ultimo tentativo di attach; usato per throttlarci. */
    private long mLastOverlayTryMs = 0L;

    // ---- Config runtime -----------------------------------------------------
    private String mUrl     = DEFAULT_URL;
    private int    mFps     = DEFAULT_FPS;
    private int    mMaxW    = DEFAULT_MAXW;
    private int    mQuality = DEFAULT_QUALITY;
    private String mSession = "";
    /**
     * Uptime of the last accepted frame, in milliseconds.
     */
    private long   mLastSendMs = 0L;

    // ---- Dimensioni schermo -------------------------------------------------
    private int mScreenW = 1080, mScreenH = 1920;

    // =========================================================================
    //  LIFECYCLE
    // =========================================================================

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent with no action stops the service; START_NOT_STICKY on every path means a
        // killed service is not recreated with a null intent.
        if (intent == null || intent.getAction() == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String action = intent.getAction();

        if (ACTION_START.equals(action)) {
            handleStart(intent);
        } else if (ACTION_STOP.equals(action)) {
            handleStop();
        }

        return START_NOT_STICKY;
    }

    /**
     * Reads and clamps the config, enters the foreground, then builds the capture chain in order:
     * projection, reader thread, ImageReader, listener, virtual display, HTTP executor, overlay. A
     * failure after the reader thread exists goes through handleStop so the parts already built
     * are released.
     */
    private void handleStart(Intent intent) {
        // A missing URL falls back to the local default.
        mUrl     = intent.getStringExtra(EXTRA_URL)     != null ? intent.getStringExtra(EXTRA_URL) : DEFAULT_URL;
        mFps     = Math.max(1, Math.min(10, intent.getIntExtra(EXTRA_FPS, DEFAULT_FPS)));
        // Only a lower bound applies: 100 becomes 240, while a large value leaves frames at their
        // captured width.
        mMaxW    = Math.max(240, intent.getIntExtra(EXTRA_MAXW, DEFAULT_MAXW));
        // For example 20 becomes 30 and 99 becomes 95.
        mQuality = Math.max(30, Math.min(95, intent.getIntExtra(EXTRA_QUALITY, DEFAULT_QUALITY)));
        // Riquadri colorati: il default e' TRUE. Chi vuole solo analisi passa EXTRA_OVERLAY=false.
        boolean wantOverlay = intent.getBooleanExtra(EXTRA_OVERLAY, true);
        mSession = intent.getStringExtra(EXTRA_SESSION) != null
                ? intent.getStringExtra(EXTRA_SESSION) : ("skylex_" + System.currentTimeMillis());

        // On Android O and later the channel must exist before the notification that uses it is
        // posted.
        createNotificationChannel();
        // Recent Android versions hand out a MediaProjection only to a service already in the
        // foreground, so this step comes first; a failure is only logged and start goes on.
        try { startForeground(NOTIF_ID, buildNotification()); }
        catch (Exception e) { Log.e(TAG, "startForeground fallita: " + e.getMessage()); }

        // Sentinella distinta da RESULT_OK (-1), che e' il codice valido per MediaProjection
        int    resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, Integer.MIN_VALUE);
        Intent resultData = null;
        // Both accessors are tried and their exceptions ignored; only a value that is an Intent is
        // kept.
        try { Parcelable rd = intent.getParcelableExtra(EXTRA_RESULT_DATA); if (rd instanceof Intent) resultData = (Intent) rd; } catch (Exception ignored) {}
        if (resultData == null) { try { Serializable rd2 = intent.getSerializableExtra(EXTRA_RESULT_DATA); if (rd2 instanceof Intent) resultData = (Intent) rd2; } catch (Exception ignored) {} }

        // Either missing piece aborts before any capture resource exists, so nothing needs
        // releasing.
        if (resultCode == Integer.MIN_VALUE || resultData == null) {
            Log.e(TAG, "Mancano resultCode/resultData per MediaProjection - arresto.");
            stopSelf();
            return;
        }

        // A start while a session runs replaces it: the previous capture chain and overlay are released first.
        releaseAll();
        sRunning = true;
        mMainHandler = new Handler(getMainLooper());

        // MediaProjection
        MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        if (mpm == null) {
            Log.e(TAG, "MediaProjectionManager assente.");
            stopSelf();
            return;
        }
        // Returns null when the code and data do not form a valid capture grant.
        mProjection = mpm.getMediaProjection(resultCode, resultData);
        if (mProjection == null) {
            Log.e(TAG, "MediaProjection null.");
            stopSelf();
            return;
        }

        // Recent Android versions require a callback registered before createVirtualDisplay; this
        // one's onStop does nothing, so an externally ended projection does not stop the service.
        mProjection.registerCallback(new MediaProjection.Callback() {
            @Override public void onStop() { }
        }, mMainHandler);

        // Dimensioni schermo
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Real metrics include the system bars, so the capture covers the whole physical display;
        // without a display the 1080x1920 defaults stay.
        DisplayMetrics metrics = new DisplayMetrics();
        if (wm != null && wm.getDefaultDisplay() != null) {
            wm.getDefaultDisplay().getRealMetrics(metrics);
            mScreenW = metrics.widthPixels;
            mScreenH = metrics.heightPixels;
        }

        // HandlerThread per ImageReader
        mReaderThread = new HandlerThread("SkylexReader", android.os.Process.THREAD_PRIORITY_DISPLAY);
        mReaderThread.start();
        mReaderHandler = new Handler(mReaderThread.getLooper());

        // ImageReader (RGBA_8888)
        try {
            // The reader matches the screen size and holds at most two images; invalid dimensions
            // raise IllegalArgumentException, which stops the service.
            mImageReader = ImageReader.newInstance(mScreenW, mScreenH,
                    PixelFormat.RGBA_8888, 2);
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "ImageReader newInstance fallita: " + ex.getMessage());
            handleStop();
            return;
        }

        mImageReader.setOnImageAvailableListener(reader -> {
            Image img = null;
            try {
                // acquireLatestImage drops older queued buffers, so a slow frame never builds a
                // backlog of stale images.
                img = reader.acquireLatestImage();
                if (img != null) {
                    processFrame(img);
                }
            } catch (Exception e) {
                Log.w(TAG, "Errore elaborazione frame: " + e.getMessage());
            } finally {
                // The image must be closed on every path, or the two-slot reader fills up and
                // stops delivering; processFrame therefore copies the pixels before it returns.
                if (img != null) {
                    img.close();
                }
            }
        }, mReaderHandler);

        // VirtualDisplay
        try {
            // AUTO_MIRROR shows the default display's content on the reader surface at screen
            // size; a density of 0 falls back to 320 dpi.
            mVirtualDisplay = mProjection.createVirtualDisplay(
                    "SkylexLive", mScreenW, mScreenH, metrics.densityDpi > 0 ? metrics.densityDpi : 320,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    mImageReader.getSurface(), null, mReaderHandler);
        } catch (Exception e) {
            Log.e(TAG, "createVirtualDisplay fallita: " + e.getMessage());
            handleStop();
            return;
        }

        // Executor HTTP
        mHttpExecutor = Executors.newSingleThreadExecutor(r -> {
            // One low-priority thread runs every request in turn, in step with the single
            // in-flight rule.
            Thread t = new Thread(r, "SkylexHttp");
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });

        // Stored before the first attach so the result handler can retry once the permission is
        // granted.
        mOverlayWanted = wantOverlay;
        if (wantOverlay) {
            // Tentativo immediato. Se il permesso manca adesso ma arriva dopo,
            // parseAndBroadcast riprova a ogni risultato.
            tryAttachOverlay();
        }
        Log.i(TAG, "SkylexLiveVision ATTIVA - url=" + mUrl + " fps=" + mFps + " maxW=" + mMaxW);
    }

    /**
     * Used by the stop action, the error limit and failed setup; it works even when no resource
     * exists, because releaseAll checks each one for null.
     */
    private void handleStop() {
        Log.i(TAG, "SkylexLiveVision arresto...");
        releaseAll();
        stopForeground(true);
        stopSelf();
    }

    /**
     * Tears down in the order listener, reader, display, projection, thread, executor, overlay;
     * the listener goes first so no new frame callback starts on a closing reader. Each step
     * ignores its own exception and nulls its field, so a second call does nothing.
     */
    private void releaseAll() {
        sRunning = false;
        if (mImageReader != null) {
            try { mImageReader.setOnImageAvailableListener(null, null); } catch (Exception ignored) {}
            try { mImageReader.close(); } catch (Exception ignored) {}
            mImageReader = null;
        }
        if (mVirtualDisplay != null) {
            try { mVirtualDisplay.release(); } catch (Exception ignored) {}
            mVirtualDisplay = null;
        }
        if (mProjection != null) {
            try { mProjection.stop(); } catch (Exception ignored) {}
            mProjection = null;
        }
        if (mReaderThread != null) {
            try { mReaderThread.quitSafely(); } catch (Exception ignored) {}
            mReaderThread = null;
        }
        if (mHttpExecutor != null) {
            // shutdownNow interrupts a running request; that request's finally block still clears
            // mInFlight.
            try { mHttpExecutor.shutdownNow(); } catch (Exception ignored) {}
            mHttpExecutor = null;
        }
        detachOverlay();
    }

    @Override
    public void onDestroy() {
        // Releases here too, because stopSelf or a system stop can end the service without passing
        // through handleStop.
        releaseAll();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    // =========================================================================
    //  FRAME PROCESSING
    // =========================================================================

    private void processFrame(Image img) {
        // Runs on the reader thread with an image that is closed right after it returns. Frames
        // are dropped when they arrive sooner than 1000/mFps ms after the last accepted one or
        // while a request is still out; otherwise the image is copied, scaled, JPEG- and
        // Base64-encoded and handed to the HTTP executor.
        long now = SystemClock.uptimeMillis();
        // Integer division: at 3 fps the gap is 333 ms, at 10 fps it is 100 ms.
        long minInterval = 1000L / mFps;
        if (now - mLastSendMs < minInterval) return;
        // The timestamp moves on before the in-flight check, so a frame skipped for a busy request
        // still starts a new interval.
        mLastSendMs = now;

        // Salta se richiesta precedente ancora in corso (no pile-up)
        if (!mInFlight.compareAndSet(false, true)) return;

        // ---- Converte Image RGBA_8888 -> Bitmap ridimensionata ----
        Bitmap raw = imageToBitmap(img, img.getWidth(), img.getHeight());
        // Every early exit after the flag was taken must clear it, or no frame would ever be sent
        // again.
        if (raw == null) { mInFlight.set(false); return; }

        // For example a 1080x1920 frame with maxW 640 becomes 640x1138.
        Bitmap scaled = scaleToFit(raw, mMaxW);
        // The raw bitmap is freed only when a separate scaled copy exists; scaleToFit returns its
        // input when it does not scale.
        if (scaled != raw) raw.recycle();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, mQuality, baos);
        // NO_WRAP keeps the Base64 on one line so it can sit inside a JSON string.
        String b64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
        // The sent size is read before recycle; it travels with the request and is the fallback
        // frame size for mapping the server's boxes.
        int frameW = scaled.getWidth();
        int frameH = scaled.getHeight();
        scaled.recycle();

        String payload = buildPayload(b64, mSession, frameW, frameH);

        ExecutorService svc = mHttpExecutor;
        // The executor is read once into a local, because releaseAll on the main thread may null
        // the field meanwhile.
        if (svc == null || svc.isShutdown()) { mInFlight.set(false); return; }
        try {
            svc.execute(() -> sendFrame(payload, frameW, frameH));
        } catch (Exception e) {
            // A task refused by a shut-down executor would never run sendFrame, so the flag is
            // cleared here.
            mInFlight.set(false);
        }
    }

    /**
     * Packs R,G,B,A bytes into ARGB ints row by row; srcStride is the source row length in pixels
     * and can exceed dstW when rows are padded. For example bytes 255,0,0,255 become 0xFFFF0000,
     * opaque red.
     */
    private static Bitmap rgbaToBitmap(byte[] data, int srcStride, int dstW, int dstH) {
        int[] pixels = new int[dstW * dstH];
        for (int y = 0; y < dstH; y++) {
            int srcRow = y * srcStride;
            int dstRow = y * dstW;
            for (int x = 0; x < dstW; x++) {
                // Four bytes per pixel, so pixel (x,y) starts at byte (y*srcStride+x)*4.
                int idx = (srcRow + x) * 4; // RGBA
                // Stops the row once the buffer runs short; pixels not written stay 0, transparent
                // black.
                if (idx + 3 >= data.length) break;
                int r = data[idx]     & 0xFF;
                int g = data[idx + 1] & 0xFF;
                int b = data[idx + 2] & 0xFF;
                int a = data[idx + 3] & 0xFF;
                pixels[dstRow + x] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, 0, dstW, dstW, dstH, Bitmap.Config.ARGB_8888);
    }

    /**
     * Copies plane 0 of the RGBA image into a byte array and returns a bitmap of at most dstW x
     * dstH, or null on non-positive strides or any exception. The first path keeps row padding as
     * extra columns and crops them off; the second first repacks each row to dstW pixels.
     */
    private Bitmap imageToBitmap(Image img, int dstW, int dstH) {
        try {
            Image.Plane plane = img.getPlanes()[0];
            ByteBuffer buf = plane.getBuffer();
            int rowStride    = plane.getRowStride();
            int pixelStride  = plane.getPixelStride();
            if (rowStride <= 0 || pixelStride <= 0) return null;

            int dataSize = buf.remaining();
            byte[] data = new byte[dataSize];
            // duplicate() leaves the plane buffer's own position unchanged while its bytes are
            // copied.
            buf.duplicate().get(data);

            // Se l'immagine è già nel formato atteso usiamo direttamente
            int srcStride = rowStride / pixelStride;

            // srcStride is the padded row width in pixels: a rowStride of 4352 with 4-byte pixels
            // gives 1088, and this path is taken only if the buffer holds 1088*4 bytes for every
            // row.
            if (pixelStride == 4 && srcStride * dstH * 4 <= dataSize) {
                // Formato RGBA_8888 senza padding eccessivo
                Bitmap full = rgbaToBitmap(data, srcStride, srcStride, dstH);
                // Here the bitmap is srcStride wide, so a 1088-wide result is cropped to a
                // 1080-pixel image width.
                if (full.getWidth() > dstW || full.getHeight() > dstH) {
                    Bitmap cropped = Bitmap.createBitmap(full, 0, 0,
                            Math.min(dstW, full.getWidth()), Math.min(dstH, full.getHeight()));
                    if (cropped != full) full.recycle();
                    return cropped;
                }
                return full;
            } else {
                // Fallback: copia righe con stride corretto
                int bytesPerPixel = pixelStride;
                // Packed buffer sized for dstW pixels per row at the plane's own pixel size.
                byte[] rowBuf = new byte[dstW * bytesPerPixel * dstH];
                for (int y = 0; y < dstH; y++) {
                    int srcRowStart = y * rowStride;
                    // Copies one visible row, never more than the padded row, so padding bytes are
                    // left behind.
                    int copyLen = Math.min(dstW * bytesPerPixel, rowStride);
                    // Rows that would run past the copied data stay zero.
                    if (srcRowStart + copyLen > dataSize) break;
                    System.arraycopy(data, srcRowStart, rowBuf, y * dstW * bytesPerPixel, copyLen);
                }
                // After repacking, the source stride equals dstW.
                Bitmap full = rgbaToBitmap(rowBuf, dstW, dstW, dstH);
                if (full.getWidth() > dstW || full.getHeight() > dstH) {
                    Bitmap cropped = Bitmap.createBitmap(full, 0, 0,
                            Math.min(dstW, full.getWidth()), Math.min(dstH, full.getHeight()));
                    if (cropped != full) full.recycle();
                    return cropped;
                }
                return full;
            }
        } catch (Exception e) {
            Log.e(TAG, "imageToBitmap: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns src itself when it is no wider than maxW; otherwise a filtered copy maxW wide with
     * height scaled by the same ratio and at least 1. On failure it logs and returns src, so
     * callers compare identity before recycling.
     */
    private Bitmap scaleToFit(Bitmap src, int maxW) {
        int w = src.getWidth(), h = src.getHeight();
        if (w <= maxW) return src;
        // Example: 1080x1920 with maxW 640 gives round(1920 * 640/1080) = 1138.
        int nh = Math.max(1, Math.round(h * ((float) maxW / w)));
        try { return Bitmap.createScaledBitmap(src, maxW, nh, true); }
        catch (Exception e) { Log.w(TAG, "scaleToFit: " + e.getMessage()); return src; }
    }

    // =========================================================================
    //  JSON payload
    // =========================================================================

    private String buildPayload(String frameB64, String session, int srcW, int srcH) {
        // Builds the request body from the Base64 JPEG, camera id 0, the fast flag, the session id
        // and the size of the frame actually sent. If building the JSONObject throws, the same
        // fields are concatenated by hand.
        try {
            JSONObject obj = new JSONObject();
            obj.put("frame",     frameB64);
            obj.put("cameraId",  0);
            obj.put("fast",      true);
            obj.put("sessionId", session);
            obj.put("src_w",     srcW);   // larghezza reale frame
            obj.put("src_h",     srcH);   // altezza reale frame
            return obj.toString();
        } catch (Exception e) {
            // Fallback manuale
            return "{\"frame\":\"" + frameB64 + "\",\"cameraId\":0,\"fast\":true,\"sessionId\":\"" + session + "\","
                    + "\"src_w\":" + srcW + ",\"src_h\":" + srcH + "}";
        }
    }

    // =========================================================================
    //  HTTP JSON POST (usa HttpURLConnection senza dipendenze esterne)
    // =========================================================================

    private void sendFrame(String payload, int frameW, int frameH) {
        // Runs on the HTTP thread: posts the JSON body, treats only 2xx as success and hands the
        // decoded body to parseAndBroadcast. A non-2xx code or any exception counts toward the
        // error limit; the finally block always disconnects and clears the in-flight flag so the
        // next frame can go.
        HttpURLConnection conn = null;
        try {
            // mUrl is read at send time, so a restart with a new URL applies from the next
            // request.
            URL url = new URL(mUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // Connect and read limits of 4 s and 8 s bound how long an unresponsive server keeps
            // mInFlight set and frames dropped.
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setDoOutput(true);

            // Body JSON diretto
            byte[] bodyBytes = payload.getBytes("UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(bodyBytes);
            os.flush();
            os.close();

            // Waits for the status line before the body is read.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.w(TAG, "HTTP " + code + " dal server Vision");
                registerError();
                return;
            }

            // Legge risposta
            String response = readStream(conn.getInputStream());
            // The streak resets after the body is read and before parsing, so a response that
            // fails to parse is not counted as an error.
            mConsecErrors.set(0);
            parseAndBroadcast(response, frameW, frameH);

        } catch (Exception e) {
            Log.w(TAG, "HTTP error: " + e.getMessage());
            registerError();
        } finally {
            if (conn != null) conn.disconnect();
            mInFlight.set(false);
        }
    }

    /**
     * Reads the whole stream in 8 KB chunks and decodes it as UTF-8; a null stream gives an empty
     * string, which then fails JSON parsing and is only logged.
     */
    private String readStream(InputStream in) throws Exception {
        if (in == null) return "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] tmp = new byte[8192];
        int n;
        while ((n = in.read(tmp)) > 0) bos.write(tmp, 0, n);
        // Closed only after a full read; an exception mid-read skips this and leaves cleanup to
        // disconnect.
        in.close();
        return new String(bos.toByteArray(), "UTF-8");
    }

    /**
     * Increments the streak and, past the limit, posts handleStop to the main thread, where views
     * and service state are torn down. Further failures before it runs post it again; releaseAll
     * tolerates repeated calls.
     */
    private void registerError() {
        int errs = mConsecErrors.incrementAndGet();
        if (errs > MAX_CONSEC_ERRORS) {
            Log.e(TAG, MAX_CONSEC_ERRORS + "+ errori consecutivi - arresto.");
            if (mMainHandler != null) mMainHandler.post(this::handleStop);
        }
    }

    // =========================================================================
    //  PARSE JSON RISPOSTA + BROADCAST + OVERLAY
    // =========================================================================

    /**
     * Parsing della risposta del server Vision.
     * Le bbox possono arrivare in tre modalità, tutte gestite qui:
     *   A) pixel assoluti rispetto al frame
     *   B) coordinate normalizzate 0..1      (rilevati automaticamente se tutti ≤ 1.5)
     *   C) [x, y, w, h] con w/h relativi     (convertiti a [l,t,r,b])
     * Le coordinate finali risultano sempre in pixel rispetto al frame,
     * poi scalate alle dimensioni dello schermo per il disegno overlay.
     */
    private void parseAndBroadcast(String json, int sentW, int sentH) {
        // Runs on the HTTP thread. Reads the metadata, finds the detections array, converts each
        // box to clamped frame pixels, drops unusable or oversized ones, broadcasts the result and
        // posts screen-scaled boxes to the main thread. Any exception, such as a body that is not
        // JSON, is logged and this result is dropped.
        try {
            JSONObject root = new JSONObject(json);

            // --- Metadati ---
            String sessionId = root.optString("session_id", mSession);
            // A missing frame size falls back to the size sent; a server value of 0 or less is
            // kept in the broadcast but keeps every box off the overlay.
            int frameW  = root.optInt("frame_w",  sentW);
            int frameH  = root.optInt("frame_h",  sentH);
            long procMs = root.optLong("proc_ms", 0);
            // risk_score wins over risk; -1 stands for no score and keeps the field out of the
            // broadcast.
            double riskScore = root.has("risk_score")
                    ? root.optDouble("risk_score", -1)
                    : root.optDouble("risk", -1);

            // --- Detections (array, chiave "detections" o "yolo.detections" o "yolo.persons") ---
            JSONArray dets = root.optJSONArray("detections");
            // Lookup order is top-level detections, then yolo.detections, then yolo.persons; the
            // first array found is used.
            if (dets == null) {
                JSONObject yolo = root.optJSONObject("yolo");
                if (yolo != null) dets = yolo.optJSONArray("detections");
            }
            if (dets == null) {
                JSONObject yolo = root.optJSONObject("yolo");
                if (yolo != null) dets = yolo.optJSONArray("persons");
            }

            // Lista per overlay + broadcast
            List<String[]> overlayBoxes = new ArrayList<>();
            // detArray goes to the broadcast in frame pixels; overlayBoxes holds string arrays of
            // label, category, confidence and l,t,r,b in screen pixels for the view.
            JSONArray detArray = new JSONArray();

            if (dets != null) {
                for (int i = 0; i < dets.length(); i++) {
                    JSONObject d = dets.optJSONObject(i);
                    if (d == null) continue;
                    // label falls back to class and then to unknown; a missing confidence reads as
                    // 0.
                    String label     = d.optString("label", d.optString("class", "unknown"));
                    String category  = d.optString("category", "");
                    double conf      = d.optDouble("confidence", 0);

                    // ---- Bbox: supporta [l,t,r,b] o [x,y,w,h] ----
                    JSONArray bboxArr = d.optJSONArray("bbox");
                    if (bboxArr == null) bboxArr = d.optJSONArray("box");
                    float bb0, bb1, bb2, bb3;
                    // Entries without a bbox or box array of at least four values are skipped.
                    if (bboxArr != null && bboxArr.length() >= 4) {
                        bb0 = (float) bboxArr.optDouble(0);
                        bb1 = (float) bboxArr.optDouble(1);
                        bb2 = (float) bboxArr.optDouble(2);
                        bb3 = (float) bboxArr.optDouble(3);
                    } else {
                        continue; // nessuna bbox → salta
                    }

                    // Dimensioni di riferimento del frame (fallback alle dimensioni inviate)
                    // A zero or negative server size falls back to the size sent, and is at least
                    // 1 to keep scaling finite.
                    float sw = frameW > 0 ? frameW : Math.max(1, sentW);
                    float sh = frameH > 0 ? frameH : Math.max(1, sentH);

                    // ---- Determina formato e converte ----
                    // Controlla se già pixel assoluti (invece di normalizzati)
                    float maxVal = Math.max(Math.max(bb0, bb1), Math.max(bb2, bb3));
                    float bL, bT, bR, bB;
                    // If no value exceeds 1.5 the box is read as normalized to the frame size,
                    // otherwise as frame pixels.
                    if (maxVal <= 1.5f) {
                        // Coordinate normalizzate 0..1 → scala a pixel del frame
                        // Supporta anche [x, y, w, h] normalizzato
                        if (bb2 > bb0 && bb3 > bb1) {
                            // [l, t, r, b]
                            // A box is read as [l,t,r,b] only when its third and fourth values
                            // exceed its first and second. For example, [0.1,0.2,0.5,0.6] on
                            // 640x360 gives 64,72,320,216.
                            bL = bb0 * sw;
                            bT = bb1 * sh;
                            bR = bb2 * sw;
                            bB = bb3 * sh;
                        } else {
                            // [x, y, w, h] normalizzato
                            // Reached when w <= x or h <= y. For example, [0.5,0.5,0.2,0.2] on
                            // 640x360 gives 320,180,448,252.
                            bL = bb0 * sw;
                            bT = bb1 * sh;
                            bR = (bb0 + bb2) * sw;
                            bB = (bb1 + bb3) * sh;
                        }
                    } else {
                        // Pixel assoluti (già in coordinate del frame)
                        // Supporta [l,t,r,b] e [x,y,w,h]
                        if (bb2 > bb0 && bb3 > bb1) {
                            // [l, t, r, b]
                            bL = bb0; bT = bb1; bR = bb2; bB = bb3;
                        } else {
                            // [x, y, w, h] pixel assoluti
                            bL = bb0; bT = bb1;
                            // Absolute values are used for w and h, so [100,50,40,30] gives
                            // 100,50,140,80.
                            bR = bb0 + Math.abs(bb2); bB = bb1 + Math.abs(bb3);
                        }
                    }

                    // Clamp a frame bounds
                    // Each edge is clamped to 0..frame size. A box entirely outside the frame
                    // collapses to zero width or height and is skipped just below.
                    bL = Math.max(0, Math.min(bL, sw));
                    bT = Math.max(0, Math.min(bT, sh));
                    bR = Math.max(0, Math.min(bR, sw));
                    bB = Math.max(0, Math.min(bB, sh));
                    if (bR <= bL || bB <= bT) continue; // box degenerata → skip

                    // Scarta box che coprono >85% del frame (sfondo, ombre, cielo, muro...)
                    float boxW = (bR - bL);
                    float boxH = (bB - bT);
                    // On a 640x360 frame the limit is 195840 square pixels, so a 600x340 box
                    // (204000) is dropped and a 500x300 one is kept.
                    if (boxW * boxH > sw * 0.85f * sh) continue;

                    // Aggiungi a detArray JSON (bbox in pixel rispetto al frame)
                    JSONObject out = new JSONObject();
                    out.put("label",      label);
                    out.put("category",   category);
                    out.put("confidence", conf);
                    out.put("bbox", new JSONArray()
                            .put(bL).put(bT).put(bR).put(bB));
                    detArray.put(out);

                    // Per overlay: scala da frame a schermo, solo se il server ha dato dimensioni valide
                    if (frameW > 0 && frameH > 0) {
                        // Per-axis factors from frame to screen pixels; a 640x1138 frame on a
                        // 1080x1920 screen gives about 1.69 on both axes.
                        float sx = (float) mScreenW / frameW;
                        float sy = (float) mScreenH / frameH;
                        // Numbers are stored as strings and parsed again in onDraw.
                        overlayBoxes.add(new String[]{
                                label, category, String.valueOf(conf),
                                String.valueOf(bL * sx), String.valueOf(bT * sy),
                                String.valueOf(bR * sx), String.valueOf(bB * sy)
                        });
                    }
                }
            }

            // --- JSON normalizzato per broadcast ---
            JSONObject normalized = new JSONObject();
            normalized.put("session_id",  sessionId);
            normalized.put("frame_w",     frameW);
            normalized.put("frame_h",     frameH);
            normalized.put("proc_ms",     procMs);
            if (riskScore >= 0) normalized.put("risk_score", riskScore);
            normalized.put("detections",  detArray);

            // Broadcast del risultato normalizzato
            Intent bi = new Intent(ACTION_RESULT);
            bi.putExtra(EXTRA_RESULT, normalized.toString());
            bi.setPackage(getPackageName()); // solo questo pacchetto riceve
            sendBroadcast(bi);

            // Overlay su main thread
            if (mMainHandler != null) {
                // Overlay work is posted because views may only be touched on the main thread; the
                // box list is built on this thread and not changed after posting.
                mMainHandler.post(() -> {
                    // Se l'utente ha abilitato i riquadri ma non avevamo la
                    // permission al START, proviamo ad attaccare ora.
                    if (mOverlay == null && mOverlayWanted) tryAttachOverlay();
                    // With no overlay attached, results are only broadcast.
                    if (mOverlay == null) return;
                    int nBox = overlayBoxes.size();
                    String statusLabel = "Skylex Vision · " + nBox + " riquadri"
                            + " · frame " + frameW + "x" + frameH;
                    // An empty result clears the previous boxes instead of leaving them on screen.
                    if (nBox == 0) {
                        mOverlay.setStatus(statusLabel + " · nessun oggetto");
                        mOverlay.clear();
                    } else {
                        mOverlay.setStatus(statusLabel);
                        mOverlay.updateBoxes(overlayBoxes);
                    }
                });
            }

        } catch (Exception e) {
            Log.w(TAG, "parseAndBroadcast: " + e.getMessage());
        }
    }

    // =========================================================================
    //  OVERLAY WINDOW
    // =========================================================================

    private void tryAttachOverlay() {
        // Throttle: max 1 tentativo ogni 2s, altrimenti spammiamo i Log.
        long now = SystemClock.uptimeMillis();
        // Uptime keeps wall-clock changes out of the 2 s throttle; the timestamp is taken even
        // when the attempt then fails.
        if (now - mLastOverlayTryMs < 2000L) return;
        mLastOverlayTryMs = now;
        // Without the draw-over-apps permission the service keeps analysing and broadcasting; the
        // first result at least 2 s later tries again.
        if (!Settings.canDrawOverlays(this)) {
            // Diagnostica esplicita: permesso overlay mancante.
            Log.w(TAG, "OVERLAY_PERMISSION_MISSING - solo analisi, niente riquadri."
                    + " Concedi 'visualizza sopra le altre app' e i riquadri appaiono da soli.");
            return;
        }
        try {
            mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            if (mWindowManager == null) return;
            mOverlay = new BoxOverlayView(this);
            // TYPE_APPLICATION_OVERLAY is required from Android O; older versions use TYPE_PHONE.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            // Full screen, non-focusable and non-touchable, so touches and keys reach the apps
            // underneath; LAYOUT_IN_SCREEN and NO_LIMITS let the window span the whole display so
            // screen-pixel boxes line up with the capture.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = android.view.Gravity.TOP | android.view.Gravity.START;
            mWindowManager.addView(mOverlay, lp);
        } catch (Exception e) {
            Log.e(TAG, "Overlay attach failed: " + e.getMessage());
            // Clearing the view on failure lets a later result try again.
            mOverlay = null;
        }
    }

    /**
     * Works with nothing attached; mOverlay is always cleared so a later start attaches a fresh
     * view.
     */
    private void detachOverlay() {
        if (mOverlay != null && mWindowManager != null) {
            try { mWindowManager.removeView(mOverlay); } catch (Exception ignored) {}
        }
        mOverlay = null;
    }

    // =========================================================================
    //  NOTIFICA
    // =========================================================================

    private void createNotificationChannel() {
        // IMPORTANCE_LOW shows the notification without sound; creating an existing channel again
        // only updates it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(NOTIF_CHANNEL,
                    "Skylex Live Vision", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Cattura schermo e analisi in tempo reale");
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    private Notification buildNotification() {
        // The Ferma action delivers ACTION_STOP to this service through onStartCommand.
        Intent stopIntent = new Intent(this, SkylexLiveVisionService.class);
        stopIntent.setAction(ACTION_STOP);
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
        PendingIntent pi = PendingIntent.getService(this, 0, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, NOTIF_CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        // Ongoing, so the user cannot swipe it away while capture runs.
        builder.setContentTitle("Skylex Vision attiva")
               .setContentText("Analisi video in corso...")
               .setSmallIcon(android.R.drawable.ic_menu_view)
               .setOngoing(true)
               .addAction(0, "Ferma", pi);
        return builder.build();
    }

    // =========================================================================
    //  CUSTOM VIEW: disegno riquadri YOLO
    // =========================================================================

    private static class BoxOverlayView extends View {
        /**
         * Draws a status strip and the current boxes. updateBoxes and clear replace the list under
         * a lock and invalidate; onDraw copies it under the same lock, so a draw never sees a
         * half-updated list. Each box is a string array of label, category, confidence and l,t,r,b
         * in screen pixels.
         */
        private final List<String[]> mBoxes = new ArrayList<>();
        private final Paint mStrokePaint;
        private final Paint mTextBgPaint;
        private final Paint mTextPaint;
        private final Paint mFillPaint;
        private final Paint mStatusPaint;
        private String mStatus = "";

        BoxOverlayView(Context ctx) {
            super(ctx);
            setLayerType(LAYER_TYPE_HARDWARE, null);

            mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mStrokePaint.setStyle(Paint.Style.STROKE);
            mStrokePaint.setStrokeWidth(3f);

            mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mFillPaint.setColor(Color.argb(18, 255, 255, 255));

            mTextBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mTextBgPaint.setColor(Color.argb(180, 0, 0, 0));

            mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mTextPaint.setColor(Color.WHITE);
            mTextPaint.setTextSize(28f);

            mStatusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mStatusPaint.setColor(Color.argb(200, 255, 255, 255));
            mStatusPaint.setTextSize(30f);
        }

        /**
         * A null status becomes empty, which skips the strip in onDraw.
         */
        void setStatus(String s) { mStatus = s == null ? "" : s; invalidate(); }

        void updateBoxes(List<String[]> boxes) {
            synchronized (mBoxes) { mBoxes.clear(); mBoxes.addAll(boxes); }
            invalidate();
        }
        void clear() { synchronized (mBoxes) { mBoxes.clear(); } invalidate(); }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            List<String[]> snapshot;
            synchronized (mBoxes) { snapshot = new ArrayList<>(mBoxes); }

            // Status bar in alto: "Skylex Vision · N riquadri · frame WxH"
            if (mStatus.length() > 0) {
                float tw = mStatusPaint.measureText(mStatus);
                // Strip height is the text height plus 10 px; the rectangle adds 10 px more below
                // and 32 px of width around the text.
                float th = -mStatusPaint.ascent() + mStatusPaint.descent() + 10f;
                canvas.drawRect(0, 0, tw + 32, th + 10, mTextBgPaint);
                // A baseline at 10 px plus the ascent puts the text top 10 px below the window
                // top.
                canvas.drawText(mStatus, 16f, 10f - mStatusPaint.ascent(), mStatusPaint);
            }

            for (String[] b : snapshot) {
                try {
                    String label    = b[0];
                    String category = b[1] != null ? b[1] : "";
                    // A missing or non-numeric field throws and skips only that box.
                    float  conf     = Float.parseFloat(b[2]);
                    float  l        = Float.parseFloat(b[3]);
                    float  t        = Float.parseFloat(b[4]);
                    float  r        = Float.parseFloat(b[5]);
                    float  bo       = Float.parseFloat(b[6]);

                    // Colore per categoria
                    int color;
                    // Category is matched case-insensitively against fixed Italian names; any
                    // other value is drawn white.
                    switch (category.toLowerCase()) {
                        case "persona":  color = 0xFF00E5FF; break; // ciano
                        case "veicolo":  color = 0xFFFFC400; break; // giallo
                        case "animale":  color = 0xFF76FF03; break; // verde
                        case "arma":     color = 0xFFFF1744; break; // rosso
                        default:         color = 0xFFFFFFFF; break; // bianco
                    }
                    mStrokePaint.setColor(color);
                    canvas.drawRect(l, t, r, bo, mStrokePaint);
                    // A faint white fill tints the inside of the coloured outline.
                    canvas.drawRect(l, t, r, bo, mFillPaint);

                    // Label
                    // Confidence is shown as a percentage. For example, 0.87 gives 87%.
                    String labelStr = label + " " + Math.round(conf * 100) + "%";
                    float tw = mTextPaint.measureText(labelStr);
                    float th = -mTextPaint.ascent() + mTextPaint.descent();
                    // The label sits above the box with 12 px of spacing; when that would go above
                    // the window top it moves inside, 4 px below the box's top edge.
                    float ty = t - th - 12f;
                    if (ty < 0) ty = t + 4f;
                    // Background is 16 px wider and 12 px taller than the text, with 6 px rounded
                    // corners.
                    canvas.drawRoundRect(l, ty, l + tw + 16, ty + th + 12, 6f, 6f, mTextBgPaint);
                    canvas.drawText(labelStr, l + 8f, ty + 6f - mTextPaint.ascent(), mTextPaint);

                } catch (Exception ignored) {}
            }
        }
    }
}
