/*
 * Starts the launcher activity from the package's launch intent under Robolectric and prints its
 * screen as text twice: once with no GPS fix, then after a simulated 48 km/h fix. Device.setUp
 * runs first so that the permissions and the media provider exist when the activity starts.
 * runStartedServices then creates the service the activity asked for, so that the fix reaches it.
 */
package de.mibedex.gpstacho

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start: Robolectric plays Android. The launcher activity is started as a tap on the app's icon
 * starts it, on a device (stubs/) whose user granted the location permission; its screen is printed,
 * then once more after a GPS fix. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        Device.setUp()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        Device.runStartedServices()
        println("== ${launcher.simpleName}, no GPS fix yet")
        show(activity.window.decorView)
        Device.fix(48f)
        println("== after a GPS fix at 48 km/h")
        show(activity.window.decorView)
    }

    /**
     * Destroys the service this test left running.
     */
    @After
    fun stop() = Device.stopService()

    private fun show(view: View) {
        // Button is a subclass of TextView, so its branch must come first. A SeekBar with progress
        // 3 of max 10 prints [---|-------].
        when (view) {
            is Button -> println("[${view.text}]")
            is TextView -> if (view.text.isNotEmpty()) println(view.text)
            is SeekBar -> println("[${"-".repeat(view.progress)}|${"-".repeat(view.max - view.progress)}]")
            is ViewGroup -> for (i in 0 until view.childCount) show(view.getChildAt(i))
        }
    }
}
