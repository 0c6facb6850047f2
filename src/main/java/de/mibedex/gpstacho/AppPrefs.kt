/*
 * Stores display settings in one private SharedPreferences file: text color, overlay position in
 * both pixels and screen fractions, overlay and fullscreen scale, and whether the overlay is
 * enabled. Every getter reopens the file through prefs and supplies a default when a key is
 * missing. Each setter makes a single edit with apply, which writes asynchronously. Scale values
 * are clamped to their min and max both when written and when read, so an out-of-range value
 * already in the file still comes back inside the range.
 */
package de.mibedex.gpstacho

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color

object AppPrefs {
    /**
     * Bounds for the two scale settings; SpeedPanel uses the same pairs to clamp scales it is
     * handed directly.
     */
    const val MIN_FULLSCREEN_SCALE = 1.0f
    const val MAX_FULLSCREEN_SCALE = 2.0f
    const val DEFAULT_FULLSCREEN_SCALE = 1.5f
    const val MIN_OVERLAY_SCALE = 1.0f
    const val MAX_OVERLAY_SCALE = 2.5f

    private const val FILE = "gps_tacho_prefs"
    private const val KEY_COLOR = "display_color"
    private const val KEY_OVERLAY_X = "overlay_x"
    private const val KEY_OVERLAY_Y = "overlay_y"
    private const val KEY_OVERLAY_X_FRACTION = "overlay_x_fraction"
    private const val KEY_OVERLAY_Y_FRACTION = "overlay_y_fraction"
    private const val KEY_OVERLAY_SCALE = "overlay_scale"
    private const val KEY_FULLSCREEN_SCALE = "fullscreen_scale"
    private const val KEY_OVERLAY_ENABLED = "overlay_enabled"

    val DEFAULT_COLOR: Int = Color.rgb(0, 255, 102)

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun color(context: Context): Int = prefs(context).getInt(KEY_COLOR, DEFAULT_COLOR)

    fun setColor(context: Context, color: Int) {
        prefs(context).edit().putInt(KEY_COLOR, color).apply()
    }

    fun overlayX(context: Context): Int = prefs(context).getInt(KEY_OVERLAY_X, 4)

    fun overlayY(context: Context): Int = prefs(context).getInt(KEY_OVERLAY_Y, 80)

    /**
     * Returns null rather than 0 when no fraction was ever stored, so a caller can tell an unset
     * position from one at the edge; a stored value is clamped to 0..1.
     */
    fun overlayXFraction(context: Context): Float? {
        val preferences = prefs(context)
        return if (preferences.contains(KEY_OVERLAY_X_FRACTION)) {
            preferences.getFloat(KEY_OVERLAY_X_FRACTION, 0f).coerceIn(0f, 1f)
        } else {
            null
        }
    }

    fun overlayYFraction(context: Context): Float? {
        val preferences = prefs(context)
        return if (preferences.contains(KEY_OVERLAY_Y_FRACTION)) {
            preferences.getFloat(KEY_OVERLAY_Y_FRACTION, 0f).coerceIn(0f, 1f)
        } else {
            null
        }
    }

    /**
     * Writes the pixel and fraction forms together in one edit, so after this call neither
     * fraction getter returns null.
     */
    fun setOverlayPosition(context: Context, x: Int, y: Int, xFraction: Float, yFraction: Float) {
        prefs(context).edit()
            .putInt(KEY_OVERLAY_X, x)
            .putInt(KEY_OVERLAY_Y, y)
            .putFloat(KEY_OVERLAY_X_FRACTION, xFraction.coerceIn(0f, 1f))
            .putFloat(KEY_OVERLAY_Y_FRACTION, yFraction.coerceIn(0f, 1f))
            .apply()
    }

    /**
     * Clamps on read as well, e.g. a stored 3.0 comes back as 2.5; the default 1.0 is also the
     * overlay minimum.
     */
    fun overlayScale(context: Context): Float =
        prefs(context).getFloat(KEY_OVERLAY_SCALE, 1.0f).coerceIn(MIN_OVERLAY_SCALE, MAX_OVERLAY_SCALE)

    fun setOverlayScale(context: Context, scale: Float) {
        prefs(context).edit().putFloat(KEY_OVERLAY_SCALE, scale.coerceIn(MIN_OVERLAY_SCALE, MAX_OVERLAY_SCALE)).apply()
    }

    fun fullscreenScale(context: Context): Float =
        prefs(context).getFloat(KEY_FULLSCREEN_SCALE, DEFAULT_FULLSCREEN_SCALE).coerceIn(MIN_FULLSCREEN_SCALE, MAX_FULLSCREEN_SCALE)

    fun setFullscreenScale(context: Context, scale: Float) {
        prefs(context).edit().putFloat(KEY_FULLSCREEN_SCALE, scale.coerceIn(MIN_FULLSCREEN_SCALE, MAX_FULLSCREEN_SCALE)).apply()
    }

    fun overlayEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_OVERLAY_ENABLED, false)

    fun setOverlayEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_OVERLAY_ENABLED, enabled).apply()
    }
}
