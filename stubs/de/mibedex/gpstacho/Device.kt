/*
 * Prepares Robolectric for the tests, and setUp must run first. runStartedServices turns queued
 * startService intents into one service, and fix moves the looper clock one second ahead before
 * reporting a location.
 */
package de.mibedex.gpstacho

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowEnvironment
import java.time.Duration

/**
 * Stand-in for the phone and its user, the parts that Robolectric leaves to its caller: storage
 * mounted, permissions granted, the media provider registered, started services run as Android runs
 * them, and GPS fixes delivered. Used by the tests and the start, never part of the app.
 */
object Device {
    private var service: ServiceController<SpeedService>? = null
    /**
     * Wall-clock time at the looper clock's zero, so that fixes carry a time that moves with it.
     */
    private var bootTime = 0L

    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        service = null
        bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime()
    }

    /**
     * Android's part in startService: the first start creates the service, each start delivers its
     * intent. Returns the running service.
     */
    fun runStartedServices(): SpeedService? {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(SpeedService::class.java, intent).create().also { service = it }
            // Every start gets flags 0 and start id 0, unlike Android, which gives each start
            // request a new start id.
            controller.withIntent(intent).startCommand(0, 0)
        }
        idle()
        return service?.get()
    }

    fun stopService() {
        service?.destroy()
        service = null
    }

    /**
     * A GPS fix as the receiver reports it, one second after the last; speed in km/h, or null for a
     * fix without a speed.
     */
    fun fix(speedKmh: Float?, latitude: Double = 52.52, longitude: Double = 13.405) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            time = bootTime + SystemClock.elapsedRealtime()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            altitude = 34.0
            speedKmh?.let { speed = it / 3.6f }
        }
        shadowOf(locationManager()).simulateLocation(location)
        idle()
    }

    fun setGpsEnabled(enabled: Boolean) {
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun locationManager() = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
}
