/*
 * One detection: its model, score and creation time in epoch milliseconds.
 */
package com.valranor.openwakeword.lib.model

data class WakeWordDetection(
    val model: WakeWordModel,
    val score: Float,
    val timestamp: Long = System.currentTimeMillis()
)
