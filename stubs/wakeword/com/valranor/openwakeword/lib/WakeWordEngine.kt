/*
 * Stand-in for the openWakeWord engine library, which no package registry serves and which would outgrow its one
 * caller (EdithOwwBridge). It keeps the library's shape: each model's file is opened from the app's assets, and a
 * missing one throws, as the real engine does; skylex.onnx is not shipped, so EdithVoiceEngine goes on to its next
 * backend. It scores nothing: no ONNX runtime runs here and no detection is ever emitted.
 */
package com.valranor.openwakeword.lib

import android.content.Context
import com.valranor.openwakeword.lib.model.DetectionMode
import com.valranor.openwakeword.lib.model.WakeWordDetection
import com.valranor.openwakeword.lib.model.WakeWordModel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class WakeWordEngine(
    context: Context,
    val wakeWords: List<WakeWordModel>,
    val detectionMode: DetectionMode,
    val cooldownMs: Long
) {
    private val models: List<ByteArray> = wakeWords.map { m ->
        context.assets.open(m.modelPath).use { it.readBytes() }
    }
    private val flow = MutableSharedFlow<WakeWordDetection>(extraBufferCapacity = 16)

    val detections: SharedFlow<WakeWordDetection> = flow

    @Volatile
    var isRunning = false
        private set

    fun start() { isRunning = true }

    fun stop() { isRunning = false }

    fun release() { stop() }
}
