package de.mibedex.gpstacho

import android.content.Intent
import android.graphics.Color
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "de-rDE")
class FullscreenSpeedActivityTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        SpeedBus.publish(SpeedState())
    }

    private fun open(hud: Boolean) = Robolectric.buildActivity(
        FullscreenSpeedActivity::class.java,
        Intent(context, FullscreenSpeedActivity::class.java).putExtra(FullscreenSpeedActivity.EXTRA_HUD, hud)
    ).setup().get()

    private fun FullscreenSpeedActivity.root() = findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout

    private fun FullscreenSpeedActivity.value() = root().getChildAt(0) as TextView

    @Test
    fun showsSpeedBusStateInLocaleUnitWithScaleAndColourFromPrefs() {
        AppPrefs.setFullscreenScale(context, 2.0f)
        AppPrefs.setColor(context, Color.RED)
        val activity = open(hud = false)
        val unit = activity.root().getChildAt(1) as TextView
        assertEquals("--", activity.value().text)
        assertEquals(0.55f, activity.value().alpha)
        assertEquals("km/h", unit.text)
        assertEquals(360f, activity.value().textSize)
        assertEquals(Color.RED, activity.value().currentTextColor)
        assertEquals(1f, activity.root().scaleX)

        SpeedBus.publish(SpeedState(50, 50f, true))
        Device.idle()
        assertEquals("50", activity.value().text)
        assertEquals(1f, activity.value().alpha)

        SpeedBus.publish(SpeedState())
        Device.idle()
        assertEquals("--", activity.value().text)
    }

    @Test
    fun hudIsMirroredAtFullBrightness() {
        val activity = open(hud = true)
        assertEquals(-1f, activity.root().scaleX)
        assertEquals(1f, activity.window.attributes.screenBrightness)
    }

    @Test
    fun decimalPlaceHidesAt32AndReturnsAt28OnBothDisplays() {
        val activity = open(hud = false)
        val panel = SpeedPanel(context, 64f, 16f, false)
        for ((kmh, shown) in listOf(30f to "30,0", 32f to "32", 30f to "30", 28.5f to "29", 28f to "28,0")) {
            SpeedBus.publish(SpeedState(kmh.toInt(), kmh, true))
            panel.update(SpeedBus.current)
            Device.idle()
            assertEquals("$kmh km/h", shown, activity.value().text)
            assertEquals("$kmh km/h", shown, panel.valueView.text)
        }
    }

    @Test
    fun unitFollowsLocaleAndConverts() {
        assertEquals(SpeedUnit.KMH, SpeedUnits.current(context))
        for (country in listOf("en-rUS", "en-rGB")) {
            RuntimeEnvironment.setQualifiers(country)
            assertEquals(country, SpeedUnit.MPH, SpeedUnits.current(context))
        }
        assertEquals(62, SpeedUnit.MPH.valueFromKmh(100))
        assertEquals(100, SpeedUnit.KMH.valueFromKmh(100))
        assertEquals(62.137f, SpeedUnit.MPH.valueFromKmh(100f), 0.001f)
        Locale.setDefault(Locale.GERMANY)
        assertEquals("62,1", SpeedUnit.MPH.formattedValueFromKmh(100f, true))
        assertEquals("62", SpeedUnit.MPH.formattedValueFromKmh(100f, false))
    }
}
