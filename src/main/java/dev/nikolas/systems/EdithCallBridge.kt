package dev.nikolas.systems

import android.content.Context
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Collega gli eventi di chiamata BLE degli occhiali (SpiderGlassesCallBle)
 * ai comandi vocali di risposta / riaggancio.
 */
object EdithCallBridge {

    private const val TAG = "EdithCallBridge"
    /**
     * getAndSet in start() makes repeat calls no-ops; stop() clears it so start() can run again.
     */
    private val running = AtomicBoolean(false)

    // Flag: true quando è arrivata una RINGING e aspettiamo answer/hangup vocale
    private var answerPending = false
    /**
     * 0 means no ring has been seen; the cooldown check skips this case.
     */
    private var ringSinceMs = 0L

    // Finestra dopo lo squillo in cui il comando vocale di risposta viene ignorato
    private const val ANSWER_COOLDOWN_MS = 4_000L

    private var appCtx: Context? = null

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    @JvmStatic
    fun start(ctx: Context) {
        if (running.getAndSet(true)) return
        appCtx = ctx.applicationContext

        // Registra callback BLE → in-app
        SpiderGlassesCallBle.onCallRinging = {
            // The ring time is stored before the flag is raised, so the cooldown counts from this
            // ring.
            ringSinceMs  = System.currentTimeMillis()
            answerPending = true
            Log.i(TAG, "call ringing — voice answer enabled (say 'Skylex rispondi')")
        }
        SpiderGlassesCallBle.onCallActive = {
            answerPending = false
            Log.i(TAG, "call active")
        }
        SpiderGlassesCallBle.onCallEnded = {
            answerPending = false
            Log.i(TAG, "call ended")
        }

        SpiderGlassesCallBle.start(ctx)
        Log.i(TAG, "bridge started — BLE call-control active")
    }

    @JvmStatic
    fun stop() {
        // This has no running check, so it can be called at any time, even before start().
        running.set(false)
        SpiderGlassesCallBle.stop()
        answerPending = false
        appCtx = null
    }

    // -------------------------------------------------------------------------
    // Voice-triggered call control
    // -------------------------------------------------------------------------

    /**
     * Risponde alla chiamata in arrivo su comando vocale, trascorso il cooldown dallo squillo.
     *
     * @return esito dell'invio BLE 'answer'; false se nessuna chiamata è in attesa o durante il cooldown
     */
    @JvmStatic
    fun onVoiceAnswerCommand(): Boolean {
        if (!answerPending) return false

        val since = System.currentTimeMillis() - ringSinceMs
        // Example: a ring at t=10_000 and a command at t=12_500 give 2_500 < 4_000, so it is
        // ignored; at t=14_000 it is sent.
        if (since < ANSWER_COOLDOWN_MS && ringSinceMs > 0) {
            Log.d(TAG, "answer cooldown — ignoring")
            return false
        }

        Log.i(TAG, "voice answer triggered → sending BLE 'answer'")
        // Cleared before the send, so a failed BLE answer is not retried and later commands return
        // false.
        answerPending = false  // impedisci doppia risposta
        return SpiderGlassesCallBle.answerCall()
    }

    /**
     * Riaggancia la chiamata in arrivo su comando vocale.
     *
     * @return esito dell'invio BLE 'hangup'; false se nessuna chiamata è in attesa
     */
    @JvmStatic
    fun onVoiceHangupCommand(): Boolean {
        // Unlike answer, hangup has no cooldown after the ring.
        if (!answerPending) return false
        Log.i(TAG, "voice hangup triggered → sending BLE 'hangup'")
        answerPending = false
        return SpiderGlassesCallBle.hangupCall()
    }

    @JvmStatic
    fun isAnswerPending(): Boolean = answerPending

    @JvmStatic
    fun isConnected(): Boolean = SpiderGlassesCallBle.isConnected()
}
