/*
 * Runs one EdithSttOnce capture at a time and passes its partial and final text to the Sink. The
 * active flag blocks a second start until the capture reports onError or onDone, or until stop
 * clears the flag.
 */
package dev.nikolas.systems;

import android.content.Context;

/**
 * Runs one EdithSttOnce capture and forwards partial and final text to a Sink.
 */
public class EdithSpeechHelper {
    public interface Sink { void emit(String text, boolean isFinal); }

    private final Sink sink;
    private final EdithSttOnce stt = new EdithSttOnce();
    private boolean active = false;

    public EdithSpeechHelper(Sink s) { this.sink = s; }
    public boolean isRunning() { return active; }

    public void start(Context ctx, String lang, boolean cont) {
        // A call made while a capture is running is ignored rather than queued.
        if (active) return;
        active = true;
        // cont selects a 15000 instead of an 8000 capture length for EdithSttOnce.
        stt.startOnce(ctx, lang, cont ? 15000 : 8000, new EdithSttOnce.Callback() {
            @Override public void onPartial(String t) {
                if (sink != null) sink.emit(t, false);
            }
            @Override public void onFinal(String t) {
                if (sink != null) sink.emit(t, true);
            }
            @Override public void onError(String msg) {
                active = false;
            }
            @Override public void onDone() {
                active = false;
            }
        });
    }

    public void stop() {
        // The flag is cleared at once, without waiting for the capture's onDone.
        active = false;
        stt.stop();
    }
}
