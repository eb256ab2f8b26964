/*
 * Records one spoken command from the glasses' microphone server, checks that it holds speech, and
 * turns it into text through a speech HTTP service, reporting back through Callback on the main
 * thread. startOnce cancels any earlier capture and starts a daemon worker with its own flag. The
 * worker reads the server addresses from preferences, waits for a loud chunk, and then gathers
 * chunks behind any wake-word tail. It rejects quiet captures, merges and amplifies the audio,
 * wraps it as 16 kHz WAV, and sends it first as base64 JSON and then as a multipart upload. A
 * transcript that matches a list of noise hallucinations is refused.
 */
package dev.nikolas.systems;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Captures one utterance from the glasses mic and transcribes it via the speech HTTP API.
 */
public final class EdithSenseSttOnce {

    private static final String TAG = "EdithSenseStt";
    /**
     * Length in milliseconds asked of each fetch in the main capture loop.
     */
    private static final int CHUNK_MS = 500;
    /**
     * Capture length used when the caller passes zero or a negative captureMs.
     */
    private static final int CAPTURE_MS = 4000;
    /**
     * A chunk counts as speech at rms >= RMS_SPEECH. With fewer than MIN_SPEECH_CHUNKS such
     * chunks, the capture passes only if its loudest level reaches 180.
     */
    private static final int MIN_SPEECH_CHUNKS = 2;
    private static final int RMS_SPEECH = 140;
    /**
     * Applied after the silence gates, so the thresholds above judge the raw levels and not the
     * amplified ones.
     */
    private static final float STT_GAIN = 3.5f;

    /**
     * Every method is called on the main looper. Success delivers onPartial and then onFinal with
     * the same text, followed by onDone. Failure delivers onError with a sense_stt_* code,
     * followed by onDone.
     */
    public interface Callback {
        void onPartial(String text);
        void onFinal(String text);
        void onError(String msg);
        void onDone();
    }

    /**
     * Posts all callbacks to the UI thread, whatever thread the worker runs on.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The current capture's flag, shared by the caller and that capture's worker. Each startOnce
     * makes a new one, so an earlier worker neither comes back to life nor clears a later capture.
     * The worker rechecks it after each wait and after transcription, so stop() cancels without
     * joining the thread.
     */
    private volatile AtomicBoolean active = new AtomicBoolean(false);
    /**
     * The last started thread, kept only so stop can interrupt it. An interrupt during any sleep
     * makes the worker return.
     */
    private Thread worker;

    public boolean isActive() {
        return active.get();
    }

