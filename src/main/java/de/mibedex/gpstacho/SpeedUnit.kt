/*
 * Converts speeds given in km/h into this unit as rounded integers, floats, or display strings
 * built on the float conversion.
 */
package de.mibedex.gpstacho

import java.util.Locale
import kotlin.math.roundToInt

enum class SpeedUnit(val label: String) {
    KMH("km/h"),
    MPH("mph");

    fun valueFromKmh(kmh: Int): Int = when (this) {
        KMH -> kmh
        // Rounds after scaling, e.g. 100 km/h becomes 62.13712 and then 62 mph.
        MPH -> (kmh * KMH_TO_MPH).roundToInt()
    }

    fun valueFromKmh(kmh: Float): Float = when (this) {
        KMH -> kmh
        MPH -> kmh * KMH_TO_MPH
    }

    fun formattedValueFromKmh(kmh: Float, oneDecimal: Boolean): String {
        val value = valueFromKmh(kmh)
        return if (oneDecimal) {
            // The default locale picks the decimal separator, so 12.5 may show as "12,5".
            String.format(Locale.getDefault(), "%.1f", value)
        } else {
            value.roundToInt().toString()
        }
    }

    companion object {
        private const val KMH_TO_MPH = 0.6213712f
    }
}
