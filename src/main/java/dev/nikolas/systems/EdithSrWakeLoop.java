/*
 * Runs Android's SpeechRecognizer in a repeating listen cycle and calls a callback when recognized
 * text contains one of a few wake tokens. start resets state, keeps the application context and
 * posts listenOnce to the main-looper handler. Each session ends in onResults or onError, and both
 * schedule the next listenOnce after a short delay. Partial and final texts both pass through
 * maybeHit, where a match sets a cooldown and stops the session. stop clears the active flag,
 * pending restarts and the recognizer, so any later recognizer callback returns early.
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

/**
 * Wake via SpeechRecognizer loop - backup quando gli altri wake non partono.
 * Cerca i token del wake word nei risultati (anche parziali).
 */
public final class EdithSrWakeLoop implements RecognitionListener {

    public interface WakeHit {
        void onHit();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context appCtx;
    private SpeechRecognizer sr;
    private String lang = "it-IT";
    private WakeHit onHit;
    private boolean active = false;
    /**
     * Wall-clock time in ms before which matches are ignored; a hit at 10000 blocks hits until
     * 11500, so a partial and the final text of one utterance do not both fire.
     */
    private long cooldownUntil = 0L;

    /**
     * Calls stop first, so a second start replaces the earlier callback and recognizer; returns
     * false, leaving the loop inactive, when ctx or cb is null or recognition is unavailable.
     */
    public boolean start(Context ctx, String language, WakeHit cb) {
        stop();
        if (ctx == null || cb == null) return false;
        if (!SpeechRecognizer.isRecognitionAvailable(ctx)) return false;
        appCtx = ctx.getApplicationContext();
        lang = language != null ? language : "it-IT";
        onHit = cb;
        active = true;
        // Posted rather than called directly, so the recognizer is created and started on the main
        // looper.
        handler.post(this::listenOnce);
        return true;
    }

    public void stop() {
        active = false;
        // Dropping every pending message keeps a queued restart from re-creating the recognizer
        // after stop.
        handler.removeCallbacksAndMessages(null);
        destroySr();
        onHit = null;
    }

    public boolean isRunning() { return active; }

    private void listenOnce() {
        if (!active || appCtx == null) return;
        ensureSr();
        // ensureSr leaves sr null when recognition is unavailable; the loop then shuts itself off
        // instead of retrying.
        if (sr == null) {
            active = false;
            return;
        }
        try {
            Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
            i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
            sr.startListening(i);
        } catch (Exception ignored) {
            // A throw from startListening does not end the loop; listenOnce is retried after 1.4
            // s.
            scheduleRestart(1400);
        }
    }

    private void scheduleRestart(long delayMs) {
        if (!active) return;
        handler.postDelayed(this::listenOnce, delayMs);
    }

    private boolean hasEdith(String raw) {
        if (raw == null) return false;
        // Lowercases and folds 'é' to 'e' before matching; tokens with a leading space match only
        // after another word, so "ok skyline" matches " sky", and the regex needs "edi" as a whole
        // word.
        String s = raw.toLowerCase().replace('é', 'e');
        return s.contains("skylex")
                || s.contains(" skyl")
                || s.contains(" scil")
                || s.contains(" sky")
                || s.matches(".*\\bedi\\b.*");
    }

    private void maybeHit(String raw) {
        if (!active || raw == null) return;
        if (System.currentTimeMillis() < cooldownUntil) return;
        if (!hasEdith(raw)) return;
        cooldownUntil = System.currentTimeMillis() + 1500L;
        // Stops capturing before the callback runs, so the caller can take over the microphone.
        try { sr.stopListening(); } catch (Exception ignored) {}
        WakeHit cb = onHit;
        if (cb != null) cb.onHit();
    }

    private void ensureSr() {
        if (appCtx == null || !SpeechRecognizer.isRecognitionAvailable(appCtx)) return;
        if (sr != null) return;
        // Created once and reused by every session until destroySr drops it.
        sr = SpeechRecognizer.createSpeechRecognizer(appCtx);
        sr.setRecognitionListener(this);
    }

    private void destroySr() {
        if (sr == null) return;
        // Each teardown step has its own try, so a failure in one still lets destroy run and sr be
        // cleared.
        try { sr.stopListening(); } catch (Exception ignored) {}
        try { sr.cancel(); } catch (Exception ignored) {}
        try { sr.destroy(); } catch (Exception ignored) {}
        sr = null;
    }

    @Override
    public void onResults(Bundle results) {
        if (!active) return;
        ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (list != null) {
            // Only the first non-blank candidate is checked; the break skips the remaining
            // alternatives.
            for (String raw : list) {
                if (raw == null || raw.trim().isEmpty()) continue;
                maybeHit(raw.trim());
                break;
            }
        }
        // The next session is scheduled whether or not a hit occurred.
        scheduleRestart(400);
    }

    @Override
    public void onPartialResults(Bundle results) {
        if (!active) return;
        ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (list != null && !list.isEmpty()) {
            String p = list.get(0);
            // Partials shorter than 4 characters after trimming are skipped, so "edi" alone can
            // only match in final results.
            if (p != null && p.trim().length() >= 4) {
                maybeHit(p.trim());
            }
        }
    }

    @Override
    public void onError(int error) {
        if (!active) return;
        // No-match and speech-timeout errors retry after 300 ms; every other error waits 900 ms.
        long delay = (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) ? 300 : 900;
        scheduleRestart(delay);
    }

    @Override public void onReadyForSpeech(Bundle params) {}
    @Override public void onBeginningOfSpeech() {}
    @Override public void onRmsChanged(float rmsdB) {}
    @Override public void onBufferReceived(byte[] buffer) {}
    @Override public void onEndOfSpeech() {}
    @Override public void onEvent(int eventType, Bundle params) {}
}
