/*
 * Exposes one shared EdithSrContinuousLoop through static methods and passes each recognized text
 * to the current Emitter. The listener reads emitter when each result arrives, so setEmitter can
 * replace or clear the target while the loop runs. Because the loop's start stops it first,
 * calling start again restarts recognition.
 */
package dev.nikolas.systems;

import android.content.Context;

/**
 * Drives one EdithSrContinuousLoop and hands every result to the emitter.
 */
public final class EdithSpeechBridge {

    public interface Emitter {
        void onSpeech(String text, boolean isFinal);
    }

    private static Emitter emitter;
    private static final EdithSrContinuousLoop loop = new EdithSrContinuousLoop();

    private EdithSpeechBridge() {
    }

    public static void setEmitter(Emitter e) {
        emitter = e;
    }

    public static synchronized void start(Context ctx, String lang) {
        loop.start(ctx, lang, (text, isFinal) -> {
            Emitter e = emitter;
            if (e != null) e.onSpeech(text, isFinal);
        });
    }

    public static synchronized void stop() {
        loop.stop();
    }

    public static boolean isRunning() {
        return loop.isRunning();
    }
}
