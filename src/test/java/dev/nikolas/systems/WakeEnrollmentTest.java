/*
 * Checks wake-word enrollment end to end through the AppHost bridge: it records clips from a
 * glasses mic stub, or from Robolectric's AudioRecord shadow when the glasses mic can't be
 * reached, then calibrates a threshold and turns the owner wake on and off. Test audio is built
 * here, not recorded: seeded 0.8 s word-like clips and four kinds of other sounds, so each run
 * gives the same samples. The static field heard is what every shadowed phone recorder plays, so a
 * test sets it before each capture. Each test first calls startOutsideLab; most then write clips
 * to disk with clip() and calibrate through finishWakeEnrollment.
 */
package dev.nikolas.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.media.AudioRecord;

import dev.nikolas.systems.stubs.GlassesStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

/** Wake enrollment through the bridge: glasses mic stub or the host's microphone, calibration rules. */
@RunWith(RobolectricTestRunner.class)
public class WakeEnrollmentTest {

    /** What the phone microphone hears, looped. */
    private static volatile short[] heard = new short[0];

    /** The host's microphone: each recorder hears it from its start at the real rate of 16 kHz. */
    private final Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> mics = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Each AudioRecord gets one source, made on its first read and kept in the weak map, so a
     * recorder keeps its own start time and read position for as long as it lives. The second test
     * calls this again to put the phone microphone back.
     */
    @Before
    public void phoneMic() {
        AppHost.grant(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSourceProvider(rec -> mics.computeIfAbsent(rec, r -> new ShadowAudioRecord.AudioRecordSource() {
            final long t0 = System.nanoTime();
            long given = 0;
            @Override public int readInShortArray(short[] b, int off, int len, boolean blocking) {
                long avail;
                // One sample at 16 kHz lasts 62,500 ns, so avail is the number of samples the
                // clock has made but the reader hasn't taken yet. For example, 100 ms after start
                // with nothing taken, avail is 1600. Reads wait for at least 320 samples (20 ms).
                while ((avail = (System.nanoTime() - t0) / 62_500 - given) < 320) {
                    // If the thread is interrupted, the read returns 0 samples instead of waiting
                    // on.
                    try { Thread.sleep(5); } catch (InterruptedException e) { return 0; }
                }
                int n = (int) Math.min(len, avail);
                short[] s = heard;
                // heard is copied into s once, so a test that swaps it during a read can't mix two
                // clips in one buffer. The position is given+i modulo the length, so a
                // 12800-sample clip plays again every 0.8 s. An empty array gives silence.
                for (int i = 0; i < n; i++) b[off + i] = s.length == 0 ? 0 : s[(int) ((given + i) % s.length)];
                given += n;
                return n;
            }
        }));
    }

    /** "skylex": hiss, a voiced burst, a lower voiced burst, hiss; pitch, loudness and timing vary with the seed. */
    static short[] word(int seed) {
        // All randomness comes from this one seeded Random, so the same seed always gives the same
        // samples. The first test uses this to compare word(0)[5000] with a recorded byte.
        Random r = new Random(seed);
        // f0 falls between 120 and 139 Hz and gain between 0.8 and 1.2. shift moves the whole word
        // later by up to 799 samples, about 50 ms.
        double f0 = 120 + r.nextInt(20), gain = 0.8 + 0.4 * r.nextDouble();
        int shift = r.nextInt(800);
        // 12800 samples is 0.8 s at 16 kHz, the same length that capture asks for with durationMs
        // 800.
        short[] s = new short[12800];
        for (int i = 0; i < s.length; i++) {
            int t = i - shift;
            double v = 0.002 * r.nextGaussian();
            // Each segment is shaped by a half sine that rises from 0 to 1 and falls back to 0
            // across it. The gaps between segments, such as 3400 to 3800, keep only the faint
            // background noise.
            if (t > 1600 && t < 3400) v += 0.12 * r.nextGaussian() * Math.sin(Math.PI * (t - 1600) / 1800);
            else if (t >= 3800 && t < 7600) v += voiced(t, f0, 700, 1200) * Math.sin(Math.PI * (t - 3800) / 3800);
            else if (t >= 8000 && t < 10400) v += voiced(t, f0 * 0.9, 450, 1900) * Math.sin(Math.PI * (t - 8000) / 2400);
            else if (t >= 10600 && t < 12200) v += 0.1 * r.nextGaussian() * Math.sin(Math.PI * (t - 10600) / 1600);
            s[i] = (short) (v * gain * 32767);
        }
        return s;
    }

    private static double voiced(int t, double f0, double fA, double fB) {
        double v = 0;
        // Sums the harmonics of f0 that lie under 4000 Hz. With f0 = 120 that gives 33 of them,
        // since 33·120 = 3960.
        for (int h = 1; h * f0 < 4000; h++) {
            double f = h * f0;
            // The weight has two bell-shaped peaks: height 1 and width 150 Hz at fA, height 0.6
            // and width 200 Hz at fB. For example, with f0 = 130 the 5th harmonic is at 650 Hz;
            // against fA = 700 the first term is 1/(1+(50/150)²) = 0.9.
            double w = 1 / (1 + Math.pow((f - fA) / 150, 2)) + 0.6 / (1 + Math.pow((f - fB) / 200, 2));
            v += 0.08 * w * Math.sin(2 * Math.PI * f * t / 16000);
        }
        return v;
    }

    /** Other sounds: 0 near silence, 1 a steady hum, 2 whistle beeps, 3 knocks. */
    static short[] other(int kind, int seed) {
        Random r = new Random(seed);
        short[] s = new short[12800];
        for (int i = 0; i < s.length; i++) {
            double v;
            switch (kind) {
                case 0: v = 0.0005 * r.nextGaussian(); break;
                case 1: v = 0.2 * Math.sin(2 * Math.PI * 100 * i / 16000) + 0.1 * Math.sin(2 * Math.PI * 300 * i / 16000); break;
                // i/1600 flips every 0.1 s between a tone of 2800+40·seed Hz and near silence.
                // Seed 9 gives 3160 Hz.
                case 2: v = (i / 1600) % 2 == 0 ? 0.3 * Math.sin(2 * Math.PI * (2800 + 40 * seed) * i / 16000) : 0.001 * r.nextGaussian(); break;
                // Every kind from 3 up takes this branch: a knock every 3200 samples (0.2 s), a
                // noise burst that fades linearly to zero over its first 400 samples.
                default: v = i % 3200 < 400 ? 0.4 * r.nextGaussian() * (1 - (i % 3200) / 400.0) : 0.001 * r.nextGaussian();
            }
            // The Gaussian terms can go past ±1, so the value is clamped before the cast to short.
            s[i] = (short) Math.max(-32767, Math.min(32767, v * 32767));
        }
        return s;
    }

    /** A clip on disk as captureWakeClip writes it. */
    static void clip(String name, short[] pcm) throws Exception {
        // Uses the same folder and file name that captureWakeClip returns; the first test checks
        // wakeword/skylex_0.wav.
        File dir = new File(AppHost.app().getFilesDir(), "wakeword");
        dir.mkdirs();
        Files.write(new File(dir, name + ".wav").toPath(), SpiderGlassesMicClient.toWav(pcm, 16000));
    }

    static JSONObject o(Object... kv) throws Exception {
        JSONObject j = new JSONObject();
        // Keys sit at even positions and values at odd ones; an odd-length list throws on its last
        // key.
        for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
        return j;
    }

    static JSONObject profile() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(EdithOwnerWake.profileFile(AppHost.app()).toPath()), "UTF-8"));
    }

    private static final String P = "EdithConsulting";

    static JSONObject capture(AppHost h, String kind, int index) throws Exception {
        // 800 ms at 16 kHz is 12800 samples, exactly one word() or other() clip.
        return h.ok(P, "captureWakeClip", o("kind", kind, "index", index, "durationMs", 800));
    }

    /** Lab mode off, as a debug build's page does it (MainActivity turns it on at every start). */
    static AppHost startOutsideLab() throws Exception {
        // Debug mode is set before start so the host starts as a debug build; lab mode is then
        // turned off over the bridge.
        AppHost.debugBuild(true);
        AppHost h = AppHost.start();
        h.ok(P, "setGlassesInsecureLab", o("enabled", false));
        return h;
    }

    @Test
    public void clipsFromGlassesOrPhoneMicCalibrateAndThenTheOwnerWakeStarts() throws Exception {
        AppHost h = startOutsideLab();
        JSONObject st = h.ok(P, "getWakeEnrollmentStatus", null);
        assertEquals(0, st.getInt("clipsOnDisk") + st.getInt("negOnDisk"));
        assertFalse(st.getBoolean("calibrated") || st.getBoolean("seeded"));
        assertEquals("enrollment_required", h.ok(P, "setAlwaysListen", o("enabled", true)).optString("error"));

        File first;
        try (GlassesStub g = new GlassesStub()) {
            // Both URLs point at the stub, so capture reads the glasses mic and reports the source
            // "sense_beam".
            SpiderGlassesTrust.prefs(h.activity).edit().putString("glasses_url", g.url()).putString("glasses_mic_url", g.url()).commit();
            g.hear(word(0));
            JSONObject r = capture(h, "skylex", 0);
            assertEquals("sense_beam", r.getString("source"));
            first = new File(r.getString("path"));
            assertEquals(new File(h.activity.getFilesDir(), "wakeword/skylex_0.wav"), first);
            byte[] b = Files.readAllBytes(first.toPath());
            String head = new String(b, 0, 40, "ISO-8859-1");
            // Checks the 44-byte WAV header: "RIFF" at 0, "WAVEfmt " at 8, "data" at 36, with
            // samples starting at byte 44.
            assertTrue(head.startsWith("RIFF") && head.startsWith("WAVEfmt ", 8) && head.startsWith("data", 36));
            // Sample 5000 sits at byte 44 + 2·5000 as little-endian 16-bit. The low byte is masked
            // to unsigned, and the shift of the high byte keeps its sign.
            assertEquals(word(0)[5000], (short) ((b[44 + 10000] & 0xff) | (b[45 + 10000] << 8)));
        }
        int closed;
        // Binding to port 0 gets a free port, and the socket is closed at once, so nothing listens
        // there. The glasses mic then fails, and capture falls back to the phone.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) { closed = s.getLocalPort(); }
        SpiderGlassesTrust.prefs(h.activity).edit().putString("glasses_mic_url", "http://127.0.0.1:" + closed).commit();
        for (int i = 0; i < 4; i++) {
            // Negatives 0 to 3 are silence, hum, beeps and knocks, each with a seed equal to its
            // kind.
            heard = other(i, i);
            assertEquals("phone_mic", capture(h, "neg", i).getString("source"));
        }
        for (int i = 1; i < 8; i++) {
            // Before the eighth positive is captured, only skylex_0 to skylex_6 exist, so
            // finishing reports 7 clips.
            if (i == 7) {
                JSONObject miss = h.ok(P, "finishWakeEnrollment", null);
                assertEquals("missing_clips", miss.getString("error"));
                assertEquals(7, miss.getInt("count"));
            }
            heard = word(i);
            assertEquals("phone_mic", capture(h, "skylex", i).getString("source"));
        }
        JSONObject fin = h.ok(P, "finishWakeEnrollment", null);
        assertTrue(fin.toString(), fin.getBoolean("calibrated"));
        double thr = fin.getDouble("threshold");
        assertTrue(fin.toString(), fin.getDouble("maxNeg") < thr && thr < fin.getDouble("minPos"));
        // The first clip came from the glasses stub, yet it still scores at or above a threshold
        // that was mostly calibrated on phone-mic clips.
        assertTrue(EdithOwnerWake.scoreFile(h.activity, first) >= thr);

        st = h.ok(P, "getWakeEnrollmentStatus", null);
        assertEquals(8, st.getInt("clipsOnDisk"));
        assertEquals(4, st.getInt("negOnDisk"));
        assertTrue(st.getBoolean("calibrated"));
        assertEquals(thr, st.getDouble("threshold"), 1e-6);

        JSONObject on = h.ok(P, "setAlwaysListen", o("enabled", true));
        assertTrue(on.toString(), on.getBoolean("enabled"));
        assertEquals("owner", on.getString("wakeBackend"));
        assertTrue(EdithOwnerWake.isRunning());
        h.ok(P, "setAlwaysListen", o("enabled", false));
        assertFalse(EdithOwnerWake.isRunning());
    }

    @Test
    public void ownerWakeWhoseMicrophoneFailsNoLongerReportsRunning() throws Exception {
        AppHost h = startOutsideLab();
        for (int i = 0; i < 8; i++) clip("skylex_" + i, word(i));
        for (int i = 0; i < 4; i++) clip("neg_" + i, other(i, i));
        assertTrue(h.ok(P, "finishWakeEnrollment", null).getBoolean("calibrated"));
        // Another app holds the microphone: reading it fails.
        ShadowAudioRecord.setSourceProvider(rec -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] b, int off, int len, boolean blocking) {
                throw new IllegalStateException("microphone busy");
            }
        });
        try {
            assertEquals("owner", h.ok(P, "setAlwaysListen", o("enabled", true)).getString("wakeBackend"));
            // Polls every 20 ms, for up to 3 s, until the owner wake stops reporting that it runs.
            long end = System.currentTimeMillis() + 3000;
            while (EdithOwnerWake.isRunning() && System.currentTimeMillis() < end) Thread.sleep(20);
            assertFalse(EdithOwnerWake.isRunning());
        } finally {
            h.ok(P, "setAlwaysListen", o("enabled", false));
            // Puts the looping phone-mic source back for the tests that follow.
            phoneMic();
        }
    }

    @Test
    public void resetDropsNegativesOrEverythingAndNothingIsSeededAgain() throws Exception {
        AppHost h = startOutsideLab();
        for (int i = 0; i < 8; i++) clip("skylex_" + i, word(i));
        for (int i = 0; i < 4; i++) clip("neg_" + i, other(i, i));
        assertTrue(h.ok(P, "finishWakeEnrollment", null).getBoolean("calibrated"));

        JSONObject neg = h.ok(P, "resetWakeEnrollment", o("what", "neg"));
        assertEquals(4, neg.getInt("deleted"));
        assertEquals(8, neg.getInt("clipsOnDisk"));
        assertEquals(0, neg.getInt("negOnDisk"));
        // Dropping the negatives also removes the stored threshold.
        assertFalse(h.activity.getSharedPreferences("skylex_wake", 0).contains("threshold"));
        assertEquals("missing_clips", h.ok(P, "finishWakeEnrollment", null).getString("error"));

        JSONObject all = h.ok(P, "resetWakeEnrollment", o("what", "all"));
        // The negatives were already gone, so the 8 deleted here are the positives.
        assertEquals(8, all.getInt("deleted"));
        assertEquals(0, all.getInt("clipsOnDisk"));
        assertFalse(all.getBoolean("calibrated"));
        assertFalse(EdithOwnerWake.profileFile(h.activity).exists());

        // A fresh host checks that starting up doesn't seed a new enrollment.
        h = startOutsideLab();
        JSONObject st = h.ok(P, "getWakeEnrollmentStatus", null);
        assertFalse(st.getBoolean("calibrated") || st.getBoolean("seeded"));
        assertEquals("enrollment_required", h.ok(P, "setAlwaysListen", o("enabled", true)).optString("error"));
    }

    /** Calibrates 8 positives and 4 negatives written on disk through the bridge; the previous clips go first. */
    static JSONObject calibrate(AppHost h, short[][] pos, short[][] neg) throws Exception {
        h.ok(P, "resetWakeEnrollment", o("what", "all"));
        for (int i = 0; i < pos.length; i++) clip("skylex_" + i, pos[i]);
        for (int i = 0; i < neg.length; i++) clip("neg_" + i, neg[i]);
        return h.ok(P, "finishWakeEnrollment", null);
    }

    static float thr(double v, double lo, double hi, double minPos) {
        // Clamps v into lo..hi, then keeps it at least 0.02 under minPos; the result is narrowed
        // to float. For example, minPos 0.95 and maxNeg 0.70 give a midpoint of 0.825, which stays
        // inside 0.80..0.98 and under 0.93, so it is 0.825.
        return (float) Math.min(Math.max(lo, Math.min(hi, v)), minPos - 0.02f);
    }

    @Test
    public void calibrationDropsOutliersZeroesQuietOrSteadyNegativesAndBoundsTheThreshold() throws Exception {
        AppHost h = startOutsideLab();
        short[][] words = new short[8][], others = { other(0, 0), other(1, 1), other(2, 2), other(3, 3) };
        for (int i = 0; i < 8; i++) words[i] = word(i);

        // One positive of another sound is dropped as an outlier; near silence and a steady hum score 0.
        short[][] pos = words.clone();
        // clone copies only the outer array, so replacing an element leaves words unchanged.
        pos[7] = other(2, 9);
        JSONObject r = calibrate(h, pos, others);
        assertTrue(r.toString(), r.getBoolean("calibrated"));
        JSONObject p = profile();
        assertEquals(7, p.getJSONArray("posScores").length());
        JSONArray ns = p.getJSONArray("negScores");
        // Negatives 0 and 1 (near silence and a steady hum) score exactly 0; the beeps and knocks
        // score above 0.
        assertTrue(ns.toString(), ns.getDouble(0) == 0 && ns.getDouble(1) == 0 && ns.getDouble(2) > 0 && ns.getDouble(3) > 0);
        double minPos = r.getDouble("minPos"), maxNeg = r.getDouble("maxNeg");
        assertTrue(minPos > maxNeg + 0.06);
        assertEquals(thr((minPos + maxNeg) / 2, 0.80, 0.98, minPos), r.getDouble("threshold"), 1e-6);

        // Three such positives: only two are dropped, and the clips do not agree.
        pos[5] = other(2, 5);
        // pos[7] still holds the beep from before, so three positives are beeps now.
        pos[6] = other(2, 6);
        r = calibrate(h, pos, others);
        assertEquals("low_pos", r.getString("error"));
        assertFalse(r.getBoolean("calibrated") || EdithOwnerWake.hasCalibratedProfile(h.activity));

        // Only quiet or steady negatives: maxNeg 0, threshold 0.03 under minPos within 0.80..0.95.
        r = calibrate(h, words, new short[][] { other(0, 4), other(1, 5), other(0, 6), other(1, 7) });
        minPos = r.getDouble("minPos");
        assertEquals(0, r.getDouble("maxNeg"), 0);
        assertEquals(thr(minPos - 0.03, 0.80, 0.95, minPos), r.getDouble("threshold"), 1e-6);

        // Negatives that are the word itself: the two highest go, the rest is unreliable -> from minPos, 0.86..0.97.
        r = calibrate(h, words, new short[][] { word(20), word(21), word(22), other(3, 3) });
        minPos = r.getDouble("minPos");
        assertTrue(r.getBoolean("negRejected"));
        assertEquals(2, profile().getInt("droppedNeg"));
        assertEquals(thr(minPos - 0.03, 0.86, 0.97, minPos), r.getDouble("threshold"), 1e-6);

        // A positive under 0.5 s counts on disk but not for calibration.
        pos = words.clone();
        // 4000 samples is 0.25 s, so this clip is too short to count for calibration.
        pos[3] = java.util.Arrays.copyOf(words[3], 4000);
        r = calibrate(h, pos, others);
        assertEquals("missing_clips", r.getString("error"));
        assertEquals(8, r.getInt("clipsOnDisk"));
    }
}
