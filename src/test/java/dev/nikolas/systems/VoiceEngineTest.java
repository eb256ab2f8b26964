/*
 * Tests the voice path of the plugin named by EC and the classes behind it, all against local
 * stubs: a chat server, a speech server, glasses and a scripted phone microphone. setUp points the
 * app at those stubs and registers a recognition service, so Robolectric's SpeechRecognizer can be
 * created. tearDown stops every engine before closing the stubs. Helpers drive the main looper in
 * real time and find the live shadow recognizer to feed results. ask wakes the engine's loop and
 * speaks a question, and once runs one server STT capture and returns its callbacks in order.
 */
package dev.nikolas.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import dev.nikolas.systems.stubs.ChatStub;
import dev.nikolas.systems.stubs.GlassesStub;
import dev.nikolas.systems.stubs.PhoneMic;
import dev.nikolas.systems.stubs.SpeechStub;
import dev.nikolas.systems.stubs.WakeStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Always-listen, speech listen, native answers and voice features; the wake remote, the speech bridge and the server STT. */
@RunWith(RobolectricTestRunner.class)
public class VoiceEngineTest {

    static final String EC = "EdithConsulting";
    /**
     * Voice values passed to PhoneMic.voice for the enrolled owner and for another speaker.
     */
    static final int OWNER = 200, STRANGER = 800;
    /**
     * Created fresh in setUp for each test and closed in tearDown.
     */
    ChatStub chat;
    SpeechStub speech;
    GlassesStub glasses;
    Application app;

