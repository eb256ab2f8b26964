/*
 * Drives the reception service against an ExchangeStub websocket peer and reads its state through
 * the plugin's isReceptionRunning call. The app launch starts the service, and the test hands each
 * later started intent, from a bridge call or a notification button, to onStartCommand itself. The
 * shadowed microphone returns 20 ms reads filled with 7, and the data written to audio tracks is
 * collected in played, so audio can be checked both ways. States such as collegamento, pronto,
 * squilla, in-linea and spento are polled with 10 s limits. After each test the service is
 * destroyed if it is still running, and the stub is closed.
 */
package dev.nikolas.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import dev.nikolas.systems.stubs.ExchangeStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Reception (and its start with the app): bridge calls, notification actions, a websocket exchange stub. */
@RunWith(RobolectricTestRunner.class)
public class ReceptionTest {

    private ExchangeStub ex;
    private AppHost h;
    private SkylexReceptionService svc;
    /**
     * Grows with each delivery, so every onStartCommand gets a new start id.
     */
    private int startId = 1;
    /**
     * Read and written only under its own lock, since the audio listener may run on another
     * thread.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        ex = new ExchangeStub();
        // The phone's microphone: 20 ms of samples per read, every byte 7.
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
                // Sleeping 20 ms paces reads at real-time speed; an interrupt returns 0 bytes.
                try { Thread.sleep(20); } catch (InterruptedException e) { return 0; }
                Arrays.fill(b, off, off + n, (byte) 7);
                return n;
            }
        });
        ShadowAudioTrack.addAudioDataListener((t, data, format) -> { synchronized (played) { played.write(data, 0, data.length); } });
        h = AppHost.start();
        // The launch started the service with the app's own address; the system runs it.
        svc = AppHost.runStarted(SkylexReceptionService.class);
    }

    @After
    public void tearDown() throws Exception {
        // Only if still running, because some tests have already destroyed it.
        if (SkylexReceptionService.isRunning()) svc.onDestroy();
        ex.close();
    }

    /** The system hands the next started intent (a start or a notification action) to the running service. */
    private void deliver() {
        Intent i = AppHost.nextService();
        // Fails when no service intent is queued, for example when a button sent nothing.
        assertNotNull(i);
        svc.onStartCommand(i, 0, ++startId);
        AppHost.idle();
    }

    private JSONObject status() throws Exception {
        return h.ok("EdithConsulting", "isReceptionRunning", null);
    }

    private JSONObject awaitStato(String stato) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        JSONObject s;
        while (!stato.equals((s = status()).getJSONObject("stato").optString("stato")) && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(s.toString(), stato, s.getJSONObject("stato").optString("stato"));
        return s.getJSONObject("stato");
    }

