/*
 * Process-wide singleton that drives the phone's voice input through a wake stage, one STT session
 * after a wake, and back to wake. mode tracks the stage, and wakeBackend records which detector
 * startWake managed to start after stopping every detector and the STT session. Wake callbacks
 * from any backend enter through onWake, which moves to the main handler and acts only in WAKE
 * mode. pauseForTts and resumeAfterTts bracket playback, stopAll ends everything including the
 * foreground listen service, and state changes reach the caller through Sink.
 */
package dev.nikolas.systems;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Motore voce del telefono (FG service) - wake + STT live.
 */
public final class EdithVoiceEngine {

    public enum Mode { OFF, WAKE, STT, PAUSED }

    public interface Sink {
        void onListenState(String state, String detail);
        void onSpeech(String text, boolean isFinal);
        void onWakeDetected();
    }

    private static EdithVoiceEngine inst;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context appCtx;
    private Sink sink;
    private Mode mode = Mode.OFF;
    private String lang = "it-IT";
    private boolean fastOwner;
    private String wakeBackend = "off";

    private final EdithSttOnce stt = new EdithSttOnce();
    private final EdithSrWakeLoop srWake = new EdithSrWakeLoop();

    private final AtomicBoolean sniffScheduled = new AtomicBoolean(false);
    private final Runnable sniffRunnable = this::runFastOwnerSniff;

    private EdithVoiceEngine() {}

    /**
     * The first call creates the instance; each non-null ctx replaces the stored application
     * context, and methods that need it do nothing until a context has been given.
     */
    public static synchronized EdithVoiceEngine get(Context ctx) {
        if (inst == null) inst = new EdithVoiceEngine();
        if (ctx != null) inst.appCtx = ctx.getApplicationContext();
        return inst;
    }

    public void setSink(Sink s) { sink = s; }

    public Mode getMode() { return mode; }
    public String getWakeBackend() { return wakeBackend; }
    public boolean isActive() { return mode != Mode.OFF; }


    private void startListenFgService() {
        if (appCtx == null) return;
        try {
            Intent i = new Intent(appCtx, EdithListenService.class);
            // From API 26 a service started from the background has to be started as a foreground
            // service.
            if (Build.VERSION.SDK_INT >= 26) {
                appCtx.startForegroundService(i);
            } else {
                appCtx.startService(i);
            }
        } catch (Exception ignored) {}
    }

    private void stopListenFgService() {
        if (appCtx == null) return;
        try {
            appCtx.stopService(new Intent(appCtx, EdithListenService.class));
        } catch (Exception ignored) {}
    }
    public synchronized boolean startWake(String language, boolean ownerSecureApp) {
        if (appCtx == null) return false;
        // Returns early only when already in WAKE and the owner or OWW backend reports running;
        // the glasses and SR backends are always restarted.
        if (mode == Mode.WAKE && (EdithOwwBridge.isRunning() || EdithOwnerWake.isRunning())) return true;
        lang = language != null ? language : "it-IT";
        fastOwner = ownerSecureApp;

        boolean allowNoEnroll = SpiderGlassesTrust.insecureLab(appCtx);
        boolean hasOwner = EdithOwnerWake.hasCalibratedProfile(appCtx);
        // Without a calibrated profile and outside lab mode a warning is emitted but startup goes
        // on; the owner step is skipped and later backends are tried.
        if (!allowNoEnroll && !hasOwner) {
            emit("mic-off", "enrollment_required");
        }

        // Every detector and the STT session are stopped before one is chosen, so at most one wake
        // backend from this method runs at a time.
        startListenFgService();
        handler.removeCallbacks(sniffRunnable);
        stt.stop();
        srWake.stop();
        EdithGlassesMicWake.stop();
        EdithOwnerWake.stop();
        EdithOwwBridge.stop();

        boolean wakeOk = false;

        // 1) Owner-wake se esiste un profilo calibrato
        if (hasOwner && EdithOwnerWake.start(appCtx, this::onWake)) {
            wakeBackend = "owner";
            wakeOk = true;
            emit("idle", "owner");
        }

        // 2) Backup OWW solo se owner-wake non parte
        if (!wakeOk && EdithOwwBridge.start(appCtx, this::onWake)) {
            wakeBackend = "oww";
            wakeOk = true;
            emit("idle", "oww");
        }

        if (!wakeOk) {
            String glassesUrl = SpiderGlassesTrust.getGlassesUrl(appCtx);
            // The glasses backend is tried only with a non-empty glasses URL and lab mode on.
            if (glassesUrl != null && !glassesUrl.isEmpty() && allowNoEnroll) {
                if (EdithGlassesMicWake.start(appCtx, this::onWake)) {
                    wakeBackend = "glasses_mic";
                    wakeOk = true;
                    emit("idle", "glasses_mic");
                }
            }
        }

        if (!wakeOk && srWake.start(appCtx, lang, this::onWake)) {
            wakeBackend = "sr";
            wakeOk = true;
            emit("idle", "sr");
        }

        // With no backend started the engine goes OFF and stops the listen service; callers get
        // false.
        if (!wakeOk) {
            mode = Mode.OFF;
            wakeBackend = "off";
            stopListenFgService();
            emit("mic-off", "Wake non avviato - ri-enrola la voce");
            return false;
        }

        mode = Mode.WAKE;
        return true;
    }

