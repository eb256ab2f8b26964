/*
 * Keeps Android's SpeechRecognizer listening over and over. Each session ends in a result or an
 * error, which schedules the next listenOnce on the main handler until stop. Final results and
 * partials are trimmed and passed to the sink as final and non-final. The listening flag and
 * lastChainMs keep sessions from overlapping. Timeout and no-match errors reuse the recognizer,
 * while client, busy and permission errors destroy it so a new one is built. start calls stop
 * first, so a restart drops pending restarts and the old recognizer.
 */
package dev.nikolas.systems;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

public final class EdithSrContinuousLoop implements RecognitionListener {

    public interface SpeechSink {
        void onSpeech(String text, boolean isFinal);
    }

    private final Handler main = new Handler(Looper.getMainLooper());

    private Context appCtx;
    private SpeechSink sink;
    private SpeechRecognizer sr;

    /**
     * Language used when start receives null.
     */
    private String lang = "it-IT";
    /**
     * Cleared by stop, or when no recognizer can be created. Every listener callback checks it
     * first, so callbacks arriving after stop are dropped.
     */
    private boolean active = false;
    private volatile boolean listening = false;
    /**
     * When the last startListening ran. A listenOnce within 80 ms of it returns without
     * rescheduling.
     */
    private long lastChainMs = 0;

    public boolean start(Context ctx, String language, SpeechSink cb) {
        stop();
        if (ctx == null || cb == null) return false;
        // The return is false with all state left as stop set it.
        if (!SpeechRecognizer.isRecognitionAvailable(ctx)) return false;

        appCtx = ctx.getApplicationContext();
        lang = language != null ? language : "it-IT";
        sink = cb;
        active = true;

        main.post(this::listenOnce);
        return true;
    }

    /**
     * Drops pending restarts and destroys the recognizer, so the next start creates a fresh one
     * and listens at once.
     */
    public void stop() {
        active = false;
        listening = false;
        lastChainMs = 0;
        // Removes every pending post on this handler, including delayed restarts.
        main.removeCallbacksAndMessages(null);
        destroySr();
        sink = null;
    }

    public boolean isRunning() {
        return active;
    }

    private void listenOnce() {
        if (!active || appCtx == null) return;
        long now = System.currentTimeMillis();
        if (now - lastChainMs < 80) return;
        if (listening) return;
        ensureSr();
        // The recognizer is null only when recognition became unavailable. The loop then ends for
        // good, with no retry, until start is called again.
        if (sr == null) {
            active = false;
            return;
        }
        try {
            Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
            i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
            // Allow long pauses before the recognizer ends the input.
            i.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 12000);
            i.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 6000);
            // Asks for at least 900 ms of input per session.
            i.putExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", 900);

            // Set before startListening so overlapping listenOnce calls are refused. On an
            // exception, listening is cleared and the retry comes 150 ms later, beyond the 80 ms
            // window.
            listening = true;
            lastChainMs = now;
            sr.startListening(i);
        } catch (Exception e) {
            listening = false;
            scheduleRestart(150);
        }
    }

    private void chainNext() {
        chainSoft(120);
    }

    /**
     * Cancels the current session and posts the next one at least 80 ms later. By then the
     * lastChainMs window of the previous start has already passed.
     */
    private void chainSoft(long delayMs) {
        if (!active) return;
        listening = false;
        try {
            if (sr != null) sr.cancel();
        } catch (Exception ignored) {}
        main.postDelayed(this::listenOnce, Math.max(80, delayMs));
    }

    /**
     * Called after destroySr for restarts that need a new recognizer. ensureSr builds one on the
     * next listenOnce.
     */
    private void scheduleRestart(long delayMs) {
        chainSoft(delayMs);
    }

    private void emit(String text, boolean isFinal) {
        // Drops text that arrives after stop, is null, or is blank.
        if (!active || sink == null || text == null) return;
        String t = text.trim();
        if (t.isEmpty()) return;
        sink.onSpeech(t, isFinal);
    }

    private void ensureSr() {
        if (appCtx == null) return;
        // Availability is rechecked before each recognizer is created.
        if (!SpeechRecognizer.isRecognitionAvailable(appCtx)) return;
        if (sr == null) {
            sr = SpeechRecognizer.createSpeechRecognizer(appCtx);
            sr.setRecognitionListener(this);
        }
    }

    /**
     * Each step has its own try, so a failing stopListening or cancel does not skip destroy. The
     * null lets ensureSr create a fresh one.
     */
    private void destroySr() {
        if (sr == null) return;
        try { sr.stopListening(); } catch (Exception ignored) {}
        try { sr.cancel(); } catch (Exception ignored) {}
        try { sr.destroy(); } catch (Exception ignored) {}
        sr = null;
    }

    /**
     * These callbacks are not used by the loop.
     */
    @Override public void onReadyForSpeech(Bundle params) {}
    @Override public void onBeginningOfSpeech() {}
    @Override public void onRmsChanged(float rmsdB) {}
    @Override public void onBufferReceived(byte[] buffer) {}
    @Override public void onEndOfSpeech() {}
    @Override public void onEvent(int eventType, Bundle params) {}

    @Override
    public void onResults(Bundle results) {
        if (!active) return;
        // Sends only the first non-blank hypothesis as final. The loop chains on even when none
        // exists.
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (matches != null) {
            for (String m : matches) {
                if (m != null && !m.trim().isEmpty()) {
                    emit(m.trim(), true);
                    break; // first good result is enough
                }
            }
        }
        chainNext();
    }

    @Override
    public void onPartialResults(Bundle p) {
        if (!active) return;
        // Only the top partial hypothesis is sent, and only when it has at least two characters
        // after trimming.
        ArrayList<String> m = p.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (m != null && !m.isEmpty()) {
            String t = m.get(0);
            if (t != null && t.trim().length() >= 2) {
                emit(t.trim(), false);
            }
        }
    }

    @Override
    public void onError(int error) {
        if (!active) return;
        listening = false;
        // NO_MATCH / timeout: reuse the recognizer after a short pause
        if (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                || error == SpeechRecognizer.ERROR_NO_MATCH) {
            chainNext();
            return;
        }
        // Client, busy and permission errors: recreate the recognizer
        if (error == SpeechRecognizer.ERROR_CLIENT
                || error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY
                || error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
            destroySr();
            scheduleRestart(400);
            return;
        }
        // Any other error code also reuses the recognizer after the 120 ms pause.
        chainNext();
    }
}
