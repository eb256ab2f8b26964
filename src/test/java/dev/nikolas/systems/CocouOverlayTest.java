/*
 * Tests the overlay plugin end to end: the page's plugin calls, made through AppHost, queue
 * CocouOverlayService intents, which the tests start by hand the way the system would, then
 * inspect the floating WebView the service adds through the window manager shadow. From that
 * WebView they take the CocouNative bridge object to play the widget page's calls, and they
 * observe what the app sends back to the page by counting evaluated scripts that hold a given
 * text. Touches, cookies, speech recognition, text-to-speech, vibration and permission prompts are
 * each driven through Robolectric shadows. After each test, the service is destroyed and the
 * static pending URL is cleared.
 */
package dev.nikolas.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/** The CocouOverlay plugin from the page, its floating widget and the widget page's window.CocouNative. */
@RunWith(RobolectricTestRunner.class)
public class CocouOverlayTest {

    /**
     * C is the plugin name the page calls; SITE is the site whose cookie jar syncSession fills.
     */
    private static final String C = "CocouOverlay", SITE = "https://cocou.example";
    /**
     * Set by shown() and destroyed after each test.
     */
    private ServiceController<CocouOverlayService> svc;
    /**
     * Kept in a field so that shown() reuses a host a test has already started.
     */
    private AppHost h;

    @After
    public void stopService() {
        if (svc != null) svc.destroy();
        // The pending URL is static in the service, so it would otherwise carry over into the next
        // test.
        CocouOverlayService.clearPendingUrl();
    }

    /** Gives the overlay permission, shows the widget from the page (the app started if not yet) and runs the service as the system does. */
    private WebView shown() throws Exception {
        if (h == null) h = AppHost.start();
        ShadowSettings.setCanDrawOverlays(true);
        // show answers shown=true as soon as it queues the service; the window only appears once
        // the loop below runs the service.
        assertTrue(h.ok(C, "show", null).getBoolean("shown"));
        Intent i;
        while ((i = AppHost.nextService()) != null) {
            // Other queued service intents are skipped; the first CocouOverlayService intent is
            // run with flags 0 and start id 1, and the hide intent later uses id 2.
            if (!CocouOverlayService.class.getName().equals(i.getComponent().getClassName())) continue;
            svc = Robolectric.buildService(CocouOverlayService.class, i).create().startCommand(0, 1);
            AppHost.idle();
            List<View> v = windows();
            // Returns null when the service added no WebView window.
            return v.isEmpty() ? null : (WebView) v.get(0);
        }
        throw new AssertionError("the app started no CocouOverlayService");
    }

    /** The floating windows (the activity's own window left out). */
    private List<View> windows() {
        List<View> out = new ArrayList<>();
        // Only WebView windows count, so a window of another type is left out of the list.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(svc.get().getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (v instanceof WebView) out.add(v);
        return out;
    }

    private static CocouOverlayService.Ponte ponte(WebView w) {
        // The bridge object the service registered on the widget WebView under the name
        // CocouNative.
        return (CocouOverlayService.Ponte) shadowOf(w).getJavascriptInterface("CocouNative");
    }

    /** How many scripts the widget page received that hold this part. */
    private static long seen(String part) {
        // Idling first lets queued evaluations reach the script list; the count covers every
        // script sent so far, so an expected 1 means exactly once.
        AppHost.idle();
        return AppHost.scripts().stream().filter(s -> s.contains(part)).count();
    }

    private static boolean touch(View.OnTouchListener t, View w, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single event with the same down time and event time, at the given position, with
        // metaState 0.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        boolean r = t.onTouch(w, e);
        AppHost.idle();
        return r;
    }