    public synchronized void stopAll() {
        mode = Mode.OFF;
        wakeBackend = "off";
        fastOwner = false;
        handler.removeCallbacks(sniffRunnable);
        sniffScheduled.set(false);
        stt.stop();
        srWake.stop();
        EdithOwnerWake.stop();
        EdithOwwBridge.stop();
        EdithGlassesMicWake.stop();
        stopListenFgService();
        emit("off", null);
    }

    /**
     * Detectors stop but the listen service, lang and fastOwner stay, so resumeAfterTts can
     * restart wake; nothing happens when OFF.
     */
    public synchronized void pauseForTts() {
        if (mode == Mode.OFF) return;
        mode = Mode.PAUSED;
        handler.removeCallbacks(sniffRunnable);
        stt.stop();
        srWake.stop();
        EdithOwnerWake.stop();
        EdithOwwBridge.stop();
        EdithGlassesMicWake.stop();
        emit("paused", "tts");
    }

    /**
     * startWake sets mode to WAKE or OFF, ending PAUSED; both branches pass the current fastOwner
     * value.
     */
    public synchronized void resumeAfterTts() {
        if (mode == Mode.OFF) return;
        if (fastOwner) {
            startWake(lang, true);
        } else {
            startWake(lang, false);
        }
    }

    private void onWake() {
        // The mode check on the main handler drops a second wake that arrives after the first has
        // already switched to STT.
        handler.post(() -> {
            if (mode != Mode.WAKE) return;
            mode = Mode.STT;
            handler.removeCallbacks(sniffRunnable);
            srWake.stop();
            EdithOwnerWake.stop();
            EdithOwwBridge.stop();
            if (sink != null) sink.onWakeDetected();
            emit("wake", "skylex");
            // After a wake the command session may last 12000 ms.
            stt.startOnce(appCtx, lang, 12000, new EdithSttOnce.Callback() {
                @Override public void onPartial(String text) {
                    if (sink != null) sink.onSpeech(text, false);
                }
                @Override public void onFinal(String text) {
                    if (sink != null) sink.onSpeech(text, true);
                }
                @Override public void onError(String msg) {
                    emit("idle", msg);
                }
                @Override public void onDone() {
                    // Posted and checked against STT so a pause or stopAll during the session
                    // keeps wake from being restarted.
                    handler.post(() -> {
                        if (mode == Mode.STT) backToWake();
                    });
                }
            });
        });
    }

    private void backToWake() {
        // PAUSED is skipped so a session ending during playback does not restart wake;
        // resumeAfterTts does that.
        if (mode == Mode.OFF || mode == Mode.PAUSED) return;
        if (fastOwner) {
            startWake(lang, true);
        } else {
            startWake(lang, false);
        }
    }

    private void scheduleSniff(long delayMs) {
        if (!fastOwner || mode != Mode.WAKE) return;
        handler.removeCallbacks(sniffRunnable);
        handler.postDelayed(sniffRunnable, delayMs);
    }

    /**
     * Short listen after wake in fast-owner mode: the 3500 ms asked for is raised to 5000 by
     * startOnce; errors are ignored and blank finals dropped.
     */
    private void runFastOwnerSniff() {
        if (mode != Mode.WAKE || !fastOwner || appCtx == null) return;
        mode = Mode.STT;
        srWake.stop();
        EdithOwnerWake.stop();
        EdithOwwBridge.stop();
        stt.startOnce(appCtx, lang, 3500, new EdithSttOnce.Callback() {
            @Override public void onPartial(String text) {
                if (sink != null) sink.onSpeech(text, false);
            }
            @Override public void onFinal(String text) {
                if (sink != null && text != null && !text.trim().isEmpty()) {
                    sink.onSpeech(text.trim(), true);
                }
            }
            @Override public void onError(String msg) {}
            @Override public void onDone() {
                handler.post(() -> {
                    // Wake restarts only if fast-owner mode is still on and nothing moved the
                    // engine out of STT meanwhile.
                    if (mode == Mode.STT && fastOwner) {
                        startWake(lang, true);
                    }
                });
            }
        });
    }

    /**
     * Events are dropped when no sink is set.
     */
    private void emit(String state, String detail) {
        if (sink != null) sink.onListenState(state, detail);
    }
}
