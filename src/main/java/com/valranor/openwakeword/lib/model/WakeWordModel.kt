/*
 * Names one wake-word model file; its threshold defaults to 0.5.
 */
package com.valranor.openwakeword.lib.model

data class WakeWordModel(
    val name: String,
    val modelPath: String,
    val threshold: Float = 0.5f
)