    @Test
    public void canDrawOverlaysReportsPermissionShownAndSdkAndRequestOpensTheSystemPage() throws Exception {
        AppHost h = AppHost.start();
        ShadowSettings.setCanDrawOverlays(false);
        JSONObject r = h.ok(C, "canDrawOverlays", null);
        assertFalse(r.getBoolean("granted"));
        assertFalse(r.getBoolean("shown"));
        // The reply also reports the device's SDK level, so the page can tell what the system
        // supports.
        assertEquals(Build.VERSION.SDK_INT, r.getInt("sdk"));
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(h.ok(C, "canDrawOverlays", null).getBoolean("granted"));

        h.ok(C, "requestOverlay", null);
        Intent page = h.nextActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, page.getAction());
        // The settings page is opened for this app's own package URI.
        assertEquals("package:dev.nikolas.systems", page.getDataString());
    }

    @Test
    public void showNeedsThePermissionAddsTheSnoutWhichATapOpensADragMovesAndHideRemoves() throws Exception {
        h = AppHost.start();
        ShadowSettings.setCanDrawOverlays(false);
        // Without the overlay permission, show is rejected with this code.
        assertEquals("OVERLAY_PERMISSION_MISSING", h.rejected(C, "show", null));

        WebView w = shown();
        assertNotNull(w);
        // The service runs in the foreground, so it must have posted a notification.
        assertNotNull(shadowOf(svc.get()).getLastForegroundNotification());
        assertTrue(h.ok(C, "isShown", null).getBoolean("shown"));
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
        float d = w.getResources().getDisplayMetrics().density;
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, lp.type);
        // small is the collapsed snout width of 104 dp; at density 1 that is 104 px.
        int x0 = lp.x, y0 = lp.y, small = Math.round(104 * d);
        View.OnTouchListener t = shadowOf(w).getOnTouchListener();

        // a drag: a move within dp(6) leaves it still, past it the snout follows, and the release opens nothing
        touch(t, w, MotionEvent.ACTION_DOWN, 100, 100);
        // A move of 5 dp on each axis stays under the 6 dp drag threshold, so the window does not
        // move.
        touch(t, w, MotionEvent.ACTION_MOVE, 100 + 5 * d, 100 + 5 * d);
        assertEquals(x0, lp.x);
        touch(t, w, MotionEvent.ACTION_MOVE, 100 + 50 * d, 100 + 80 * d);
        touch(t, w, MotionEvent.ACTION_UP, 100 + 50 * d, 100 + 80 * d);
        // Moving the finger right by 50 dp lowers lp.x by 50 dp, while moving it down by 80 dp
        // raises lp.y by 80 dp; the tolerance of 1 px absorbs rounding. The width stays small, so
        // the release after a drag opened nothing.
        assertEquals(x0 - Math.round(50 * d), lp.x, 1);
        assertEquals(y0 + Math.round(80 * d), lp.y, 1);
        assertEquals(small, lp.width);

        // a tap (a small wobble included) opens the panel, focusable; then touches go to the page
        touch(t, w, MotionEvent.ACTION_DOWN, 10, 10);
        // This 4 dp wobble is under the threshold, so the gesture still counts as a tap.
        touch(t, w, MotionEvent.ACTION_MOVE, 10 + 4 * d, 10);
        touch(t, w, MotionEvent.ACTION_UP, 10 + 4 * d, 10);
        assertEquals(Math.round(360 * d), lp.width);
        assertEquals(Math.round(560 * d), lp.height);
        // Clearing FLAG_NOT_FOCUSABLE lets the open panel take focus, for example for the
        // keyboard.
        assertEquals(0, lp.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // The listener returns false once the panel is open, so the touch goes on to the WebView.
        assertFalse(touch(t, w, MotionEvent.ACTION_DOWN, 10, 10));

        assertFalse(h.ok(C, "hide", null).getBoolean("shown"));
        Intent hide = AppHost.nextService();
        assertEquals(CocouOverlayService.ACTION_HIDE, hide.getAction());
        // Hide only queues an ACTION_HIDE intent, which the test delivers to the service; the
        // service then removes its window and stops itself.
        svc.withIntent(hide).startCommand(0, 2);
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        assertFalse(h.ok(C, "isShown", null).getBoolean("shown"));
    }

    @Test
    public void pushStateReachesThePageAndItsNextLoadSessionCookieAndPendingUrlTakenOnce() throws Exception {
        h = AppHost.start();
        JSONObject st = new JSONObject().put("status", "thinking").put("phase", "p1");
        // With no widget shown, the state is not delivered, but the overlay keeps it for later.
        assertFalse(h.ok(C, "pushState", st).getBoolean("delivered"));
        WebView w = shown();
        // The page has not finished loading, so nothing has been pushed yet.
        assertEquals(0, seen("\"status\":\"thinking\""));
        // the widget page's load ends (the WebView engine's part): it gets the last state
        shadowOf(w).getWebViewClient().onPageFinished(w, shadowOf(w).getLastLoadedUrl());
        assertEquals(1, seen("__cocouPush({\"status\":\"thinking\",\"phase\":\"p1\""));
        // put changes the same object, so this pushes status "done" with the phase still p1; the
        // loaded page now gets it at once.
        assertTrue(h.ok(C, "pushState", st.put("status", "done")).getBoolean("delivered"));
        assertEquals(1, seen("\"status\":\"done\""));

        // cookie parsing: every name=value pair is kept for the site, parts without a name or a value are dropped
        assertTrue(h.ok(C, "syncSession", new JSONObject().put("cookie", "sid=abc; HttpOnly; =x; theme=dark")).getBoolean("synced"));
        String jar = CookieManager.getInstance().getCookie(SITE);
        assertTrue(jar, jar.contains("sid=abc") && jar.contains("theme=dark"));
        assertFalse(jar, jar.contains("HttpOnly") || jar.contains("=x"));
        // The cookies are set only for SITE.
        assertNull(CookieManager.getInstance().getCookie("https://other.example"));
        // An empty cookie string syncs nothing.
        assertFalse(h.ok(C, "syncSession", new JSONObject().put("cookie", "")).getBoolean("synced"));

        CocouOverlayService.Ponte p = ponte(w);
        // A relative path starts MainActivity and is kept as the pending URL.
        p.apriPagina("/chat/42");
        assertEquals(MainActivity.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("/chat/42", h.ok(C, "takePendingUrl", null).getString("url"));
        // The pending URL is handed out once; the second take finds nothing.
        assertFalse(h.ok(C, "takePendingUrl", null).has("url"));
        p.apriPagina("https://elsewhere.example/x");
        // A full URL to another host is not kept as a pending URL.
        assertFalse(h.ok(C, "takePendingUrl", null).has("url"));
    }

    @Test
    public void listenNeedsTheWidgetAndTheMicAndHandsTheWordsToThePage() throws Exception {
        h = AppHost.start();
        JSONObject r = h.ok(C, "listen", null);
        assertFalse(r.getBoolean("ok"));
        // listen answers ok=false with a reason while the widget is not shown.
        assertEquals("widget spento", r.getString("motivo"));

        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        shown();
        assertTrue(h.ok(C, "listen", null).getBoolean("ok"));
        // Without the mic permission, listen still answers ok, and the widget page is asked to get
        // the permission.
        assertEquals(1, seen("__cocouNeedMic()"));
        AppHost.grant(Manifest.permission.RECORD_AUDIO);
        h.ok(C, "listen", null);
        // With the mic granted but no recognition service installed, the page gets this message.
        assertEquals(1, seen("nessun motore vocale"));

        // the phone's recognition service
        ComponentName rs = new ComponentName("com.google.android.tts", "com.google.android.tts.Recognizer");
        // A service that answers the RecognitionService interface lets SpeechRecognizer find a
        // recognizer.
        shadowOf(AppHost.app().getPackageManager()).addServiceIfNotPresent(rs);
        shadowOf(AppHost.app().getPackageManager()).addIntentFilterForService(rs, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        h.ok(C, "listen", null);
        ShadowSpeechRecognizer rec = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals("it-IT", rec.getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
        rec.triggerOnPartialResults(words("accendi"));
        rec.triggerOnResults(words("accendi la luce"));
        // Partial results reach the page with true; final results reach it with false.
        assertEquals(1, seen("__cocouVoce(\"accendi\",true)"));
        assertEquals(1, seen("__cocouVoce(\"accendi la luce\",false)"));
        h.ok(C, "listen", null);
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        // A speech timeout reaches the page as this message.
        assertEquals(1, seen("non ho sentito niente"));
    }

    @Test
    public void fermaAscoltoFromThePageThreadReleasesTheRecognizer() throws Exception {
        AppHost.grant(Manifest.permission.RECORD_AUDIO);
        WebView w = shown();
        ComponentName rs = new ComponentName("com.google.android.tts", "com.google.android.tts.Recognizer");
        shadowOf(AppHost.app().getPackageManager()).addServiceIfNotPresent(rs);
        shadowOf(AppHost.app().getPackageManager()).addIntentFilterForService(rs, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        ponte(w).ascolta();
        AppHost.idle();
        ShadowSpeechRecognizer rec = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // The stop call comes from another thread, so the bridge must hand the release over to the
        // main thread; the idle after join runs it.
        Thread page = new Thread(ponte(w)::fermaAscolto);  // the WebView calls the bridge off the main thread
        page.start();
        page.join();
        AppHost.idle();
        assertTrue(rec.isDestroyed());
    }

    private static Bundle words(String s) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(s)));
        return b;
    }

    @Test
    public void requestMicAnswersGrantedOrTheReason() throws Exception {
        AppHost.grant(Manifest.permission.RECORD_AUDIO);
        AppHost h = AppHost.start();
        assertTrue(h.ok(C, "requestMic", null).getBoolean("granted"));

        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        for (int answer : new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED }) {
            h = AppHost.start();
            String id = h.send(C, "requestMic", null);
            long end = System.currentTimeMillis() + 5000;
            while (shadowOf(h.activity).getLastRequestedPermission() == null && System.currentTimeMillis() < end) AppHost.idle();
            int code = shadowOf(h.activity).getLastRequestedPermission().requestCode;
            // The answer is fed back with the request code the app used, which the app matches
            // against its own pending request.
            h.activity.onRequestPermissionsResult(code, new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { answer });
            JSONObject a = h.await(id, 5000).getJSONObject("data");
            assertEquals(answer == PackageManager.PERMISSION_GRANTED, a.getBoolean("granted"));
            // A grant has no reason; a denial carries "permesso negato".
            assertEquals(answer == PackageManager.PERMISSION_GRANTED ? "" : "permesso negato", a.optString("motivo"));
        }
    }

    @Test
    public void widgetPageBridgeCallsTheSiteSpeaksVibratesAndOpensTheApp() throws Exception {
        WebView w = shown();
        CocouOverlayService.Ponte p = ponte(w);
        // The synced cookie is the session the bridge requests should carry.
        h.ok(C, "syncSession", new JSONObject().put("cookie", "sid=abc"));
        // the site's fixed name does not resolve here: the page gets code -1 and the error
        p.get("/api/stato", "r1");
        p.post("/api/ordine", "{\"t\":1}", "r2");
        // A full URL to another host gets no answer at all, so no r3 reply should ever arrive.
        p.get("https://elsewhere.example/api", "r3");
        long end = System.currentTimeMillis() + 30_000;
        String r1 = "__cocouRes(\"r1\",-1,\"{\\\"ok\\\":false", r2 = "__cocouRes(\"r2\",-1,";
        while (seen(r1) + seen(r2) < 2 && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(2, seen(r1) + seen(r2));
        assertEquals(0, seen("__cocouRes(\"r3\""));

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertFalse(p.vocePronta());
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // vocePronta stays false until the TextToSpeech engine reports a successful init.
        assertTrue(p.vocePronta());
        p.dici("  ciao Nikolas  ");
        AppHost.idle();
        // The text is trimmed before it is spoken.
        assertEquals("ciao Nikolas", shadowOf(tts).getLastSpokenText());
        assertFalse(shadowOf(tts).isStopped());
        p.zitto();
        AppHost.idle();
        assertTrue(shadowOf(tts).isStopped());

        Vibrator vb = (Vibrator) AppHost.app().getSystemService(Context.VIBRATOR_SERVICE);
        shadowOf(vb).setHasVibrator(true);
        p.vibra();
        // The vibration lasts 18 ms; the shadow must report a vibrator for it to happen.
        assertEquals(18, shadowOf(vb).getMilliseconds());

        p.apriApp();
        Intent app = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), app.getComponent().getClassName());
        // The activity is started from the service's context, which Android allows only with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((app.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
