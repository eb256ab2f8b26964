/*
 * Runs one speech-to-text session and reports live partial text, at most one final text, and a
 * closing onDone. startOnce stops any earlier session, resets state and posts the recognizer start
 * to the main looper, where it also arms a timeout. The session ends either through finish
 * (results, no match, other errors, timeout), which falls back to the last partial as the final
 * text, or through fail (no recognizer, start exception, missing permission), which reports
 * onError and then onDone. Both first clear active, so a second end or a late recognizer callback
 * is ignored.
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

/** Singola ascolto STT (dopo wake o manuale). Partial live + final. */
public final class EdithSttOnce implements RecognitionListener {

    public interface Callback {
        void onPartial(String text);
        void onFinal(String text);
        void onError(String msg);
        void onDone();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context appCtx;
    private SpeechRecognizer sr;
    private boolean active = false;
    private String lang = "it-IT";
    private Callback callback;
    /**
     * Latest non-blank partial, trimmed; finish sends it as the final text when the recognizer
     * delivered none.
     */
    private String lastPartial = "";
    /**
     * Set once a final text is sent, so emitFinalIfNeeded cannot send a second one.
     */
    private boolean finalEmitted = false;

    /**
     * On timeout the session ends normally, so text heard so far still arrives through onFinal.
     */
    private final Runnable timeoutRunnable = () -> finish("timeout");

    public boolean isActive() { return active; }

    /**
     * A null ctx leaves appCtx null; ensureSr then leaves sr null and the posted task fails with
     * "sr_unavailable", so the caller still gets onError and onDone.
     */
    public void startOnce(Context ctx, String language, int timeoutMs, Callback cb) {
        stop();
        appCtx = ctx != null ? ctx.getApplicationContext() : null;
        lang = language != null ? language : "it-IT";
        callback = cb;
        lastPartial = "";
        finalEmitted = false;
        active = true;
        handler.post(() -> {
            if (!active) return;
            ensureSr();
            if (sr == null) {
                fail("sr_unavailable");
                return;
            }
            try {
                Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
                i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
                // Ask the recognizer to end after 1200 ms of silence, or 800 ms when speech seems
                // complete.
                i.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 1200);
                i.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 800);
                sr.startListening(i);
                // The timeout has a 5000 ms floor: 3500 becomes 5000 while 12000 stays 12000.
                handler.postDelayed(timeoutRunnable, Math.max(5000, timeoutMs));
            } catch (Exception e) {
                fail(String.valueOf(e.getMessage()));
            }
        });
    }

    public void stop() {
        active = false;
        // Drops the timeout and a start task not yet run, so it cannot start listening for the
        // next session too.
        handler.removeCallbacksAndMessages(null);
        destroySr();
        // stop ends the session silently: the callback is dropped without onFinal, onError or
        // onDone.
        callback = null;
    }

    private void emitFinalIfNeeded() {
        if (finalEmitted || callback == null) return;
        // An empty or blank last partial sends no final at all.
        String out = lastPartial != null ? lastPartial.trim() : "";
        if (!out.isEmpty()) {
            finalEmitted = true;
            callback.onFinal(out);
        }
    }

    /**
     * Order matters: the timeout is removed, the fallback final is sent while the callback is
     * still set, the recognizer is torn down, and the callback is cleared before onDone so it is
     * called once.
     */
    private void finish(String reason) {
        if (!active) return;
        active = false;
        handler.removeCallbacks(timeoutRunnable);
        emitFinalIfNeeded();
        destroySr();
        Callback cb = callback;
        callback = null;
        lastPartial = "";
        finalEmitted = false;
        if (cb != null) cb.onDone();
    }

    /**
     * Unlike finish, no fallback final is sent; partial text heard so far is dropped.
     */
    private void fail(String msg) {
        if (!active) return;
        active = false;
        handler.removeCallbacks(timeoutRunnable);
        destroySr();
        Callback cb = callback;
        callback = null;
        if (cb != null) {
            cb.onError(msg);
            cb.onDone();
        }
    }

    private void ensureSr() {
        if (appCtx == null || !SpeechRecognizer.isRecognitionAvailable(appCtx)) return;
        if (sr != null) return;
        sr = SpeechRecognizer.createSpeechRecognizer(appCtx);
        sr.setRecognitionListener(this);
    }

    private void destroySr() {
        if (sr == null) return;
        try { sr.stopListening(); } catch (Exception ignored) {}
        try { sr.cancel(); } catch (Exception ignored) {}
        try { sr.destroy(); } catch (Exception ignored) {}
        sr = null;
    }

    @Override public void onReadyForSpeech(Bundle params) {}
    @Override public void onBeginningOfSpeech() {}
    @Override public void onRmsChanged(float rmsdB) {}
    @Override public void onBufferReceived(byte[] buffer) {}
    @Override public void onEndOfSpeech() {}

    @Override
    public void onResults(Bundle results) {
        if (!active) return;
        String best = "";
        ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (list != null) {
            for (String raw : list) {
                if (raw == null || raw.trim().isEmpty()) continue;
                best = raw.trim();
                break;
            }
        }
        // The final is sent here; setting lastPartial and finalEmitted stops finish from sending
        // it again, and when best is empty finish falls back to the last partial.
        if (callback != null && !best.isEmpty()) {
            lastPartial = best;
            finalEmitted = true;
            callback.onFinal(best);
        }
        finish("results");
    }

    @Override
    public void onPartialResults(Bundle results) {
        if (!active || callback == null) return;
        ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (list != null && !list.isEmpty()) {
            String p = list.get(0);
            if (p != null && !p.trim().isEmpty()) {
                lastPartial = p.trim();
                callback.onPartial(lastPartial);
            }
        }
    }

    @Override
    public void onError(int error) {
        if (!active) return;
        // No-match and speech-timeout end normally, so a partial may still become the final; a
        // permission error goes through fail, and any other code ends through finish with reason
        // "error_" plus the code.
        if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
            finish("no_match");
            return;
        }
        if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
            fail("permission_denied");
            return;
        }
        finish("error_" + error);
    }

    @Override public void onEvent(int eventType, Bundle params) {}
}
