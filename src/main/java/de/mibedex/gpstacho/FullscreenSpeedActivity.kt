/*
 * Shows the current speed full screen in the stored color and scale, optionally as a HUD that
 * mirrors the layout horizontally and forces maximum window brightness. onCreate builds the views
 * and hides the system bars. onStart registers a SpeedBus listener and onStop removes it, so
 * updates only arrive while the activity is started. Every reading passes through updateSpeed,
 * which sets the unit label and applies the same decimal-place hysteresis as SpeedPanel.
 */
package de.mibedex.gpstacho

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView

class FullscreenSpeedActivity : Activity() {
    companion object {
        const val EXTRA_HUD = "hud"
        /**
         * Decimal hysteresis thresholds in km/h: the decimal place is dropped at 32 or above and
         * comes back only at 28 or below, so speeds between them keep the previous mode and the
         * display doesn't flip back and forth.
         */
        private const val DECIMAL_MODE_OFF_KMH = 32f
        private const val DECIMAL_MODE_ON_KMH = 28f
    }

    private lateinit var valueView: TextView
    private lateinit var unitView: TextView
    private var hud = false
    /**
     * SpeedBus calls this on whatever thread publishes, and also immediately inside SpeedBus.add,
     * so the update is moved to the UI thread and skipped until both views exist.
     */
    private val speedListener = object : SpeedBus.Listener {
        override fun onSpeedChanged(state: SpeedState) {
            runOnUiThread { if (::valueView.isInitialized && ::unitView.isInitialized) updateSpeed(state) }
        }
    }
    /**
     * Starts true, so a first reading below 32 km/h shows a decimal place.
     */
    private var decimalMode = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hud = intent.getBooleanExtra(EXTRA_HUD, false)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK
        if (hud) window.attributes = window.attributes.apply { screenBrightness = 1f }
        setContentView(buildUi())
        // Posted so the bars are hidden once the decor view is attached; onWindowFocusChanged
        // hides them again whenever focus returns.
        window.decorView.post { hideSystemBars() }
    }

    override fun onStart() {
        super.onStart()
        SpeedBus.add(speedListener)
    }

    override fun onStop() {
        SpeedBus.remove(speedListener)
        super.onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemBars()
    }

    private fun buildUi(): View {
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        // HUD mode mirrors the whole layout horizontally
        if (hud) root.scaleX = -1f

        val baseValueSize = 180f
        val baseUnitSize = 30f
        // Both text sizes scale with the stored fullscreen scale, e.g. the default 1.5 gives 270
        // sp for the value and 45 sp for the unit.
        val scale = AppPrefs.fullscreenScale(this)
        val displayColor = AppPrefs.color(this)
        valueView = TextView(this).apply {
            text = "--"
            gravity = Gravity.CENTER
            includeFontPadding = false
            setSingleLine(true)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setTextColor(displayColor)
            textSize = baseValueSize * scale
        }
        root.addView(valueView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        unitView = TextView(this).apply {
            gravity = Gravity.CENTER
            includeFontPadding = false
            setSingleLine(true)
            setTextColor(Color.LTGRAY)
            textSize = baseUnitSize * scale
            setPadding(getDp(12), getDp(4), getDp(12), getDp(4))
        }
        root.addView(unitView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = getDp(8) })

        root.addView(TextView(this).apply {
            text = if (hud) "HUD · Zurück zum Beenden" else "Vollbild · Zurück zum Beenden"
            setTextColor(Color.DKGRAY)
            textSize = 12f
            gravity = Gravity.CENTER
            setPadding(getDp(12), getDp(8), getDp(12), getDp(8))
        }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = getDp(8) })

        // Runs only after both views are assigned because updateSpeed writes to both; it shows the
        // last published state before the listener is attached.
        updateSpeed(SpeedBus.current)
        return root
    }

    private fun updateSpeed(state: SpeedState) {
        val unit = SpeedUnits.current(this)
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
        // Dims the value to 55% opacity whenever no speed is available.
        valueView.alpha = if (state.available) 1.0f else 0.55f
    }

    private fun hideSystemBars() {
        // API 30 and newer hide the bars through the insets controller, with a swipe showing them
        // briefly; if that controller is null nothing is hidden. Older versions use the deprecated
        // immersive-sticky flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.decorView.windowInsetsController?.let {
                it.hide(WindowInsets.Type.systemBars())
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }
    }
}
