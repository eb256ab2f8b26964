/*
 * Two detection modes; EdithOwwBridge passes SINGLE_BEST to its engine.
 */
package com.valranor.openwakeword.lib.model

enum class DetectionMode {
    SINGLE_BEST,
    ALL
}
