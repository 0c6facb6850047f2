package de.mibedex.gpstacho

import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.SeekBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val metrics get() = app.resources.displayMetrics

    @Before
    fun setUp() {
        Device.setUp()
        ShadowSettings.setCanDrawOverlays(true)
    }

    @After
    fun tearDown() = Device.stopService()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Device.runStartedServices() }

    private fun overlays() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views.filterIsInstance<SpeedPanel>()

    private fun SpeedPanel.params() = layoutParams as WindowManager.LayoutParams

    private fun touch(panel: SpeedPanel, action: Int, x: Float, y: Float) =
        panel.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))

    @Test
    fun mainScreenSwitchesTheOverlayAtItsStoredPlaceAndDragStoresIt() {
        AppPrefs.setOverlayPosition(app, 0, 0, 0.25f, 0.5f)
        val main = start()
        assertEquals(emptyList<SpeedPanel>(), overlays())
        main.window.decorView.button("Overlay einschalten").performClick()
        Device.runStartedServices()
        val panel = overlays().single()
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, panel.params().type)
        assertEquals(Math.round(0.25f * metrics.widthPixels), panel.params().x)
        assertEquals(Math.round(0.5f * metrics.heightPixels), panel.params().y)
        Device.fix(50f)
        assertEquals("31", panel.valueView.text)

        val x = panel.params().x
        val y = panel.params().y
        touch(panel, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(panel, MotionEvent.ACTION_MOVE, 40f, 70f)
        touch(panel, MotionEvent.ACTION_UP, 40f, 70f)
        assertEquals(x + 30, AppPrefs.overlayX(app))
        assertEquals(y + 60, AppPrefs.overlayY(app))
        assertEquals((x + 30f) / metrics.widthPixels, AppPrefs.overlayXFraction(app)!!, 0.0001f)
        assertEquals(x + 30, panel.params().x)

        main.window.decorView.button("Overlay ausschalten").performClick()
        Device.runStartedServices()
        assertEquals(emptyList<SpeedPanel>(), overlays())
        assertFalse(AppPrefs.overlayEnabled(app))
    }

    @Test
    fun enabledOverlayShowsAgainWhenTheAppStarts() {
        AppPrefs.setOverlayEnabled(app, true)
        start()
        assertEquals(AppPrefs.overlayX(app), overlays().single().params().x)
        assertEquals(AppPrefs.overlayY(app), overlays().single().params().y)
    }

    @Test
    fun withoutOverlayPermissionTheButtonAsksForIt() {
        ShadowSettings.setCanDrawOverlays(false)
        val main = start()
        main.window.decorView.button("Overlay einschalten").performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
        assertEquals("package:${app.packageName}", intent.dataString)
        assertFalse(AppPrefs.overlayEnabled(app))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun colourAndScalesReachPrefsAndOpenPanels() {
        AppPrefs.setOverlayEnabled(app, true)
        val main = start()
        val mainPanel = main.window.decorView.first<SpeedPanel>()
        val overlay = overlays().single()

        main.window.decorView.button("Rot").performClick()
        Device.runStartedServices()
        assertEquals(Color.RED, AppPrefs.color(app))
        assertEquals(Color.RED, mainPanel.valueView.currentTextColor)
        assertEquals(Color.RED, overlay.valueView.currentTextColor)

        val (fullscreenBar, overlayBar) = main.window.decorView.all().filterIsInstance<SeekBar>()
        fullscreenBar.progress = fullscreenBar.max
        overlayBar.progress = 5
        Device.runStartedServices()
        assertEquals(AppPrefs.MAX_FULLSCREEN_SCALE, AppPrefs.fullscreenScale(app))
        assertEquals(64f * 2f, mainPanel.valueView.textSize)
        assertEquals(1.5f, AppPrefs.overlayScale(app), 0.001f)
        assertEquals(36f * 1.5f, overlay.valueView.textSize, 0.01f)
    }

    @Test
    fun prefsDefaultsAndClamping() {
        assertEquals(AppPrefs.DEFAULT_COLOR, AppPrefs.color(app))
        assertEquals(4, AppPrefs.overlayX(app))
        assertEquals(80, AppPrefs.overlayY(app))
        assertNull(AppPrefs.overlayXFraction(app))
        assertNull(AppPrefs.overlayYFraction(app))
        assertEquals(1.5f, AppPrefs.fullscreenScale(app))
        assertEquals(1.0f, AppPrefs.overlayScale(app))
        assertFalse(AppPrefs.overlayEnabled(app))

        AppPrefs.setOverlayPosition(app, 1, 2, -0.5f, 1.5f)
        assertEquals(0f, AppPrefs.overlayXFraction(app))
        assertEquals(1f, AppPrefs.overlayYFraction(app))
        AppPrefs.setOverlayScale(app, 3f)
        assertEquals(2.5f, AppPrefs.overlayScale(app))
        AppPrefs.setFullscreenScale(app, 0.5f)
        assertEquals(1.0f, AppPrefs.fullscreenScale(app))

        app.getSharedPreferences("gps_tacho_prefs", Context.MODE_PRIVATE).edit()
            .putFloat("overlay_scale", 3f).putFloat("fullscreen_scale", 9f).putFloat("overlay_x_fraction", 2f).apply()
        assertEquals(2.5f, AppPrefs.overlayScale(app))
        assertEquals(2.0f, AppPrefs.fullscreenScale(app))
        assertEquals(1f, AppPrefs.overlayXFraction(app))
    }
}
