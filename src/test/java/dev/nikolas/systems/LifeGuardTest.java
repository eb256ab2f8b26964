/*
 * Tests the life guard service, frame probing, the camera stream and speech, through calls the
 * page makes by name. Glasses and vision servers are local stubs, HostTts stands in for the speech
 * engine and records what is said, and the HostFrames shadows supply camera images. Tests start
 * services through AppHost and drive the main looper's clock with runFor and await while analyses
 * run on their own threads. After asking a service to stop, each test destroys it itself.
 * freshSpeaker resets the speaker's static engine before each test, and quiet stops all voice
 * output after it, so spoken lines never carry over between tests.
 */
package dev.nikolas.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import dev.nikolas.systems.stubs.GlassesStub;
import dev.nikolas.systems.stubs.VisionStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Life guard, probeGlassesFrame, camera stream and speak/stopSpeak, through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { LifeGuardTest.HostTts.class, HostFrames.Reader.class, HostFrames.Image.class, HostFrames.Session.class })
public class LifeGuardTest {

    /** The phone's speech engine: ready once made (Robolectric's never says so); records what any instance says. */
    @Implements(TextToSpeech.class)
    public static class HostTts extends ShadowTextToSpeech {
        /**
         * Every text passed to speak by any engine instance, in order; quiet and startPaired clear
         * it.
         */
        static final List<String> said = new CopyOnWriteArrayList<>();
        /**
         * Number of stop calls, compared before and after stopSpeak.
         */
        static volatile int stops;

        @Implementation
        @Override
        protected void __constructor__(Context c, TextToSpeech.OnInitListener l, String engine, String pkg, boolean fallback) {
            super.__constructor__(c, l, engine, pkg, fallback);
            // onInit SUCCESS is posted to the main looper, so it runs at the next idle rather than
            // inside the constructor.
            new Handler(Looper.getMainLooper()).post(() -> l.onInit(TextToSpeech.SUCCESS));
        }

        @Implementation
        @Override
        protected int speak(CharSequence text, int mode, Bundle params, String id) {
            said.add(text.toString());
            // The text is recorded before delegating, so it is kept whatever the shadow returns.
            return super.speak(text, mode, params, id);
        }

        @Implementation
        @Override
        protected int stop() {
            stops++;
            return super.stop();
        }
    }

    // Expected notification text and spoken line for a dark frame, and also the tail of the brief.
    private static final String ALARM = "Ostacolo a 0.5 metri";
    // Id under which alarm() looks up the alarm notification.
    private static final int ALARM_ID = 7703;

    /** The speaker keeps one engine per process: a new one is made here, under this class's speech engine. */
    @Before
    public void freshSpeaker() {
        // Resets both statics so the speaker builds a new engine, shadowed by this class's
        // HostTts, instead of reusing one from an earlier test.
        ReflectionHelpers.setStaticField(SpiderLifeAlertSpeaker.class, "tts", null);
        ReflectionHelpers.setStaticField(SpiderLifeAlertSpeaker.class, "pronto", false);
    }

    @After
    public void quiet() {
        // Stops every voice output and clears the log, so nothing spoken leaks into the next test.
        EdithVoiceEngine.get(null).stopAll();
        HostTts.said.clear();
    }

