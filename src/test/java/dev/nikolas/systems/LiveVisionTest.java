package dev.nikolas.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.view.Display;
import android.view.WindowManager;

import dev.nikolas.systems.stubs.VisionStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** V1 screen live vision through the bridge (no screen frames under the host: README "Host limits"). */
@RunWith(RobolectricTestRunner.class)
public class LiveVisionTest {

    /** The system's screen-capture grant: a projection token (the system's media projection service stand-in). */
    static final List<String> tokenCalls = new CopyOnWriteArrayList<>();

    private static Intent grant() {
        IInterface token = (IInterface) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] { IMediaProjection.class }, (p, m, a) -> {
                    tokenCalls.add(m.getName());
                    Class<?> r = m.getReturnType();
                    return r == boolean.class ? Boolean.TRUE : r == int.class ? 0 : null;
                });
        Binder b = new Binder() {
            @Override public IInterface queryLocalInterface(String descriptor) { return token; }
        };
        Intent data = new Intent();
        data.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", b);
        return data;
    }

    private static Intent consentAsked(AppHost h) throws InterruptedException {
        Intent i = null;
        for (long end = System.currentTimeMillis() + 5000; i == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            AppHost.idle();
            i = h.nextActivity();
        }
        MediaProjectionManager mpm = (MediaProjectionManager) h.activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        assertEquals(mpm.createScreenCaptureIntent().getComponent(), i.getComponent());
        return i;
    }

    private static boolean hasDisplay(String name) {
        DisplayManager dm = (DisplayManager) AppHost.app().getSystemService(Context.DISPLAY_SERVICE);
        return Arrays.stream(dm.getDisplays()).map(Display::getName).anyMatch(name::equals);
    }

    private static boolean overlayShown(Context svc) {
        WindowManager wm = (WindowManager) svc.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) shadowOf(wm)).getViews().stream().anyMatch(x -> x.getClass().getSimpleName().equals("BoxOverlayView"));
    }

    @Test
    public void startAsksConsentRefusedRejectsGrantedCapturesWithOverlayUntilStop() throws Exception {
        try (VisionStub v = new VisionStub()) {
            AppHost h = AppHost.start();
            while (AppHost.nextService() != null) { /* the reception service started by the app */ }
            JSONObject opts = new JSONObject().put("url", v.url() + "/analyze").put("fps", 3).put("maxW", 480).put("overlay", true);

            String refused = h.send("SkylexLiveVision", "start", opts);
            h.giveResult(consentAsked(h), Activity.RESULT_CANCELED, null);
            assertEquals("Cattura schermo rifiutata", h.await(refused, 5000).getJSONObject("error").getString("message"));
            assertNull(AppHost.nextService());

            ShadowSettings.setCanDrawOverlays(true);
            String id = h.send("SkylexLiveVision", "start", opts);
            h.giveResult(consentAsked(h), Activity.RESULT_OK, grant());
            assertTrue(h.await(id, 5000).getJSONObject("data").getBoolean("running"));
            Intent started = AppHost.nextService();
            assertEquals(SkylexLiveVisionService.ACTION_START, started.getAction());
            assertEquals(v.url() + "/analyze", started.getStringExtra(SkylexLiveVisionService.EXTRA_URL));
            assertEquals(3, started.getIntExtra(SkylexLiveVisionService.EXTRA_FPS, 0));
            assertEquals(480, started.getIntExtra(SkylexLiveVisionService.EXTRA_MAXW, 0));
            assertTrue(started.getBooleanExtra(SkylexLiveVisionService.EXTRA_OVERLAY, false));
            assertEquals(Activity.RESULT_OK, started.getIntExtra(SkylexLiveVisionService.EXTRA_RESULT_CODE, 0));

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the phone is up for more than the 2 s overlay throttle
            SkylexLiveVisionService svc = AppHost.runService(SkylexLiveVisionService.class, started);
            assertFalse(shadowOf(svc).isStoppedBySelf());
            assertTrue(h.ok("SkylexLiveVision", "isRunning", null).getBoolean("running"));
            assertTrue(tokenCalls.contains("start"));
            assertTrue(hasDisplay("SkylexLive"));
            assertTrue(overlayShown(svc));

            // The service's ACTION_RESULT broadcast (as it sends it) reaches the page as a "result" event.
            String listener = h.listen("SkylexLiveVision", "result");
            String normalized = "{\"session_id\":\"s1\",\"frame_w\":480,\"frame_h\":270,\"detections\":[]}";
            svc.sendBroadcast(new Intent(SkylexLiveVisionService.ACTION_RESULT).setPackage(svc.getPackageName())
                    .putExtra(SkylexLiveVisionService.EXTRA_RESULT, normalized));
            List<JSONObject> ev = h.awaitEvents(listener, 1, 3000);
            assertEquals("s1", ev.get(0).getString("session_id"));

            assertFalse(h.ok("SkylexLiveVision", "stop", null).getBoolean("running"));
            Intent stop = AppHost.nextService();
            assertEquals(SkylexLiveVisionService.ACTION_STOP, stop.getAction());
            svc.onStartCommand(stop, 0, 2); // the system hands it to the running service
            assertTrue(shadowOf(svc).isStoppedBySelf());
            assertFalse(h.ok("SkylexLiveVision", "isRunning", null).getBoolean("running"));
            assertTrue(tokenCalls.contains("stop"));
            assertFalse(hasDisplay("SkylexLive"));
            assertFalse(overlayShown(svc));
        }
    }
}
