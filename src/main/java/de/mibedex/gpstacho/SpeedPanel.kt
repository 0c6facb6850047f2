/*
 * Vertical panel showing the speed value above the unit label, built either compact or full size.
 * The compact flag decides which scale range applies, how much padding is added and whether a
 * rounded translucent background is drawn. applyScale and applyColor both rebuild that background,
 * since its corner radius, stroke width and stroke tint depend on scale and color. update formats
 * each SpeedState with the current unit and the same decimal-place hysteresis the fullscreen
 * activity uses.
 */
package de.mibedex.gpstacho

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

class SpeedPanel(
    context: Context,
    private val baseValueSizeSp: Float,
    private val baseUnitSizeSp: Float,
    private val compact: Boolean
) : LinearLayout(context) {

    companion object {
        private const val DECIMAL_MODE_OFF_KMH = 32f
        private const val DECIMAL_MODE_ON_KMH = 28f
    }

    private val valueView = TextView(context)
    private val unitView = TextView(context)
    /**
     * Kept so updateBackground can rebuild the stroke tint after a scale change.
     */
    private var displayColor = AppPrefs.color(context)
    private var displayScale = 1.0f
    private var decimalMode = true

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        valueView.text = "--"
        valueView.gravity = Gravity.CENTER
        valueView.includeFontPadding = false
        valueView.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        unitView.gravity = Gravity.CENTER
        unitView.includeFontPadding = false
        unitView.setTextColor(Color.LTGRAY)
        addView(valueView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(unitView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // Sets sizes, padding and the first background, then the stored color and the last
        // published speed.
        applyScale(1.0f)
        applyColor(displayColor)
        update(SpeedBus.current)
    }

    fun applyColor(color: Int) {
        displayColor = color
        valueView.setTextColor(color)
        updateBackground()
    }

    fun applyScale(scale: Float) {
        displayScale = if (compact) {
            scale.coerceIn(AppPrefs.MIN_OVERLAY_SCALE, AppPrefs.MAX_OVERLAY_SCALE)
        } else {
            scale.coerceIn(AppPrefs.MIN_FULLSCREEN_SCALE, AppPrefs.MAX_FULLSCREEN_SCALE)
        }
        valueView.textSize = baseValueSizeSp * displayScale
        unitView.textSize = baseUnitSizeSp * displayScale
        // Padding is rounded to whole dp before conversion, e.g. compact at scale 2.0 gives 32 dp
        // horizontally and 16 dp vertically.
        val horizontalPadding = ((if (compact) 16f else 28f) * displayScale).roundToInt()
        val verticalPadding = ((if (compact) 8f else 20f) * displayScale).roundToInt()
        setPadding(getDp(horizontalPadding), getDp(verticalPadding), getDp(horizontalPadding), getDp(verticalPadding))
        updateBackground()
        requestLayout()
    }

    private fun updateBackground() {
        // The non-compact panel keeps whatever background it already has.
        if (!compact) return
        background = GradientDrawable().apply {
            cornerRadius = getDp(14) * displayScale
            setColor(Color.argb(210, 0, 0, 0))
            val strokeColor = Color.argb(100, Color.red(displayColor), Color.green(displayColor), Color.blue(displayColor))
            // Stroke width is at least 1 px so it stays visible after rounding on low-density
            // screens.
            setStroke((getDp(1) * displayScale).roundToInt().coerceAtLeast(1), strokeColor)
        }
    }

    fun update(state: SpeedState) {
        val unit = SpeedUnits.current(context)
        unitView.text = unit.label
        if (state.available) {
            // Hysteresis between showing and hiding the decimal place
            if (decimalMode && state.filteredKmh >= DECIMAL_MODE_OFF_KMH) {
                decimalMode = false
            } else if (!decimalMode && state.filteredKmh <= DECIMAL_MODE_ON_KMH) {
                decimalMode = true
            }
            valueView.text = unit.formattedValueFromKmh(state.filteredKmh, decimalMode)
        } else {
            valueView.text = "--"
        }
        valueView.alpha = if (state.available) 1.0f else 0.55f
    }
}
