package dev.nikolas.systems;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The system's part behind an ImageReader's Surface. Robolectric queues an Image when the Surface is posted but
 * gives it no planes; here the producer (a VirtualDisplay's compositor, the camera HAL) queues its content with the
 * post, and the native layer answers the planes from it: RGBA_8888 rows from ARGB pixels, or one JPEG plane.
 */
final class HostFrames {
    static final Map<Surface, ImageReader> readers = new ConcurrentHashMap<>();
    static final Map<ImageReader, Object> queued = new ConcurrentHashMap<>();
    static volatile byte[] lens; // what the back lens sees, as its HAL encodes it

    static void post(Surface s, Object content) {
        queued.put(readers.get(s), content);
        s.unlockCanvasAndPost(s.lockCanvas(null));
    }

    @Implements(ImageReader.class)
    public static class Reader extends ShadowImageReader {
        @RealObject ImageReader real;

        @Implementation protected Surface nativeGetSurface() {
            Surface s = super.nativeGetSurface();
            readers.put(s, real);
            return s;
        }
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Image extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject Object image;

        @Implementation protected Object nativeCreatePlanes(int numPlanes, int format, long usage) {
            ImageReader r = ReflectionHelpers.getField(image, "this$0");
            Object c = queued.get(r);
            ByteBuffer buf = c instanceof byte[] ? ByteBuffer.wrap((byte[]) c) : ByteBuffer.allocateDirect(((int[]) c).length * 4);
            if (c instanceof int[]) {
                for (int v : (int[]) c) buf.put((byte) (v >> 16)).put((byte) (v >> 8)).put((byte) v).put((byte) (v >>> 24));
                buf.flip();
            }
            int px = c instanceof int[] ? 4 : 0;
            Class<?> cls = ReflectionHelpers.loadClass(image.getClass().getClassLoader(), "android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object planes = Array.newInstance(cls, 1);
            Array.set(planes, 0, ReflectionHelpers.callConstructor(cls, ClassParameter.from(image.getClass(), image),
                    ClassParameter.from(int.class, r.getWidth() * px), ClassParameter.from(int.class, px), ClassParameter.from(ByteBuffer.class, buf)));
            return planes;
        }
    }

    /** The camera HAL: a still capture writes the lens's JPEG into the request's JPEG target Surfaces. */
    @Implements(CameraCaptureSessionImpl.class)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @Implementation protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback cb, Handler h) throws android.hardware.camera2.CameraAccessException {
            int id = super.capture(request, cb, h);
            for (Surface s : request.getTargets()) if (readers.get(s).getImageFormat() == ImageFormat.JPEG) post(s, lens);
            return id;
        }
    }
}
