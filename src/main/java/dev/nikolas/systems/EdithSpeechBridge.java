package dev.nikolas.systems;

import android.content.Context;

/**
 * Inert stub: start and stop do nothing and isRunning always returns false.
 */
public final class EdithSpeechBridge {

    public interface Emitter {
        void onSpeech(String text, boolean isFinal);
    }

    private static Emitter emitter;

    private EdithSpeechBridge() {
    }

    public static void setEmitter(Emitter e) {
        emitter = e;
    }

    public static synchronized void start(Context ctx, String lang) {
        // No-op.
    }

    public static synchronized void stop() {
        // No-op stub.
    }

    /**
     * Always false, so callers never see the bridge as running.
     */
    public static boolean isRunning() {
        return false;
    }
}
