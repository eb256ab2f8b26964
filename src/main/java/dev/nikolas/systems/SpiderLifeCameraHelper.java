/*
 * Captures one 640x480 JPEG from the back camera, or from the first listed camera if none faces
 * back, and opens the device lazily on the first request. openIfNeeded starts a handler thread and
 * sets up an ImageReader whose listener stores each frame's bytes in lastJpeg and wakes waiters on
 * lock. It then opens the device, builds a capture session on the reader surface and blocks up to
 * 3 s for it. captureJpeg clears lastJpeg, sends one still request and waits up to 2.5 s,
 * returning null on timeout or any exception. release closes and nulls everything so the next
 * capture starts afresh.
 */
package dev.nikolas.systems;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** Camera posteriore del telefono per la cattura di un JPEG. */
public class SpiderLifeCameraHelper {
    private final Context ctx;
    /**
     * Monitor shared by three parties: the image listener and onConfigured notify on it, while
     * captureJpeg and openIfNeeded wait on it; it also guards lastJpeg.
     */
    private final Object lock = new Object();
    private HandlerThread thread;
    private Handler handler;
    private CameraDevice camera;
    private ImageReader reader;
    private CameraCaptureSession session;
    /**
     * Bytes of the newest frame written by the reader listener; reset to null before each request
     * so an earlier frame is not returned for it.
     */
    private byte[] lastJpeg;

    public SpiderLifeCameraHelper(Context ctx) {
        this.ctx = ctx;
    }

    public byte[] captureJpeg() {
        try {
            openIfNeeded();
            synchronized (lock) {
                lastJpeg = null;
            }
            CaptureRequest.Builder b = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            b.addTarget(reader.getSurface());
            // No capture callback is given: the result is seen only through the ImageReader
            // listener, which runs on the handler's thread.
            session.capture(b.build(), null, handler);
            synchronized (lock) {
                // wait releases lock, so the listener can take it to store the bytes and notify; a
                // null return means nothing arrived within 2500 ms.
                lock.wait(2500);
                return lastJpeg;
            }
        } catch (Exception e) {
            return null;
        }
    }

    private void openIfNeeded() throws Exception {
        // Opens only once. release() nulls camera, so the next capture reopens everything; what a
        // failed or timed-out open left (thread, reader) is released first.
        if (camera != null) return;
        release();
        thread = new HandlerThread("spider_life_cam");
        thread.start();
        handler = new Handler(thread.getLooper());
        CameraManager mgr = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
        String camId = null;
        // The first id reporting LENS_FACING_BACK wins; when none does, index 0 of the list is
        // used, and an empty list throws, which captureJpeg turns into null.
        for (String id : mgr.getCameraIdList()) {
            Integer face = mgr.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (face != null && face == CameraMetadata.LENS_FACING_BACK) {
                camId = id;
                break;
            }
        }
        if (camId == null) camId = mgr.getCameraIdList()[0];
        Size size = new Size(640, 480);
        // Two buffered images at most; the listener takes the latest and try-with-resources closes
        // it, freeing its slot for the next frame.
        reader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 2);
        reader.setOnImageAvailableListener(r -> {
            try (Image img = r.acquireLatestImage()) {
                if (img == null) return;
                // A JPEG Image has one plane holding the compressed data; remaining() is its
                // encoded length.
                ByteBuffer buf = img.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buf.remaining()];
                buf.get(bytes);
                synchronized (lock) {
                    lastJpeg = bytes;
                    lock.notifyAll();
                }
            } catch (Exception ignored) {
            }
        }, handler);

        mgr.openCamera(camId, new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice device) {
                // The device is stored before any session exists; captureJpeg needs both camera
                // and session set once the open wait returns.
                camera = device;
                try {
                    camera.createCaptureSession(Arrays.asList(reader.getSurface()),
                            new CameraCaptureSession.StateCallback() {
                                @Override
                                public void onConfigured(CameraCaptureSession s) {
                                    session = s;
                                    synchronized (lock) {
                                        // Wakes the wait at the end of openIfNeeded as soon as the
                                        // session is usable.
                                        lock.notifyAll();
                                    }
                                }

                                @Override
                                public void onConfigureFailed(CameraCaptureSession s) {
                                    release();
                                }
                            }, handler);
                } catch (Exception e) {
                    // Without a session the camera is of no use; released, the next capture reopens it.
                    release();
                }
            }

            @Override
            public void onDisconnected(CameraDevice device) {
                release();
            }

            @Override
            public void onError(CameraDevice device, int error) {
                release();
            }
        }, handler);
        synchronized (lock) {
            // Returns when onConfigured notifies or after 3 s, whichever comes first.
            lock.wait(3000);
        }
    }

    public void release() {
        try {
            // Session, then device, then reader, each close isolated so one throwing does not skip
            // the others.
            if (session != null) session.close();
        } catch (Exception ignored) {
        }
        try {
            if (camera != null) camera.close();
        } catch (Exception ignored) {
        }
        try {
            if (reader != null) reader.close();
        } catch (Exception ignored) {
        }
        try {
            // quitSafely lets callbacks already queued on the looper finish before it stops.
            if (thread != null) thread.quitSafely();
        } catch (Exception ignored) {
        }
        // Nulling camera is what makes openIfNeeded reopen on the next capture.
        session = null;
        camera = null;
        reader = null;
        thread = null;
        handler = null;
    }
}