    /** Paired glasses (lab mode off) at the stub on the phone's Wi-Fi, phone microphone and the system's speech recognizer. */
    private static AppHost startPaired(GlassesStub g) throws Exception {
        // Saves the pairing before start, with only a device id and the stub's URL.
        SpiderGlassesTrust.savePairing(AppHost.app(), "GL-1", "", "", g.url());
        AppHost h = AppHost.start();
        // With lab mode off, the saved pairing is what the calls rely on; clearing it later makes
        // startLifeGuard refuse.
        SpiderGlassesTrust.setInsecureLab(h.activity, false);
        AppHost.grant(Manifest.permission.RECORD_AUDIO);
        // Registers a recognition service so the system speech recognizer resolves; when it does,
        // the wake loop reports the backend sr.
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = "com.google.android.as";
        ri.serviceInfo.name = "Recognizer";
        shadowOf(h.activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), ri);
        ConnectivityManager cm = (ConnectivityManager) h.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Marks the active network as Wi-Fi, the phone's link to the glasses stub.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        HostTts.said.clear();
        return h;
    }

    /** Runs the main looper's clock in 500 ms steps for about realMs of wall time (analyses run on their own threads). */
    private static void runFor(long realMs) throws InterruptedException {
        // Each pass advances the looper clock by 500 ms but sleeps only 100 ms, so looper time
        // runs about five times faster: runFor(1500) moves it roughly 7.5 s.
        long end = System.currentTimeMillis() + realMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
    }

    private static void await(BooleanSupplier c, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Polls every 20 ms and returns quietly on timeout, leaving callers to assert afterwards.
        // The final idle runs work posted after the condition turned true.
        while (!c.getAsBoolean() && System.currentTimeMillis() < end) { AppHost.idle(); Thread.sleep(20); }
        AppHost.idle();
    }

    /** The user's voice as the system recognizer hears it. */
    private static void hear(String text) {
        Bundle b = new Bundle();
        // One recognition candidate, as the system gives for a single utterance.
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        // Delivered to the most recently created recognizer.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(b);
        AppHost.idle();
    }

    private static Notification alarm() {
        // Returns null when no notification with that id was posted, which the skip test asserts.
        return shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(ALARM_ID);
    }

    private static long count(List<String> l, String s) {
        // Counts exact matches only, so the alarm line is counted apart from anything else said.
        return l.stream().filter(s::equals).count();
    }

    @Test
    public void lifeGuardRaisesOneAlarmWithin4sSpeaksItAndTheBriefAnswersFromIt() throws Exception {
        try (GlassesStub g = new GlassesStub(); VisionStub v = new VisionStub()) {
            // Black frames from the glasses, the case this test expects to raise the alarm.
            g.brightness = 0;
            g.camId = 2;
            AppHost h = startPaired(g);
            // pollMs is 500 with useGlasses true, and the reply names the paired glasses URL.
            JSONObject r = h.ok("EdithConsulting", "startLifeGuard",
                    new JSONObject().put("visionUrl", v.url()).put("useGlasses", true).put("pollMs", 500));
            assertEquals(g.url(), r.getString("glasses_url"));
            // Runs the service the call started and keeps it for the manual destroy below.
            SpiderLifeGuardService svc = AppHost.runStarted(SpiderLifeGuardService.class);
            assertTrue(h.ok("EdithConsulting", "isLifeGuardRunning", null).getBoolean("running"));

            runFor(1500);
            // At least three analyses must arrive; otherwise the assertion below reports what the
            // vision stub received.
            await(() -> v.requests.size() >= 3, 3000);
            assertTrue("several dark frames analysed within 4 s: " + v.requests, v.requests.size() >= 3);
            assertTrue(g.requests.contains("/capture"));
            Notification n = alarm();
            assertEquals("PERICOLO VITA — SPIDER", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(ALARM, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // Several dark frames raise one spoken alarm, not one per frame.
            assertEquals("one alarm for the 4 s: " + HostTts.said, 1, count(HostTts.said, ALARM));

            // The voice question, through the wake loop and one utterance of the system recognizer.
            assertEquals("sr", h.ok("EdithConsulting", "startSpeechListen", new JSONObject().put("continuous", true)).getString("wakeBackend"));
            // The wake phrase comes first, then the question. The brief is the last thing said,
            // and it names the alarm with its age in seconds.
            hear("ok skylex");
            hear("brief tattico");
            List<String> said = new ArrayList<>(HostTts.said);
            String brief = said.get(said.size() - 1);
            // Matches text such as "Brief tattico, zero video. 3 secondi fa, dietro: Ostacolo a
            // 0.5 metri."; ALARM is quoted so its dots are literal.
            assertTrue(brief, brief.matches("Brief tattico, zero video\\. \\d+ secondi fa, dietro: " + java.util.regex.Pattern.quote(ALARM + ".")));

            // stopLifeGuard only issues a stop, so the test destroys the service itself, and only
            // then does isLifeGuardRunning report false.
            assertFalse(h.ok("EdithConsulting", "stopLifeGuard", null).getBoolean("running"));
            assertEquals(SpiderLifeGuardService.class.getName(), shadowOf(AppHost.app()).getNextStoppedService().getComponent().getClassName());
            svc.onDestroy();
            assertFalse(h.ok("EdithConsulting", "isLifeGuardRunning", null).getBoolean("running"));

            SpiderGlassesTrust.clearPairing(h.activity);
            // With the pairing cleared, the start is rejected and no life guard service intent is
            // queued.
            assertTrue(h.rejected("EdithConsulting", "startLifeGuard", new JSONObject().put("visionUrl", v.url())).startsWith("Pairing occhiali richiesto"));
            for (Intent i; (i = AppHost.nextService()) != null; ) assertFalse(i.toString(), i.getComponent().getClassName().endsWith("LifeGuardService"));
        }
    }

    @Test
    public void lifeGuardSkipsSmallFramesLowConfidenceAndNonDangerAnswers() throws Exception {
        try (GlassesStub g = new GlassesStub(); VisionStub v = new VisionStub()) {
            // 8 × 8 frames stay under 1000 bytes, so none of them reaches the vision stub.
            g.width = 8;
            g.height = 8;
            AppHost h = startPaired(g);
            h.ok("EdithConsulting", "startLifeGuard", new JSONObject().put("visionUrl", v.url()).put("pollMs", 500));
            SpiderLifeGuardService svc = AppHost.runStarted(SpiderLifeGuardService.class);
            runFor(800);
            await(() -> g.requests.size() >= 2, 3000);
            assertTrue(g.requests.size() >= 2);
            assertEquals("frames under 1000 bytes are not analysed", 0, v.requests.size());

            for (int brightness : new int[] { 60, 128 }) { // a dark share of ~0.3 (confidence 0.31), then "info_libero"
                g.width = 320;
                g.height = 240;
                g.brightness = brightness;
                // The count is taken per brightness, so each pass needs two new analyses of its
                // own.
                int before = v.requests.size();
                runFor(800);
                await(() -> v.requests.size() >= before + 2, 3000);
                assertTrue(v.requests.size() >= before + 2);
            }
            AppHost.idle();
            // Neither low-confidence darkness nor a non-danger answer posts an alarm or says
            // anything, and the brief reports no recent alarm.
            assertNull(alarm());
            assertTrue(HostTts.said.toString(), HostTts.said.isEmpty());
            assertEquals("Nessun allarme recente. Non tengo clip, solo fatti vocali.", SpiderSuitEvents.replyForVoice(h.activity, "brief tattico"));
            svc.onDestroy();
        }
    }

    @Test
    public void probeGlassesFrameAnswersTheFrameSizeOrNothingWhenUnreachable() throws Exception {
        try (GlassesStub g = new GlassesStub()) {
            AppHost h = startPaired(g);
            int size;
            // Reads one capture directly from the stub to learn the size probeGlassesFrame should
            // report.
            try (java.io.InputStream in = new URL(g.url() + "/capture").openStream()) { size = in.readAllBytes().length; }
            JSONObject r = h.ok("EdithConsulting", "probeGlassesFrame", null);
            assertEquals(size, r.getInt("bytes"));
            assertEquals(g.url(), r.getString("glasses_url"));
            // With the stub down, the probe still succeeds, but reports 0 bytes.
            g.down = true;
            assertEquals(0, h.ok("EdithConsulting", "probeGlassesFrame", null).getInt("bytes"));
        }
    }

    @Test
    public void camStreamRunsAndSummarisesUntilStopped() throws Exception {
        try (VisionStub v = new VisionStub()) {
            AppHost h = AppHost.start();
            AppHost.grant(Manifest.permission.CAMERA);
            // The phone's back camera; its HAL (HostFrames.Session) gives each still capture the lens's JPEG.
            CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
            ((ShadowCameraCharacteristics) Shadow.extract(back)).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
            // Camera 0 is the only camera, and it faces back.
            shadowOf((CameraManager) AppHost.app().getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
            Bitmap scene = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            scene.eraseColor(0xFF808080);
            // Index i walks 160 × 120 = 19200 pixels row by row, painting a dark block in the
            // top-left corner of the gray scene.
            for (int i = 0; i < 160 * 120; i++) scene.setPixel(i % 160, i / 160, 0xFF101010);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            scene.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            // Each still capture now returns these JPEG bytes through HostFrames.Session.
            HostFrames.lens = jpeg.toByteArray();

            assertTrue(h.ok("EdithConsulting", "startCamStream", new JSONObject().put("visionUrl", v.url()).put("fps", 2)).getBoolean("running"));
            SkylexCamStreamService svc = AppHost.runStarted(SkylexCamStreamService.class);
            // Waits up to 12 s for the summary to count two frames sent at fps 2.
            await(() -> SkylexCamStreamService.lastSummary().contains("\"framesSent\":2"), 12000);
            JSONObject s = h.ok("EdithConsulting", "isCamStreamRunning", null);
            assertTrue(s.getBoolean("running"));
            // The frames reach /analyze; the stub finds the dark block, the band and the background.
            JSONObject sum = s.getJSONObject("summary");
            assertTrue(sum.getInt("framesSent") >= 2);
            // No send failed, and the last HTTP reply was 200.
            assertEquals(0, sum.getInt("errors"));
            assertEquals(200, sum.getInt("lastHttpCode"));
            assertEquals(3, sum.getInt("lastDetections"));
            assertFalse(h.ok("EdithConsulting", "stopCamStream", null).getBoolean("running"));
            // The stop is recorded as a stopped service, and onDestroy is called by hand to finish
            // it.
            assertEquals(SkylexCamStreamService.class.getName(), shadowOf(AppHost.app()).getNextStoppedService().getComponent().getClassName());
            svc.onDestroy();
            assertFalse(h.ok("EdithConsulting", "isCamStreamRunning", null).getBoolean("running"));
        }
    }

    @Test
    public void camStreamWhoseCameraFailsToOpenLeavesNoCameraThreadBehind() throws Exception {
        AppHost h = AppHost.start();    // the phone lists no camera: every open fails
        // Uses port 9 on localhost with fps 10; the camera open fails before any frame is sent.
        h.ok("EdithConsulting", "startCamStream", new JSONObject().put("visionUrl", "http://127.0.0.1:9").put("fps", 10));
        SkylexCamStreamService svc = AppHost.runStarted(SkylexCamStreamService.class);
        // Waits up to 5 s for an errors count of 4 or more; the regex takes 4 to 9 or any
        // two-digit count.
        await(() -> SkylexCamStreamService.lastSummary().matches(".*\"errors\":([4-9]|\\d\\d).*"), 5000);
        svc.onDestroy();
        // Only threads named spider_life_cam and loaded by this test's class loader count, so
        // threads from other test sandboxes are ignored.
        BooleanSupplier none = () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("spider_life_cam")
                && t.getContextClassLoader() == SpiderLifeCameraHelper.class.getClassLoader());
        // The camera thread may need a moment to end after onDestroy, so this polls for up to 3 s
        // before asserting.
        await(none, 3000);
        assertTrue(none.getAsBoolean());
    }

    @Test
    public void speakSaysTheTextPausesWakeAndStopSpeakResumesIt() throws Exception {
        try (GlassesStub g = new GlassesStub()) {
            AppHost h = startPaired(g);
            h.ok("EdithConsulting", "startSpeechListen", new JSONObject().put("continuous", true));
            JSONObject r = h.ok("EdithConsulting", "speak", new JSONObject().put("text", "  Ciao Nikolas "));
            // The text is trimmed before counting, so the padded greeting gives 12 chars.
            assertEquals(12, r.getInt("chars"));
            // The estimate is 900 ms plus 62 ms per char: 900 + 12 × 62 = 1644.
            assertEquals(900 + 12 * 62, r.getInt("stima_ms"));
            await(() -> HostTts.said.contains("Ciao Nikolas"), 2000);
            assertEquals(Arrays.asList("Ciao Nikolas"), HostTts.said);
            // Wake listening is paused while speaking.
            assertEquals("PAUSED", h.ok("EdithConsulting", "getVoiceEngineStatus", null).getString("mode"));

            int stops = HostTts.stops;
            h.ok("EdithConsulting", "stopSpeak", null);
            assertEquals(stops + 1, HostTts.stops);
            JSONObject st = h.ok("EdithConsulting", "getVoiceEngineStatus", null);
            // stopSpeak stops the engine once and puts wake listening back on the sr backend.
            assertEquals("WAKE", st.getString("mode"));
            assertEquals("sr", st.getString("wakeBackend"));

            // Text of whitespace only is rejected as empty_text.
            assertEquals("empty_text", h.rejected("EdithConsulting", "speak", new JSONObject().put("text", "   ")));
            JSONObject longText = h.ok("EdithConsulting", "speak", new JSONObject().put("text", "a".repeat(1000)));
            // 1000 chars are cut to 900, and the estimate is capped: 900 + 900 × 62 = 56700 comes
            // back as 20000.
            assertEquals(900, longText.getInt("chars"));
            assertEquals(20000, longText.getInt("stima_ms"));
        }
    }
}