    @Before
    public void setUp() throws Exception {
        chat = new ChatStub();
        speech = new SpeechStub();
        glasses = new GlassesStub();
        PhoneMic.install();
        app = AppHost.app();
        // Points the app's server requests at the loopback address.
        app.getSharedPreferences("skylex", 0).edit().putString("server_host", "127.0.0.1").commit();
        // Pairs the glasses stub; the glasses microphone URL is stored separately on the next
        // line.
        SpiderGlassesTrust.savePairing(app, "GL-T", "", "", glasses.url());
        SpiderGlassesTrust.prefs(app).edit().putString("glasses_mic_url", glasses.url()).commit();
        // A component with a RecognitionService intent filter makes the package manager report a
        // speech recognition service on this device.
        ComponentName rs = new ComponentName("com.example.recognizer", "com.example.recognizer.Service");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(rs);
        shadowOf(app.getPackageManager()).addIntentFilterForService(rs, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    @After
    public void tearDown() throws Exception {
        // Engines stop before the stubs close.
        EdithVoiceEngine.get(null).stopAll();
        EdithWakeRemote.INSTANCE.stop();
        EdithSpeechBridge.stop();
        PhoneMic.silence();
        chat.close();
        speech.close();
        glasses.close();
    }

    @Test
    public void alwaysListenNeedsMicAndEnrollmentThenWakesOnOwnerVoiceAndHearsTheUtterance() throws Exception {
        AppHost.debugBuild(true);
        AppHost h = AppHost.start();
        JSONObject on = new JSONObject().put("enabled", true);
        // Without RECORD_AUDIO, setAlwaysListen still answers ok but carries an error field.
        assertEquals("permission_denied", h.ok(EC, "setAlwaysListen", on).getString("error"));
        AppHost.grant(Manifest.permission.RECORD_AUDIO);
        // With lab mode off and no owner profile, the next attempt needs enrollment.
        h.ok(EC, "setGlassesInsecureLab", new JSONObject().put("enabled", false));
        assertEquals("enrollment_required", h.ok(EC, "setAlwaysListen", on).getString("error"));

        // Writes and calibrates owner clips, so the engine picks the owner backend.
        enrollOwner();
        // Listeners go in before the engine starts, so no events are lost.
        String wake = h.listen(EC, "wakeDetected"), state = h.listen(EC, "listenState"), said = h.listen(EC, "speechRecognized");
        JSONObject r = h.ok(EC, "setAlwaysListen", on);
        assertEquals("owner", r.getString("wakeBackend"));
        assertTrue(r.getBoolean("enabled"));
        assertEquals("WAKE/owner", status(h));
        // Pausing and resuming change only the mode; the backend stays owner.
        h.ok(EC, "pauseWake", null);
        assertEquals("PAUSED/owner", status(h));
        h.ok(EC, "resumeWake", null);
        assertEquals("WAKE/owner", status(h));

        PhoneMic.play(PhoneMic.voice(OWNER, "skylex"), false);
        assertEquals("skylex", h.awaitEvents(wake, 1, 8000).get(0).getString("keyword"));
        assertTrue(h.events(state).toString().contains("\"state\":\"wake\""));
        hears("che ore", "che ore sono");
        List<JSONObject> e = h.awaitEvents(said, 2, 3000);
        // Both recognized events are joined into one string, so a single assertion checks text and
        // finality in order.
        assertEquals("che ore false|che ore sono true", e.get(0).getString("text") + " " + e.get(0).getBoolean("isFinal")
                + "|" + e.get(1).getString("text") + " " + e.get(1).getBoolean("isFinal"));
        // The final utterance goes to the chat stub as one request.
        assertTrue(until(() -> chat.requests.size() == 1, 3000));

        assertFalse(h.ok(EC, "setAlwaysListen", new JSONObject().put("enabled", false)).getBoolean("enabled"));
        assertEquals("OFF/off", status(h));
        List<JSONObject> states = h.events(state);
        // The last listenState event reports off.
        assertEquals("off", states.get(states.size() - 1).getString("state"));
    }

    @Test
    public void speechListenGivesOneUtteranceOrStartsTheEngine() throws Exception {
        AppHost.debugBuild(true);
        AppHost.grant(Manifest.permission.RECORD_AUDIO);
        AppHost h = AppHost.start();
        String said = h.listen(EC, "speechRecognized");
        // A non-continuous listen gives one utterance, then stops, and sends nothing to chat.
        h.ok(EC, "startSpeechListen", new JSONObject().put("continuous", false));
        assertTrue(h.ok(EC, "isSpeechListening", null).getBoolean("listening"));
        hears("dimmi", "dimmi tutto");
        List<JSONObject> e = h.awaitEvents(said, 2, 3000);
        assertEquals("dimmi", e.get(0).getString("text"));
        assertFalse(e.get(0).getBoolean("isFinal"));
        assertEquals("dimmi tutto", e.get(1).getString("text"));
        assertTrue(e.get(1).getBoolean("isFinal"));
        assertFalse(h.ok(EC, "isSpeechListening", null).getBoolean("listening"));
        assertTrue(chat.requests.isEmpty());

        h.ok(EC, "setGlassesInsecureLab", new JSONObject().put("enabled", false));
        // Continuous listening runs the voice engine; with no profile and lab off, its wake
        // backend is the recognizer loop.
        JSONObject r = h.ok(EC, "startSpeechListen", new JSONObject().put("continuous", true));
        assertEquals("voice_engine|sr", r.getString("via") + "|" + r.getString("wakeBackend"));
        assertTrue(h.ok(EC, "isSpeechListening", null).getBoolean("listening"));
        h.ok(EC, "stopSpeechListen", null);
        assertFalse(h.ok(EC, "isSpeechListening", null).getBoolean("listening"));
    }

    @Test
    public void finalUtterancesAreAnsweredFromSuitEventsOrTheChatWithSharedHistory() throws Exception {
        AppHost.debugBuild(true);
        AppHost.grant(Manifest.permission.RECORD_AUDIO);
        AppHost h = AppHost.start();
        h.ok(EC, "setGlassesInsecureLab", new JSONObject().put("enabled", false));
        // A suit event that the first question is answered from without a chat request.
        SpiderSuitEvents.push(app, "persona", 190, 3.0, "cam2", "alert");
        String said = h.listen(EC, "speechRecognized");
        assertEquals("sr", h.ok(EC, "startSpeechListen", new JSONObject().put("continuous", true)).getString("wakeBackend"));

        ask("c'è qualcuno dietro?");
        JSONObject last = h.awaitEvents(said, 2, 3000).get(1);
        // Suit answers mark the final event with nativeSuitHandled.
        assertTrue(last.getBoolean("isFinal") && last.optBoolean("nativeSuitHandled"));
        assertTrue(until(() -> spoken().contains("Si, lato sinistra dietro. Solo direzione, niente volto."), 2000));
        // Advances the main looper's clock 13 s, so tasks it delays within that span run before
        // the next question.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));

        ask("che tempo fa");
        assertTrue(until(() -> spoken().contains("Hai chiesto: che tempo fa. Turni prima: 0."), 5000));
        ask("che tempo fa");
        ask("e domani");
        // The chat stub's reply counts earlier turns; two chat requests for three questions means
        // the repeated question made no new request.
        assertTrue(until(() -> spoken().contains("Hai chiesto: e domani. Turni prima: 1."), 5000));
        assertEquals(2, chat.requests.size());
        // Two answered requests leave four history entries.
        assertEquals(4, new JSONArray(app.getSharedPreferences("skylex", 0).getString("chat_storico", "[]")).length());
        // Event 3 is the final of the first chat question, which carries no nativeSuitHandled.
        assertFalse(h.events(said).get(3).has("nativeSuitHandled"));

        // Resetting the conversation clears the stored history without a chat request.
        ask("nuova conversazione");
        assertTrue(until(() -> spoken().contains("Memoria azzerata. Ripartiamo da zero."), 3000));
        assertFalse(app.getSharedPreferences("skylex", 0).contains("chat_storico"));
        assertEquals(2, chat.requests.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        ask("che c'è intorno?");
        assertTrue(until(() -> spoken().contains("Quadro. Contatti: dietro 1. Ultimo contatto: dietro, persona. Zero registrazione."), 2000));
    }

    @Test
    public void voiceFeaturesNeedSpeechLikeAudio() throws Exception {
        AppHost h = AppHost.start();
        JSONObject opt = new JSONObject().put("durationMs", 700);
        // Unlike setAlwaysListen, capture is refused outright without the permission.
        assertEquals("permission_denied", h.rejected(EC, "captureVoiceFeatures", opt));
        AppHost.grant(Manifest.permission.RECORD_AUDIO);
        PhoneMic.play(PhoneMic.voice(OWNER, "skylex", "ore"), true);
        JSONObject f = h.ok(EC, "captureVoiceFeatures", opt).getJSONObject("features");
        assertTrue(f.has("pitch") && f.has("mid") && f.has("high"));
        PhoneMic.silence();
        // Silence is refused as no_audio.
        assertEquals("no_audio", h.rejected(EC, "captureVoiceFeatures", opt));
    }

    @Test
    public void wakeRemoteWaitsForTheServiceThenFiresOncePerCooldown() throws Exception {
        AtomicInteger fired = new AtomicInteger();
        // Without RECORD_AUDIO, start returns false.
        assertFalse(EdithWakeRemote.INSTANCE.start(app, () -> { fired.incrementAndGet(); return kotlin.Unit.INSTANCE; }));
        AppHost.grant(Manifest.permission.RECORD_AUDIO);
        assertTrue(EdithWakeRemote.INSTANCE.start(app, () -> { fired.incrementAndGet(); return kotlin.Unit.INSTANCE; }));
        PhoneMic.play(PhoneMic.voice(OWNER, "skylex"), true);
        // With no wake service to reach, after 2.5 s the remote is not running and has not fired.
        Thread.sleep(2500);
        assertFalse(EdithWakeRemote.INSTANCE.isRunning());
        assertEquals(0, fired.get());
        // Once the WakeStub is up, the remote connects and fires.
        try (WakeStub ws = new WakeStub()) {
            assertTrue(until(() -> fired.get() == 1, 6000));
            assertTrue(EdithWakeRemote.INSTANCE.isRunning());
            int sent = ws.wakesSent.get();
            Thread.sleep(1800);
            // The stub keeps sending wakes, but the callback stays at one.
            assertTrue(ws.wakesSent.get() > sent);
            assertEquals(1, fired.get());
            EdithWakeRemote.INSTANCE.stop();
            assertFalse(EdithWakeRemote.INSTANCE.isRunning());
        }
    }

    @Test
    public void wakeRemoteStoppedAndStartedAtOnceStreamsTheMicOnce() throws Exception {
        AppHost.grant(Manifest.permission.RECORD_AUDIO);
        try (WakeStub ws = new WakeStub()) {
            assertTrue(EdithWakeRemote.INSTANCE.start(app, () -> kotlin.Unit.INSTANCE));
            // More than three frames shows the mic stream is flowing before the restart.
            assertTrue(until(() -> ws.frames.get() > 3, 3000));
            EdithWakeRemote.INSTANCE.stop();
            assertTrue(EdithWakeRemote.INSTANCE.start(app, () -> kotlin.Unit.INSTANCE));
            // Counting starts 300 ms after the restart and runs for 2 s; 2000 / 80 is 25 blocks
            // for one stream, so below 35 rules out two streams.
            Thread.sleep(300);
            int f = ws.frames.get();
            Thread.sleep(2000);
            // One stream of 80 ms blocks: about 25 in 2 s.
            int sent = ws.frames.get() - f;
            assertTrue("blocks in 2 s: " + sent, sent < 35);
        }
    }

    @Test
    public void glassesMicWakeStartedAgainWhileTheOldProbeWaitsKeepsListening() throws Exception {
        AtomicInteger down = new AtomicInteger();
        // A listening socket that no one reads from: connections are accepted, but no answer ever
        // comes.
        try (ServerSocket mute = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            // Glasses that take the connection and answer nothing: the first start's probe waits.
            SpiderGlassesTrust.prefs(app).edit().putString("glasses_mic_url", "http://127.0.0.1:" + mute.getLocalPort()).commit();
            // The second start comes while the first one's probe is still waiting on the silent
            // socket.
            assertTrue(EdithGlassesMicWake.start(app, () -> {}, down::incrementAndGet));
            EdithGlassesMicWake.stop();
            SpiderGlassesTrust.prefs(app).edit().putString("glasses_mic_url", glasses.url()).commit();
            assertTrue(EdithGlassesMicWake.start(app, () -> {}, down::incrementAndGet));
        }
        // After 2 s the wake is still running, and the down callback never fired.
        Thread.sleep(2000);
        assertTrue(EdithGlassesMicWake.isRunning());
        assertEquals(0, down.get());
    }

    @Test
    public void speechBridgeKeepsTheRecognizerLoopGoingUntilStopped() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        // Marks partials with "~" and finals with ".", so the expected list shows each kind.
        EdithSpeechBridge.setEmitter((t, isFinal) -> got.add(t + (isFinal ? "." : "~")));
        EdithSpeechBridge.start(app, "it-IT");
        assertTrue(EdithSpeechBridge.isRunning());
        ShadowSpeechRecognizer r = recognizer();
        // The partial "a" is absent from the expected output at the end; only "ciao~" is emitted.
        r.triggerOnPartialResults(results("a"));
        r.triggerOnPartialResults(results("ciao"));
        // The blank first alternative is passed over, and "ciao a tutti" is emitted as the final.
        r.triggerOnResults(results(" ", "ciao a tutti", "ciao"));
        // Waits until the recognizer has been started and both outputs have arrived.
        assertTrue(until(() -> r.getLastRecognizerIntent() != null && got.size() == 2, 2000));
        // After ERROR_NO_MATCH the loop listens again; the next final is still received.
        r.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        pump(300);
        r.triggerOnResults(results("seconda frase"));
        // ERROR_CLIENT destroys this recognizer, and a new one is listening after the pump.
        r.triggerOnError(SpeechRecognizer.ERROR_CLIENT);
        assertTrue(r.isDestroyed());
        pump(600);
        ShadowSpeechRecognizer r2 = recognizer();
        r2.triggerOnResults(results("terza"));
        EdithSpeechBridge.stop();
        assertFalse(EdithSpeechBridge.isRunning());
        assertTrue(r2.isDestroyed());
        // Results after stop are not emitted.
        r2.triggerOnResults(results("dopo lo stop"));
        assertEquals(Arrays.asList("ciao~", "ciao a tutti.", "seconda frase.", "terza."), got);
    }

    @Test
    public void serverSttChecksTheOwnerVoiceAndTranscribes() throws Exception {
        SkylexServerStt stt = new SkylexServerStt();
        // With no profile, any voice is transcribed.
        assertEquals("partial:che ore sono|final:che ore sono|done", once(stt, PhoneMic.voice(STRANGER, "che", "ore", "sono")));
        enrollOwner();
        // After enrollment, another speaker is refused, and nothing is sent to the speech stub.
        assertEquals("error:voce_non_del_capo|done", once(stt, PhoneMic.voice(STRANGER, "che", "ore", "sono")));
        assertEquals("partial:sono ok|final:sono ok|done", once(stt, PhoneMic.voice(OWNER, "sono", "ok")));
        // Empty audio ends with nessuna_voce.
        assertEquals("error:nessuna_voce|done", once(stt, new short[0]));
        // Only the two accepted captures reached the speech stub.
        assertEquals(Arrays.asList("b64:che ore sono", "b64:sono ok"), speech.heard);
    }

    @Test
    public void serverSttStartedAgainEndsTheFirstCaptureAtOnce() throws Exception {
        SkylexServerStt stt = new SkylexServerStt();
        List<String> log = new CopyOnWriteArrayList<>();
        PhoneMic.silence();
        long reads = PhoneMic.reads();
        stt.startOnce(app, "it", 8000, logTo(log, "1"));
        // Waiting for a mic read ensures the first capture is running before the second starts.
        until(() -> PhoneMic.reads() > reads, 3000);
        stt.startOnce(app, "it", 8000, logTo(log, "2"));
        PhoneMic.play(PhoneMic.voice(STRANGER, "sono", "ok"), false);
        until(() -> log.contains("2done"), 12000);
        // The first capture ends with only done; the second gets the utterance.
        assertEquals("1done|2partial:sono ok|2final:sono ok|2done", String.join("|", log));
    }

    @Test
    public void serverSttIsNotActiveOnceItsCaptureIsDone() throws Exception {
        SkylexServerStt stt = new SkylexServerStt();
        assertEquals("partial:sono ok|final:sono ok|done", once(stt, PhoneMic.voice(STRANGER, "sono", "ok")));
        // isActive is false after done.
        assertFalse(stt.isActive());
    }

    @Test
    public void backendOrderAndWakeWordRules() throws Exception {
        AppHost.debugBuild(true);
        AppHost.grant(Manifest.permission.RECORD_AUDIO);
        AppHost h = AppHost.start();
        String wake = h.listen(EC, "wakeDetected"), state = h.listen(EC, "listenState");
        JSONObject on = new JSONObject().put("enabled", true), off = new JSONObject().put("enabled", false);

        // Outside lab, no profile: the recognizer loop; its wake words.
        h.ok(EC, "setGlassesInsecureLab", off);
        // Outside lab with no profile, the recognizer loop is used, and listenState reports
        // enrollment_required.
        assertEquals("sr", h.ok(EC, "startSpeechListen", new JSONObject().put("continuous", true)).getString("wakeBackend"));
        assertTrue(h.events(state).toString().contains("enrollment_required"));
        // Finals topped by near words ("skyline", "editore"), even with "ok skylex" as a later
        // alternative, do not wake.
        for (String t : new String[] { "skyline", "editore" }) {
            recognizer().triggerOnPartialResults(results(t));
            recognizer().triggerOnResults(results(t, "ok skylex"));
            pump(500);
        }
        recognizer().triggerOnPartialResults(results("edi"));
        // A partial "edi" does not wake either; the final "ciao edi" below does.
        assertEquals(0, h.events(wake).size());
        recognizer().triggerOnResults(results("ciao edi"));
        assertEquals(1, h.awaitEvents(wake, 1, 2000).size());
        h.ok(EC, "setAlwaysListen", off);

        // Lab, no profile: OWW has no model, so the glasses microphone with the speech service.
        h.ok(EC, "setGlassesInsecureLab", on);
        glasses.hear(PhoneMic.voice(STRANGER, "ok", "che"));
        // In lab with no profile, the glasses microphone is the backend.
        assertEquals("glasses_mic", h.ok(EC, "setAlwaysListen", on).getString("wakeBackend"));
        assertTrue(until(() -> speech.heard.size() >= 2, 5000));
        // Audio of a stranger saying "ok che" reaches the speech stub but raises no wake.
        assertEquals(1, h.events(wake).size());
        // With the stub's base64 path down, a wake still arrives, and the heard log shows a
        // multipart request containing the word.
        speech.b64Down = true;
        glasses.hear(PhoneMic.voice(STRANGER, "skylex"));
        assertEquals(2, h.awaitEvents(wake, 2, 8000).size());
        assertTrue(speech.heard.stream().anyMatch(t -> t.startsWith("multipart:") && t.contains("skylex")));
        h.ok(EC, "setAlwaysListen", off);

        // A calibrated profile comes first, in lab too.
        enrollOwner();
        // With a calibrated profile, owner wins even in lab.
        assertEquals("owner", h.ok(EC, "setAlwaysListen", on).getString("wakeBackend"));
    }

    // --- helpers ---

    /** The user's enrollment: 8 clips of the owner saying the wake word, 4 of other speech, calibrated. */
    void enrollOwner() throws Exception {
        // Twelve clips: i < 8 are owner skylex_i, the rest neg_(i - 8) from SpeechStub.WORDS[i -
        // 6]; i = 8 gives neg_0 with WORDS[2]; each is written as WAV at 16000.
        File dir = EdithOwnerWake.wakeDir(app);
        dir.mkdirs();
        for (int i = 0; i < 12; i++) {
            short[] pcm = i < 8 ? PhoneMic.voice(OWNER, "skylex") : PhoneMic.voice(STRANGER, SpeechStub.WORDS[i - 6]);
            try (FileOutputStream o = new FileOutputStream(new File(dir, (i < 8 ? "skylex_" + i : "neg_" + (i - 8)) + ".wav"))) {
                o.write(SpiderGlassesMicClient.toWav(pcm, 16000));
            }
        }
        assertTrue(EdithOwnerWake.calibrateFromClips(app).getOk());
    }

    static String status(AppHost h) throws Exception {
        // Reads as mode/backend, for example "WAKE/owner".
        JSONObject s = h.ok(EC, "getVoiceEngineStatus", null);
        return s.getString("mode") + "/" + s.getString("wakeBackend");
    }

    /** Waits in real time while the main looper's clock follows it. */
    static boolean until(BooleanSupplier c, long ms) {
        // Each pass advances the main looper 20 ms and sleeps 20 ms real time; the condition is
        // checked once more after the deadline.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (c.getAsBoolean()) return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
        return c.getAsBoolean();
    }

    /** The phone's recognizer that is listening now. */
    static ShadowSpeechRecognizer recognizer() {
        // An array lets the lambda hand back the shadow; a recognizer counts only when it is not
        // destroyed and has been started.
        ShadowSpeechRecognizer[] s = new ShadowSpeechRecognizer[1];
        assertTrue("no recognizer listening", until(() -> {
            SpeechRecognizer sr = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
            s[0] = sr == null ? null : Shadow.extract(sr);
            return s[0] != null && !s[0].isDestroyed() && s[0].getLastRecognizerIntent() != null;
        }, 3000));
        return s[0];
    }

    static Bundle results(String... texts) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return b;
    }

    /** The recognizer hears an utterance: a partial, then the final result. */
    static void hears(String partial, String fin) {
        ShadowSpeechRecognizer r = recognizer();
        r.triggerOnPartialResults(results(partial));
        r.triggerOnResults(results(fin));
        // Lets the main looper process the results.
        pump(100);
    }

    static void pump(long ms) {
        // The condition is never true, so this always runs the full time.
        until(() -> false, ms);
    }

    private long lastWake;

    /** Wakes the engine's recognizer loop and says the question (the loop drops a wake within 1.5 s of the last). */
    void ask(String question) {
        // Waits for WAKE mode and more than 1600 ms since the last wake, clear of the 1.5 s drop.
        assertTrue(until(() -> EdithVoiceEngine.get(null).getMode() == EdithVoiceEngine.Mode.WAKE
                && System.currentTimeMillis() - lastWake > 1600, 8000));
        lastWake = System.currentTimeMillis();
        recognizer().triggerOnResults(results("ok skylex"));
        hears(question, question);
    }

    /** What the app's voice said so far. */
    static List<String> spoken() {
        try {
            // Reads the static tts field by reflection; null means nothing has been spoken yet.
            Field f = SpiderLifeAlertSpeaker.class.getDeclaredField("tts");
            f.setAccessible(true);
            TextToSpeech t = (TextToSpeech) f.get(null);
            if (t == null) return new ArrayList<>();
            // The system's part: the phone's TTS engine reports it is ready (Robolectric never calls onInit).
            shadowOf(t).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            return shadowOf(t).getSpokenTextList();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A capture's callbacks, each logged with the prefix p. */
    static SkylexServerStt.Callback logTo(List<String> log, String p) {
        return new SkylexServerStt.Callback() {
            @Override public void onPartial(String t) { log.add(p + "partial:" + t); }
            @Override public void onFinal(String t) { log.add(p + "final:" + t); }
            @Override public void onError(String m) { log.add(p + "error:" + m); }
            @Override public void onDone() { log.add(p + "done"); }
        };
    }

    /** One SkylexServerStt.startOnce while the phone hears the sound; its callbacks in order. */
    String once(SkylexServerStt stt, short[] sound) {
        List<String> log = new CopyOnWriteArrayList<>();
        // Silence first, and a read count, so the sound plays only after the capture is reading.
        PhoneMic.silence();
        long reads = PhoneMic.reads();
        stt.startOnce(app, "it", 8000, logTo(log, ""));
        until(() -> PhoneMic.reads() > reads, 3000);
        PhoneMic.play(sound, false);
        // Waits up to 12 s for done, then returns whatever was logged.
        until(() -> log.contains("done"), 12000);
        return String.join("|", log);
    }
}
