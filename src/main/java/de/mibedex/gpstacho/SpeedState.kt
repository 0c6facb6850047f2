/*
 * Speed reading; the default is unavailable, which views show as "--".
 */
package de.mibedex.gpstacho

data class SpeedState(
    val kmh: Int = 0,
    val filteredKmh: Float = 0f,
    val available: Boolean = false
)
