/*
 * Drives live screen vision end to end under Robolectric. The page starts it through the bridge,
 * and the test answers the screen-capture consent first with a refusal and then with a grant. It
 * runs the capture service by hand and feeds frames into the service's ImageReader through the
 * HostFrames shadows. A dynamic proxy stands in for the projection token and records each method
 * the service calls on it, so start and stop can be checked. Results from the VisionStub are
 * checked as broadcast events and as boxes drawn on the overlay, followed by stop and the
 * self-stop after 21 failed posts.
 */
package dev.nikolas.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.media.ImageReader;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import dev.nikolas.systems.stubs.VisionStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Screen live vision through the bridge; the screen is composed into the VirtualDisplay by HostFrames. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostFrames.Reader.class, HostFrames.Image.class })
public class LiveVisionTest {

    /** The system's screen-capture grant: a projection token (the system's media projection service stand-in). */
    static final List<String> tokenCalls = new CopyOnWriteArrayList<>();

    // Builds the Intent the consent screen returns on grant: a Binder under the projection extra
    // whose queryLocalInterface yields the proxy, so the framework's asInterface lookup takes the
    // local path and talks to the proxy instead of a system service.
    private static Intent grant() {
        IInterface token = (IInterface) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] { IMediaProjection.class }, (p, m, a) -> {
                    // tokenCalls is static and shared by every grant in the test, so it only
                    // grows; the later checks for "start" and "stop" rely on that.
                    tokenCalls.add(m.getName());
                    Class<?> r = m.getReturnType();
                    // Boolean methods answer TRUE and int methods 0, because returning null for a
                    // primitive return type would make the proxy call throw; other return types
                    // get null.
                    return r == boolean.class ? Boolean.TRUE : r == int.class ? 0 : null;
                });
        Binder b = new Binder() {
            @Override public IInterface queryLocalInterface(String descriptor) { return token; }
        };
        Intent data = new Intent();
        data.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", b);
        return data;
    }

    // Polls for up to 5 s, idling the main looper every 10 ms, until the app launches an activity,
    // then checks that it is the consent screen by comparing its component with the one
    // MediaProjectionManager builds.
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

    // Detects the service's virtual display by exact name, both while running and after stop.
    private static boolean hasDisplay(String name) {
        DisplayManager dm = (DisplayManager) AppHost.app().getSystemService(Context.DISPLAY_SERVICE);
        return Arrays.stream(dm.getDisplays()).map(Display::getName).anyMatch(name::equals);
    }

    // The overlay is found among views added through the service's WindowManager by simple class
    // name only.
    private static boolean overlayShown(Context svc) {
        WindowManager wm = (WindowManager) svc.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) shadowOf(wm)).getViews().stream().anyMatch(x -> x.getClass().getSimpleName().equals("BoxOverlayView"));
    }

    // Waits up to 3 s, idling the main looper every 10 ms, then idles once more; it never fails on
    // timeout and leaves that to the assertion that follows.
    private static void await(java.util.function.BooleanSupplier c) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 3000; !c.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10)) AppHost.idle();
        AppHost.idle();
    }

    // Each call draws on a fresh canvas, so the returned shadow's rect and text history holds
    // exactly one draw pass of the view.
    private static ShadowCanvas drawn(View overlay) {
        Canvas c = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        overlay.draw(c);
        return shadowOf(c);
    }

    @Test
    public void startAsksConsentRefusedRejectsGrantedCapturesAnalysesDrawsUntilStopOrTwentyOneFailures() throws Exception {
        try (VisionStub v = new VisionStub()) {
            AppHost h = AppHost.start();
            // Drains service intents started earlier, so each later nextService() returns only
            // what live vision started.
            while (AppHost.nextService() != null) { /* the reception service started by the app */ }
            // Shared by all three starts: stub endpoint, 3 frames per second (a 1/3 s throttle),
            // maximum width 480, overlay on.
            JSONObject opts = new JSONObject().put("url", v.url() + "/analyze").put("fps", 3).put("maxW", 480).put("overlay", true);

            String refused = h.send("SkylexLiveVision", "start", opts);
            // RESULT_CANCELED makes the start call fail with the refusal message, and no service
            // intent is queued.
            h.giveResult(consentAsked(h), Activity.RESULT_CANCELED, null);
            assertEquals("Cattura schermo rifiutata", h.await(refused, 5000).getJSONObject("error").getString("message"));
            assertNull(AppHost.nextService());

            // Overlay permission is granted before the granted start, so the service can add its
            // overlay window.
            ShadowSettings.setCanDrawOverlays(true);
            String id = h.send("SkylexLiveVision", "start", opts);
            h.giveResult(consentAsked(h), Activity.RESULT_OK, grant());
            assertTrue(h.await(id, 5000).getJSONObject("data").getBoolean("running"));
            // The start intent carries every page option plus the consent result code.
            Intent started = AppHost.nextService();
            assertEquals(SkylexLiveVisionService.ACTION_START, started.getAction());
            assertEquals(v.url() + "/analyze", started.getStringExtra(SkylexLiveVisionService.EXTRA_URL));
            assertEquals(3, started.getIntExtra(SkylexLiveVisionService.EXTRA_FPS, 0));
            assertEquals(480, started.getIntExtra(SkylexLiveVisionService.EXTRA_MAXW, 0));
            assertTrue(started.getBooleanExtra(SkylexLiveVisionService.EXTRA_OVERLAY, false));
            assertEquals(Activity.RESULT_OK, started.getIntExtra(SkylexLiveVisionService.EXTRA_RESULT_CODE, 0));

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the phone is up for more than the 2 s overlay throttle
            // Cleared so the only Surface key afterwards belongs to the ImageReader the service
            // creates in runService.
            HostFrames.readers.clear();
            SkylexLiveVisionService svc = AppHost.runService(SkylexLiveVisionService.class, started);
            assertTrue(h.ok("SkylexLiveVision", "isRunning", null).getBoolean("running"));
            assertTrue(tokenCalls.contains("start"));
            assertTrue(hasDisplay("SkylexLive"));
            assertTrue(overlayShown(svc));

            // The compositor draws the screen into the VirtualDisplay's Surface (the service's ImageReader).
            String listener = h.listen("SkylexLiveVision", "result");
            Surface screen = HostFrames.readers.keySet().iterator().next();
            ImageReader r = HostFrames.readers.get(screen);
            int w = r.getWidth(), ht = r.getHeight();
            // Synthetic frame in three tones: the top-left quarter, the block from the centre to
            // three quarters in both axes, and the rest. With w = 8, columns 0–1 fall in the first
            // block and 4–5 in the second.
            int[] px = new int[w * ht];
            for (int i = 0; i < px.length; i++) {
                int x = i % w, y = i / w;
                px[i] = x < w / 4 && y < ht / 4 ? 0xFF101010 : x >= w / 2 && x < 3 * w / 4 && y >= ht / 2 && y < 3 * ht / 4 ? 0xFFF0F0F0 : 0xFF808080;
            }
            // Posting to the reader's Surface delivers the pixels to the service as a new image;
            // the test then waits for the first result event.
            HostFrames.post(screen, px);
            await(() -> !h.events(listener).isEmpty());
            JSONObject res = h.events(listener).get(0);
            // Pixel [l,t,r,b], normalized [l,t,r,b] and pixel [x,y,w,h] all end as pixel [l,t,r,b]; the whole-frame box is dropped.
            JSONArray d = res.getJSONArray("detections");
            assertEquals(3, d.length());
            // Expected pixel boxes. The third uses integer division, so with ht = 100 it is [0,
            // 33, w, 66].
            float[][] want = { { 0, 0, w / 4f, ht / 4f }, { w / 2f, ht / 2f, 3 * w / 4f, 3 * ht / 4f }, { 0, ht / 3, w, 2 * (ht / 3) } };
            String[] labels = { "ostacolo", "luce", "fascia" };
            for (int i = 0; i < 3; i++) {
                assertEquals(labels[i], d.getJSONObject(i).getString("label"));
                // Each coordinate may differ by up to 3 px.
                for (int k = 0; k < 4; k++) assertEquals(want[i][k], d.getJSONObject(i).getJSONArray("bbox").getDouble(k), 3);
            }
            // The overlay window, as the system renders it, draws the three boxes with their labels.
            View overlay = ((ShadowWindowManagerImpl) shadowOf((WindowManager) svc.getSystemService(Context.WINDOW_SERVICE))).getViews().stream()
                    .filter(x -> x.getClass().getSimpleName().equals("BoxOverlayView")).findFirst().get();
            await(() -> drawn(overlay).getTextHistoryCount() > 1); // the service updates it on the main thread after the broadcast
            // Drawn once more after the wait, so sc holds a single pass made with the detections.
            ShadowCanvas sc = drawn(overlay);
            // One rect plus two per detection; rect 1 belongs to the first box, whose right edge
            // sits at w/4.
            assertEquals(1 + 2 * 3, sc.getRectPaintHistoryCount());
            assertEquals(w / 4f, sc.getDrawnRect(1).right, 3);
            // Text 0 is the header with the box count and frame size; each label then follows with
            // its confidence as a percentage.
            String[] texts = { "Skylex Vision · 3 riquadri · frame " + w + "x" + ht, "ostacolo 90%", "luce 80%", "fascia 50%" };
            for (int i = 0; i < 4; i++) assertEquals(texts[i], sc.getDrawnTextEvent(i).text);

            // The stop call replies with running false and queues an ACTION_STOP intent for the
            // service.
            assertFalse(h.ok("SkylexLiveVision", "stop", null).getBoolean("running"));
            Intent stop = AppHost.nextService();
            assertEquals(SkylexLiveVisionService.ACTION_STOP, stop.getAction());
            svc.onStartCommand(stop, 0, 2); // the system hands it to the running service
            assertTrue(shadowOf(svc).isStoppedBySelf());
            assertFalse(h.ok("SkylexLiveVision", "isRunning", null).getBoolean("running"));
            // After stop, the token received "stop", the virtual display is gone and the overlay
            // window was removed.
            assertTrue(tokenCalls.contains("stop"));
            assertFalse(hasDisplay("SkylexLive"));
            assertFalse(overlayShown(svc));

            // The vision server overloaded: the service stops itself at the 21st failed post in a row, not before.
            v.busy = true;
            String again = h.send("SkylexLiveVision", "start", opts);
            h.giveResult(consentAsked(h), Activity.RESULT_OK, grant());
            h.await(again, 5000);
            HostFrames.readers.clear();
            // Readers are cleared first, so screen2 is the new service's Surface.
            SkylexLiveVisionService svc2 = AppHost.runService(SkylexLiveVisionService.class, AppHost.nextService());
            Surface screen2 = HostFrames.readers.keySet().iterator().next();
            // Counts requests already made, so only this run's posts are counted.
            int base = v.requests.size();
            long stopBy = System.currentTimeMillis() + 30000;
            for (int n = 1; n <= 21; n++) { // one frame at a time, each past the 1/fps throttle
                // Checked before each post, so a self-stop before the 21st failure fails the test.
                assertFalse(shadowOf(svc2).isStoppedBySelf());
                // Advances the main looper 400 ms (more than 1/3 s at 3 fps) and posts a frame,
                // then waits up to 1 s for request n; this repeats until it arrives or the 30 s
                // deadline passes.
                while (v.requests.size() < base + n && System.currentTimeMillis() < stopBy) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
                    HostFrames.post(screen2, px);
                    for (long end = System.currentTimeMillis() + 1000; v.requests.size() < base + n && System.currentTimeMillis() < end; ) Thread.sleep(5);
                }
                Thread.sleep(30);
            }
            await(() -> shadowOf(svc2).isStoppedBySelf());
            // Exactly 21 requests: the service stopped on the 21st and posted nothing after it.
            assertTrue(shadowOf(svc2).isStoppedBySelf() && v.requests.size() == base + 21);
            assertFalse(h.ok("SkylexLiveVision", "isRunning", null).getBoolean("running"));
        }
    }
}
