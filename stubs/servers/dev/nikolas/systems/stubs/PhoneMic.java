/*
 * Stand-in for the sound around the phone: Robolectric's AudioRecord source (ShadowAudioRecord.setSourceProvider).
 * Each recorder hears, at its own sample rate and paced in real time like a microphone, the sound the test plays
 * (once or looped; silence otherwise). voice() makes a speaker's words for SpeechStub's vocabulary: one voiced burst
 * per word at the speaker's pitch (fundamental plus two weaker harmonics), as long as SpeechStub reads that word.
 */
package dev.nikolas.systems.stubs;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;

public final class PhoneMic {

    private static volatile short[] sound = new short[0];
    private static volatile long startNs;
    private static volatile boolean looped;
    private static final java.util.concurrent.atomic.AtomicLong reads = new java.util.concurrent.atomic.AtomicLong();

    private PhoneMic() {}

    public static void install() {
        silence();
        ShadowAudioRecord.setSourceProvider(rec -> new Source(rec.getSampleRate()));
    }

    /** The phone hears this 16 kHz sound from now on, once or looped. */
    public static void play(short[] pcm16k, boolean loop) {
        looped = loop;
        startNs = System.nanoTime();
        sound = pcm16k;
    }

    /** Reads made by all recorders so far (a recorder that reads is listening). */
    public static long reads() {
        return reads.get();
    }

    public static void silence() {
        sound = new short[0];
    }

    /** Words of SpeechStub.WORDS spoken at pitchHz: 150 ms quiet, each word a burst with 150 ms gaps, 250 ms quiet. */
    public static short[] voice(int pitchHz, String... words) {
        short[] out = new short[16 * 150];
        for (String w : words) {
            int len = 16 * 100 * Arrays.asList(SpeechStub.WORDS).indexOf(w);
            if (len <= 0) throw new IllegalArgumentException("not in SpeechStub.WORDS: " + w);
            int at = out.length;
            out = Arrays.copyOf(out, at + len + 16 * 150);
            for (int i = 0; i < len; i++) {
                double env = Math.min(1.0, Math.min(i, len - i) / 160.0);
                double t = i / 16000.0;
                double v = Math.sin(2 * Math.PI * pitchHz * t) + 0.3 * Math.sin(4 * Math.PI * pitchHz * t)
                        + 0.1 * Math.sin(6 * Math.PI * pitchHz * t);
                out[at + i] = (short) (4500 * env * v);
            }
        }
        return Arrays.copyOf(out, out.length + 16 * 100);
    }

    private static short at(long ns) {
        short[] s = sound;
        if (s.length == 0) return 0;
        long k = (ns - startNs) * 16 / 1_000_000;
        if (k < 0) return 0;
        if (looped) k %= s.length;
        return k < s.length ? s[(int) k] : 0;
    }

    private static final class Source implements ShadowAudioRecord.AudioRecordSource {
        private final int rate;
        private long t0 = 0;
        private long pos = 0;

        Source(int rate) { this.rate = rate > 0 ? rate : 16000; }

        @Override public int readInShortArray(short[] a, int off, int n, boolean blocking) {
            if (t0 == 0) t0 = System.nanoTime();
            reads.incrementAndGet();
            long due = t0 + (pos + n) * 1_000_000_000L / rate;
            long wait = due - System.nanoTime();
            if (wait > 0) {
                try { Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000)); } catch (InterruptedException e) { return 0; }
            }
            for (int i = 0; i < n; i++) a[off + i] = at(t0 + (pos + i) * 1_000_000_000L / rate);
            pos += n;
            return n;
        }

        @Override public int readInByteArray(byte[] a, int off, int n, boolean blocking) {
            short[] s = new short[n / 2];
            int got = readInShortArray(s, 0, s.length, blocking);
            for (int i = 0; i < got; i++) {
                a[off + 2 * i] = (byte) s[i];
                a[off + 2 * i + 1] = (byte) (s[i] >> 8);
            }
            return got * 2;
        }
    }
}