    /**
     * After this, a worker that reaches one of its flag checks returns without posting a callback,
     * so a stopped capture normally reports nothing.
     */
    public void stop() {
        active.set(false);
        // Clearing the field first means a second stop finds no thread and does not interrupt it
        // again.
        Thread t = worker;
        worker = null;
        if (t != null) {
            try {
                t.interrupt();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops any running capture and starts a new one.
     * captureMs = max listen after speech onset detected (clamped 2.5–8s).
     */
    public void startOnce(Context ctx, String lang, int captureMs, final Callback cb) {
        stop();
        // The worker reads this local flag, not the field, which a later startOnce replaces.
        final AtomicBoolean active = this.active = new AtomicBoolean(true);
        final Context appCtx = ctx != null ? ctx.getApplicationContext() : null;
        // A positive captureMs is capped at 8000 and floored at 2500, while zero or less selects
        // CAPTURE_MS. For example, 15000 gives 8000, 1000 gives 2500, and 0 gives 4000.
        final int maxCapture = Math.max(2500, Math.min(8000, captureMs > 0 ? Math.min(captureMs, 8000) : CAPTURE_MS));
        worker = new Thread(() -> {
            try {
                if (!active.get()) {
                    return;
                }
                // Default microphone base, used unless glasses_url is set and non-empty. micUrl
                // stays null when its preference is missing and is passed on as is.
                String base = "http://203.0.113.14:5011";
                String micUrl = null;
                if (appCtx != null) {
                    // A failure reading preferences is swallowed and the defaults are kept.
                    try {
                        micUrl = SpiderGlassesTrust.prefs(appCtx).getString("glasses_mic_url", null);
                        String g = SpiderGlassesTrust.prefs(appCtx).getString("glasses_url", null);
                        if (g != null && !g.isEmpty()) {
                            base = g;
                        }
                    } catch (Exception ignored) {
                    }
                }
                try {
                    // An interrupt here comes from stop, and the worker ends without a callback.
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    return;
                }

                // Wait up to 2.5s for speech onset.
                long deadline = System.currentTimeMillis() + 2500;
                boolean started = false;
                while (active.get() && System.currentTimeMillis() < deadline) {
                    SpiderGlassesMicClient.Chunk ch = SpiderGlassesMicClient.fetch(base, micUrl, 300, true);
                    if (ch != null && ch.pcm != null && ch.rms >= 70) {
                        started = true;
                        break;
                    }
                    try {
                        Thread.sleep(60);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!active.get()) {
                    return;
                }

                ArrayList<short[]> chunks = new ArrayList<>();
                int total = 0;
                int maxRms = 0;
                // Prepend the tail of the last wake-word audio
                try {
                    short[] wakeTail = EdithGlassesMicWake.takeLastWakePcm();
                    if (wakeTail != null && wakeTail.length > 0) {
                        // 16000 / 2 is 8000 samples, which is half a second at the 16 kHz rate
                        // later given to toWav.
                        int tail = Math.min(wakeTail.length, 16000 / 2); // max 0.5s prepend
                        short[] tailPcm = new short[tail];
                        // This copies the last tail samples. For example, a 12000-sample wake
                        // buffer yields its samples 4000 to 11999.
                        System.arraycopy(wakeTail, wakeTail.length - tail, tailPcm, 0, tail);
                        chunks.add(tailPcm);
                        total += tailPcm.length;
                        try {
                            // Seeds maxRms from the wake tail, so that audio counts toward the
                            // loudness gates, but it never adds to speechChunks.
                            maxRms = Math.max(0, SpiderGlassesMicClient.rmsOf(tailPcm));
                            Log.i(TAG, "prepending wake tail samples=" + tail + " (of " + wakeTail.length + ")");
                        } catch (Exception ignored) {
                        }
                    }
                } catch (Exception ignored) {
                }
                // Capture up to maxCapture after onset, otherwise only a short 2.2s window
                long end = System.currentTimeMillis() + (started ? maxCapture : 2200);
                int speechChunks = 0;
                while (active.get() && System.currentTimeMillis() < end) {
                    SpiderGlassesMicClient.Chunk ch = SpiderGlassesMicClient.fetch(base, micUrl, CHUNK_MS, true);
                    // Empty or tiny chunks are skipped with a short pause. 160 samples is 10 ms at
                    // 16 kHz.
                    if (ch == null || ch.pcm == null || ch.pcm.length < 160) {
                        try {
                            Thread.sleep(60);
                        } catch (InterruptedException e) {
                            return;
                        }
                        continue;
                    }
                    chunks.add(ch.pcm);
                    total += ch.pcm.length;
                    if (ch.rms > maxRms) {
                        maxRms = ch.rms;
                    }
                    if (ch.rms >= RMS_SPEECH) {
                        speechChunks++;
                    }
                }
                if (!active.get()) {
                    return;
                }
                Log.i(TAG, "capture pre total=" + total + " speechChunks=" + speechChunks
                        + " maxRms=" + maxRms + " onset=" + started);
                // 1600 samples is 0.1 s at 16 kHz.
                if (total < 1600) {
                    fail(cb, "sense_stt_silence");
                    return;
                }
                // With fewer than two speech chunks, a capture is rejected unless maxRms >= 180.
                // Below 100 it is logged as dead silence, and from 100 to 179 as weak speech. For
                // example, one speech chunk with maxRms 150 fails the second check, while two
                // speech chunks pass both checks at any level.
                if (maxRms < 100 && speechChunks < MIN_SPEECH_CHUNKS) {
                    Log.w(TAG, "dead silence maxRms=" + maxRms);
                    fail(cb, "sense_stt_silence");
                    return;
                }
                if (speechChunks < MIN_SPEECH_CHUNKS && maxRms < 180) {
                    Log.w(TAG, "weak speech speechChunks=" + speechChunks + " maxRms=" + maxRms);
                    fail(cb, "sense_stt_silence");
                    return;
                }
                // Merge
                short[] pcm = new short[total];
                // Copies the parts in capture order, wake tail first. total is the sum of their
                // lengths, so pcm is filled exactly.
                int off = 0;
                for (short[] c : chunks) {
                    System.arraycopy(c, 0, pcm, off, c.length);
                    off += c.length;
                }
                pcm = applyGain(pcm, STT_GAIN);
                byte[] wav = SpiderGlassesMicClient.toWav(pcm, 16000);
                Log.i(TAG, "capture samples=" + total + " speechChunks=" + speechChunks
                        + " maxRms=" + maxRms + " gain=" + STT_GAIN + " wav=" + wav.length);
                // Blocks on the network for up to two requests, and returns null when neither
                // yields text.
                String text = transcribe(wav, lang);
                if (!active.get()) {
                    return;
                }
                if (text == null || text.trim().isEmpty()) {
                    fail(cb, "sense_stt_empty");
                    return;
                }
                String t = text.trim();
                if (isJunkTranscript(t)) {
                    Log.w(TAG, "junk transcript ignored: " + t);
                    fail(cb, "sense_stt_junk");
                    return;
                }
                Log.i(TAG, "final=" + t);
                // The text goes out as both partial and final so that listeners of either kind
                // receive it.
                main.post(() -> {
                    if (cb != null) {
                        cb.onPartial(t);
                        cb.onFinal(t);
                        cb.onDone();
                    }
                });
            } catch (Exception e) {
                // Any unexpected exception is reported as sense_stt_err.
                Log.w(TAG, "startOnce " + e.getMessage());
                fail(cb, "sense_stt_err");
            } finally {
                // This clears only this capture's own flag. If a later startOnce has replaced the
                // field, that capture's isActive is unaffected.
                active.set(false);
            }
        }, "EdithSenseSttOnce");
        // A daemon thread does not keep the process alive while it waits on the network.
        worker.setDaemon(true);
        worker.start();
    }

    private void fail(final Callback cb, final String msg) {
        main.post(() -> {
            if (cb != null) {
                cb.onError(msg);
                cb.onDone();
            }
        });
    }

    /**
     * Tries the JSON endpoint first and falls through to multipart only when it returns null or
     * empty text. An exception from the first request jumps to the catch, so multipart is not
     * tried.
     */
    private static String transcribe(byte[] wav, String lang) {
        String base = "http://203.0.113.14:3004";
        try {
            String t = transcribeB64(base, wav, lang);
            if (t != null && !t.isEmpty()) {
                return t;
            }
            t = transcribeMultipart(base, wav);
            if (t != null && !t.isEmpty()) {
                return t;
            }
        } catch (Exception e) {
            Log.d(TAG, "stt " + base + " " + e.getMessage());
        }
        return null;
    }

    private static String transcribeB64(String base, byte[] wav, String lang) throws Exception {
        // A trailing slash is removed so the path does not get a double slash.
        URL url = new URL(base.replaceAll("/$", "") + "/api/speech/transcribe-b64");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // Waits 4 s to connect and 16 s for the response.
        c.setConnectTimeout(4000);
        c.setReadTimeout(16000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Accept", "application/json");
        // NO_WRAP keeps the base64 on one line, so it can sit inside a JSON string without newline
        // escapes.
        String b64 = Base64.encodeToString(wav, Base64.NO_WRAP);
        // The language as a short code ("it-IT" -> "it"); Italian when none is given.
        String language = lang == null || lang.trim().isEmpty() ? "it" : lang.trim().split("[-_]")[0];
        String json = "{\"audio\":\"" + b64 + "\",\"mime\":\"audio/wav\",\"language\":\"" + language + "\"}";
        try {
            try (BufferedOutputStream os = new BufferedOutputStream(c.getOutputStream())) {
                os.write(json.getBytes("UTF-8"));
            }
            int code = c.getResponseCode();
            // Reads the error stream for non-2xx codes, but only a 2xx body is parsed.
            String body = readBody(c, code);
            if (code < 200 || code >= 300) {
                return null;
            }
            return extractText(body);
        } finally {
            c.disconnect();
        }
    }

    private static String transcribeMultipart(String base, byte[] wav) throws Exception {
        // A timestamped boundary, unlikely to appear inside the WAV bytes.
        String boundary = "----SpiderSense" + System.currentTimeMillis();
        URL url = new URL(base.replaceAll("/$", "") + "/api/speech/transcribe");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(4000);
        c.setReadTimeout(16000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try {
            // Sends one form part named file, then the closing boundary with its trailing dashes.
            try (DataOutputStream os = new DataOutputStream(c.getOutputStream())) {
                os.writeBytes("--" + boundary + "\r\n");
                os.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"cmd.wav\"\r\n");
                os.writeBytes("Content-Type: audio/wav\r\n\r\n");
                os.write(wav);
                os.writeBytes("\r\n--" + boundary + "--\r\n");
            }
            int code = c.getResponseCode();
            String body = readBody(c, code);
            if (code < 200 || code >= 300) {
                return null;
            }
            return extractText(body);
        } finally {
            c.disconnect();
        }
    }

    /**
     * Joins the lines without their line breaks. A missing stream gives an empty string, which
     * extractText turns into null.
     */
    private static String readBody(HttpURLConnection c, int code) throws Exception {
        InputStream is = (code >= 200 && code < 300) ? c.getInputStream() : c.getErrorStream();
        if (is == null) {
            return "";
        }
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
            StringBuilder sb = new StringBuilder();
            String ln;
            while ((ln = br.readLine()) != null) {
                sb.append(ln);
            }
            return sb.toString();
        }
    }

    /**
     * Returns the input itself for null, empty or near-unity gain, and otherwise a new clipped
     * array. For example, at 3.5 a sample of 10000 becomes 32767 and -200 becomes -700.
     */
    private static short[] applyGain(short[] pcm, float gain) {
        if (pcm == null || pcm.length == 0 || Math.abs(gain - 1f) < 0.01f) {
            return pcm;
        }
        short[] out = new short[pcm.length];
        for (int i = 0; i < pcm.length; i++) {
            int s = Math.round(pcm[i] * gain);
            if (s > 32767) {
                s = 32767;
            }
            if (s < -32768) {
                s = -32768;
            }
            out[i] = (short) s;
        }
        return out;
    }

    /** Filters out typical STT hallucinations on noise and too-short transcripts. */
    private static boolean isJunkTranscript(String raw) {
        String t = raw.trim().toLowerCase(Locale.ROOT);
        // Anything shorter than two characters, such as a single letter, is junk.
        if (t.length() < 2) return true;
        // A transcript made only of punctuation and whitespace is junk.
        if (t.matches("^[.…,!?\\-–—\\s]+$")) return true;
        String[] junk = {
            "grazie", "grazie.", "grazie!", "ok", "ok.", "mm", "mmm", "ah", "eh",
            "microfono", "microfono.", "il microfono", "microfono microfono",
            "microfono microfono grazie", "microfono grazie",
            "sottotitoli", "thanks for watching", "thank you", "thanks",
            "c'è un bel bel", "c'e un bel bel", "e' un po' di più", "è un po' di più",
            "cosa, c'è un po' di più", "cosa c'è un po' di più"
        };
        // Each list entry also matches with one extra "." or "!", so "grazie.." matches through
        // "grazie.".
        for (String j : junk) {
            if (t.equals(j) || t.equals(j + ".") || t.equals(j + "!")) return true;
        }
        if (t.matches("^(microfono\\s*)+$")) return true;
        if (t.matches("^(grazie\\s*)+$")) return true;
        // These substring checks reject longer transcripts too. For example, "apri i sottotitoli"
        // is junk.
        if (t.contains("sottotitoli")) return true;
        if (t.contains("grazie per aver guardato")) return true;
        // Short Italian hallucinations from STT on noise
        if (t.matches("^microfono(\\s+microfono)*(\\s+grazie)?[.!]?$")) return true;
        if (t.contains("un po' di più") || t.contains("un po di piu")) return true;
        if (t.contains("bel bel")) return true;
        return false;
    }

    /**
     * Returns the trimmed value of the first "text" string field in the body, or null when there
     * is none. The value ends at the next double quote.
     */
    private static String extractText(String body) {
        if (body == null) {
            return null;
        }
        Matcher m = TEXT_RE.matcher(body);
        if (m.find()) {
            return m.group(1) != null ? m.group(1).trim() : null;
        }
        return null;
    }

    private static final Pattern TEXT_RE = Pattern.compile("\"text\"\\s*:\\s*\"([^\"]*)\"");
}
