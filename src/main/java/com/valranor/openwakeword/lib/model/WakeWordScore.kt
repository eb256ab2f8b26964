/*
 * Pairs a model with a score, stamped with wall-clock time at construction.
 */
package com.valranor.openwakeword.lib.model

data class WakeWordScore(
    val model: WakeWordModel,
    val score: Float,
    val timestamp: Long = System.currentTimeMillis()
)
