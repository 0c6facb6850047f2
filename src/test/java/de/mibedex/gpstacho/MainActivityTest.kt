package de.mibedex.gpstacho

import android.Manifest
import android.content.pm.PackageManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "de-rDE")
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Device.setUp()
        SpeedBus.publish(SpeedState())
    }

    @After
    fun tearDown() = Device.stopService()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Device.runStartedServices() }

    @Test
    fun gpsFixShowsOnMainScreenAndDashesWithoutOne() {
        val panel = start().window.decorView.first<SpeedPanel>()
        assertEquals("--", panel.valueView.text)
        assertEquals(0.55f, panel.valueView.alpha)
        assertEquals("km/h", panel.unitView.text)

        Device.fix(50f)
        assertEquals("50", panel.valueView.text)
        assertEquals(1f, panel.valueView.alpha)

        Device.setGpsEnabled(false)
        assertEquals("--", panel.valueView.text)
    }

    @Test
    fun speedIsSmoothedAndAFixWithoutSpeedIsUnavailable() {
        start()
        Device.fix(50f)
        Device.fix(60f)
        assertEquals(60, SpeedBus.current.kmh)
        assertEquals(53f, SpeedBus.current.filteredKmh, 0.01f)
        Device.fix(null)
        assertEquals(SpeedState(), SpeedBus.current)
        Device.fix(20f)
        assertEquals(20f, SpeedBus.current.filteredKmh)
    }

    @Test
    fun buttonsOpenFullscreenAndHud() {
        val activity = start()
        for ((label, hud) in listOf("Vollbild" to false, "HUD" to true)) {
            activity.window.decorView.button(label).performClick()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(FullscreenSpeedActivity::class.java.name, intent.component!!.className)
            assertEquals(hud, intent.getBooleanExtra(FullscreenSpeedActivity.EXTRA_HUD, !hud))
        }
    }

    @Test
    fun asksForLocationPermissionAndStartsTheServiceOnceGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        assertNull(shadowOf(app).peekNextStartedService())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertNotNull(Device.runStartedServices())
    }
}