    private static void await(String what, BooleanSupplier ok) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!ok.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(what, ok.getAsBoolean());
    }

    private static Notification notification() {
        return shadowOf(AppHost.app().getSystemService(NotificationManager.class)).getNotification(8770);
    }

    /** The user presses a button of the reception notification. */
    private void press(String title) throws Exception {
        for (Notification.Action a : notification().actions) {
            // Matches the button by its title text, fires its PendingIntent, then delivers the
            // queued intent to the service.
            if (title.contentEquals(a.title)) { a.actionIntent.send(); deliver(); return; }
        }
        throw new AssertionError("no " + title + " button");
    }

    private int playedBytes() {
        synchronized (played) { return played.size(); }
    }

    private void connect() throws Exception {
        h.ok("EdithConsulting", "startReception", new JSONObject().put("url", ex.url()));
        deliver();
        assertTrue(awaitStato("pronto").getBoolean("collegato"));
    }

    @Test
    public void launchKeepsRetryingItsAddressThenStartReceptionConnectsAndStopEnds() throws Exception {
        JSONObject s = status();
        assertTrue(s.getBoolean("running"));
        assertEquals("wss://reception.example/ws/casa", s.getJSONObject("stato").getString("indirizzo"));
        // Without a reachable address, the launch address is retried and logged at least twice,
        // while the state stays collegamento.
        await("the launch address is retried", () -> ShadowLog.getLogsForTag("SkylexReception").stream()
                .filter(l -> l.msg.startsWith("canale non disponibile")).count() >= 2);
        assertEquals("collegamento", status().getJSONObject("stato").getString("stato"));
        // startReception answers running at once; the new address takes effect only once its
        // intent is delivered.
        JSONObject started = h.ok("EdithConsulting", "startReception", new JSONObject().put("url", ex.url()));
        assertTrue(started.getBoolean("running"));
        deliver();
        JSONObject st = awaitStato("pronto");
        assertTrue(st.getBoolean("collegato"));
        assertEquals(ex.url(), st.getString("indirizzo"));
        assertTrue(status().getBoolean("running"));

        // Stopping answers running false and queues a service stop; the test then calls onDestroy
        // as the system would.
        assertFalse(h.ok("EdithConsulting", "stopReception", null).getBoolean("running"));
        assertNotNull(shadowOf(AppHost.app()).getNextStoppedService());
        svc.onDestroy();
        Thread.sleep(300);
        s = status();
        assertFalse(s.getBoolean("running"));
        assertEquals("spento", s.getJSONObject("stato").getString("stato"));
        assertFalse(s.getJSONObject("stato").getBoolean("collegato"));
    }

    @Test
    public void ringAnswerStreamBothWaysThenHangUpRefuseAndClose() throws Exception {
        connect();
        // A ring shows squilla with the caller, a call-category notification and the buttons
        // Rispondi and Rifiuta, in that order.
        ex.ring("u1", "+39 333");
        JSONObject st = awaitStato("squilla");
        assertEquals("+39 333", st.getString("da"));
        Notification n = notification();
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertEquals("Rispondi", n.actions[0].title.toString());
        assertEquals("Rifiuta", n.actions[1].title.toString());

        press("Rispondi");
        // Answering sends prendi with the ringing uuid.
        await("prendi sent", () -> ex.texts.contains("{\"t\":\"prendi\",\"uuid\":\"u1\"}"));
        assertTrue(awaitStato("in-linea").getBoolean("inChiamata"));
        // At least three 320-byte blocks of microphone data must reach the exchange during the
        // call.
        await("microphone frames reach the exchange", () -> ex.voiceBytesInCall.get() >= 3 * 320);
        byte[] voice = new byte[640];
        Arrays.fill(voice, (byte) 42);
        ex.say(voice);
        // All 640 bytes from the exchange are played; the last byte shows the data arrives
        // unchanged.
        await("exchange audio played", () -> playedBytes() == 640);
        synchronized (played) { assertEquals(42, played.toByteArray()[639]); }
        ex.hangUp();
        assertFalse(awaitStato("pronto").getBoolean("inChiamata"));

        ex.ring("u2", "+39 444");
        awaitStato("squilla");
        press("Rifiuta");
        await("lascia after Rifiuta", () -> ex.texts.contains("{\"t\":\"lascia\"}"));
        awaitStato("pronto");

        // Cleared so the lascia checked after Chiudi is not the one sent after Rifiuta.
        ex.texts.clear();
        ex.ring("u3", "+39 555");
        awaitStato("squilla");
        press("Rispondi");
        awaitStato("in-linea");
        press("Chiudi");
        await("lascia after Chiudi", () -> ex.texts.contains("{\"t\":\"lascia\"}"));
        // After Chiudi the call's uuid is cleared.
        assertEquals("", awaitStato("pronto").getString("uuid"));
    }

    @Test
    public void anAnsweredCallRunsTheServiceWithTheMicrophoneType() throws Exception {
        connect();
        ex.ring("u1", "+39 333");
        awaitStato("squilla");
        press("Rispondi");
        awaitStato("in-linea");
        // Only the microphone bit of the foreground type mask is checked.
        assertTrue((svc.getForegroundServiceType() & ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE) != 0);
    }

    @Test
    public void aCallHungUpBeforeTheExchangeConfirmsItStaysClosed() throws Exception {
        connect();
        // The exchange confirms the answer 300 ms late, so Chiudi is pressed before the
        // confirmation arrives.
        ex.confirmMs = 300;
        ex.ring("u1", "+39 333");
        awaitStato("squilla");
        press("Rispondi");
        press("Chiudi");
        await("lascia after Chiudi", () -> ex.texts.contains("{\"t\":\"lascia\"}"));
        Thread.sleep(700);
        // Once the late confirmation has passed, the state is still pronto: the closed call is not
        // reopened.
        assertEquals("pronto", status().getJSONObject("stato").getString("stato"));
    }

    @Test
    public void ringWithoutUuidSecondRingInCallAndAudioOutsideACallAreIgnored() throws Exception {
        connect();
        byte[] voice = new byte[320];
        // A ring without uuid is ignored: the state stays pronto and the notification keeps the
        // service category.
        ex.ring(null, "+39 000");
        ex.say(voice);
        Thread.sleep(400);
        JSONObject st = status().getJSONObject("stato");
        assertEquals("pronto", st.getString("stato"));
        assertEquals(Notification.CATEGORY_SERVICE, notification().category);

        ex.ring("u1", "+39 333");
        awaitStato("squilla");
        ex.say(voice);
        Thread.sleep(300);
        // While ringing, exchange audio is not played and no microphone data is sent.
        assertEquals(0, playedBytes());
        assertEquals(0, ex.voiceBytes.get());
        press("Rispondi");
        awaitStato("in-linea");
        // A second ring during a call changes neither the uuid nor the caller, and audio still
        // plays.
        ex.ring("u2", "+39 444");
        ex.say(voice);
        await("in-call audio played", () -> playedBytes() == 320);
        st = status().getJSONObject("stato");
        assertEquals("in-linea", st.getString("stato"));
        assertEquals("u1", st.getString("uuid"));
        assertEquals("+39 333", st.getString("da"));

        ex.hangUp();
        awaitStato("pronto");
        // Lets the last microphone data settle before the count is taken, so any growth afterwards
        // would mean audio was sent outside the call.
        Thread.sleep(100);
        long sent = ex.voiceBytes.get();
        ex.say(voice);
        Thread.sleep(300);
        // Still 320: audio arriving after hang-up is not played.
        assertEquals(320, playedBytes());
        assertEquals(sent, ex.voiceBytes.get());
    }

    @Test
    public void exchangeGoneReconnectsWithGrowingWaitsBoundedAt15sUntilStopped() throws Exception {
        connect();
        ex.goAway();
        await("the channel drops", () -> {
            try { return !status().getJSONObject("stato").getBoolean("collegato"); } catch (Exception e) { return false; }
        });
        // Allows about 36 s, the sum of the expected waits plus margin, for six connection
        // attempts.
        long end = System.currentTimeMillis() + 36_000;
        while (ex.attempts.size() < 6 && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals(6, ex.attempts.size());
        long[] min = { 1000, 2000, 4000, 8000, 15000 };
        // Gaps between attempts i and i+1 for i from 1 to 4 are checked against 2, 4, 8 and 15 s,
        // within -100 to +900 ms: the wait doubles but is capped at 15 s instead of 16. The first
        // gap, 1 s, is not checked.
        for (int i = 1; i < 5; i++) {
            long gap = ex.attempts.get(i + 1) - ex.attempts.get(i);
            assertTrue("gap " + i + ": " + gap, gap >= min[i] - 100 && gap < min[i] + 900);
        }
        JSONObject s = status();
        // Between attempts the service keeps running in collegamento until it is stopped.
        assertTrue(s.getBoolean("running"));
        assertEquals("collegamento", s.getJSONObject("stato").getString("stato"));

        h.ok("EdithConsulting", "stopReception", null);
        svc.onDestroy();
        Thread.sleep(200);
        assertEquals("spento", status().getJSONObject("stato").getString("stato"));
    }
}
