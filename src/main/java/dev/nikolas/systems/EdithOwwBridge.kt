/*
 * Runs a wake-word engine for the Edith model and turns its detection stream into calls to a
 * callback the caller supplies. start builds the engine and a coroutine scope, sets the running
 * flag and starts the engine. It then collects detections on Dispatchers.Default and applies its
 * own threshold and cooldown before invoking the callback. stop clears the flag, cancels the
 * scope, then stops and releases the engine, and start calls it too when setup throws. All state
 * lives in this singleton, so a start after stop builds a fresh engine and scope.
 */
package dev.nikolas.systems

import android.content.Context
import android.util.Log
import com.valranor.openwakeword.lib.WakeWordEngine
import com.valranor.openwakeword.lib.model.DetectionMode
import com.valranor.openwakeword.lib.model.WakeWordModel
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

object EdithOwwBridge {

    private const val TAG = "EdithOww"

    private val running = AtomicBoolean(false)

    private var scope: CoroutineScope? = null
    private var engine: WakeWordEngine? = null

    private var onWake: (() -> Unit)? = null

    private var lastWakeMs = 0L
    /**
     * Throttles the debug score log to at most one line per 800 ms.
     */
    private var lastLogMs = 0L
    /**
     * Passed to the engine and also rechecked locally before each callback.
     */
    private const val COOLDOWN_MS = 3500L

    /**
     * Used both as the model threshold and as the local score check.
     */
    private const val THRESH = 0.30f

    @JvmStatic
    fun start(ctx: Context, wakeCallback: Runnable): Boolean {
        // An earlier start is kept as is, and the new callback is ignored.
        if (running.get()) return true

        lastWakeMs = 0L
        onWake = { wakeCallback.run() }

        return try {
            val wakeModels = listOf(
                WakeWordModel(
                    name = "Edith",
                    modelPath = "skylex.onnx",
                    threshold = THRESH
                )
            )

            engine = WakeWordEngine(
                context = ctx.applicationContext,
                wakeWords = wakeModels,
                detectionMode = DetectionMode.SINGLE_BEST,
                cooldownMs = COOLDOWN_MS
            )

            scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

            // Set before collecting so the running check does not drop the first detections.
            running.set(true)
            engine?.start()

            scope?.launch {
                engine?.detections?.collect { det ->
                    if (!running.get()) return@collect

                    // With lastWakeMs reset to 0 by start, the first score of 0.30 or more fires;
                    // a second one 2000 ms later is skipped because 2000 is not over 3500.
                    val score = det.score
                    val now = System.currentTimeMillis()

                    // Log non spammoso: utile senza inondare Logcat.
                    if (now - lastLogMs > 800L) {
                        lastLogMs = now
                        Log.d(TAG, "score=$score")
                    }

                    // Soglia e cooldown locali prima di notificare il wake.
                    if (score >= THRESH && now - lastWakeMs > COOLDOWN_MS) {
                        lastWakeMs = now
                        Log.i(TAG, "Edith wake score=$score")
                        onWake?.invoke()
                    }
                }
            }

            true
        } catch (e: Exception) {
            Log.e(TAG, "start failed", e)
            // Undoes whatever was built before the failure, so a later start begins clean.
            stop()
            false
        }
    }

    @JvmStatic
    fun stop() {
        // Cleared first so a detection still being handled skips the callback during cancellation.
        running.set(false)
        try { scope?.cancel() } catch (_: Exception) {}
        scope = null
        try { engine?.stop() } catch (_: Exception) {}
        try { engine?.release() } catch (_: Exception) {}
        engine = null
        onWake = null
    }

    @JvmStatic
    fun isRunning(): Boolean = running.get()
}
