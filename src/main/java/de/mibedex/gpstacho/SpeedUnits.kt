/*
 * Picks the speed unit for the primary locale of the app's configuration. On Android P and newer
 * it uses the ICU measurement system, and on older versions a fixed country list; currentLocale
 * feeds both paths.
 */
package de.mibedex.gpstacho

import android.content.Context
import android.icu.util.LocaleData
import android.icu.util.ULocale
import android.os.Build
import java.util.Locale

object SpeedUnits {
    fun current(context: Context): SpeedUnit {
        val locale = currentLocale(context)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The US and UK measurement systems both map to mph, and all others fall back to km/h.
            when (LocaleData.getMeasurementSystem(ULocale.forLocale(locale))) {
                LocaleData.MeasurementSystem.US,
                LocaleData.MeasurementSystem.UK -> SpeedUnit.MPH
                else -> SpeedUnit.KMH
            }
        } else {
            // Countries whose road speeds are given in miles per hour
            val countries = setOf("US", "GB", "LR", "MM")
            if (countries.contains(locale.country.uppercase(Locale.ROOT))) {
                SpeedUnit.MPH
            } else {
                SpeedUnit.KMH
            }
        }
    }

    private fun currentLocale(context: Context): Locale {
        val locales = context.resources.configuration.locales
        // An empty locale list falls back to the JVM default locale.
        return if (!locales.isEmpty) locales[0] else Locale.getDefault()
    }
}
