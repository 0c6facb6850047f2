package de.mibedex.gpstacho

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import java.io.File
import kotlin.math.roundToInt

class MainActivity : Activity() {
    companion object {
        private const val REQUEST_LOCATION = 1
        private const val REQUEST_STORAGE = 2
        private const val SCALE_STEP = 0.1f
    }

    /**
     * The display colours on offer, the default first.
     */
    private val colors = listOf(
        "Grün" to AppPrefs.DEFAULT_COLOR,
        "Weiß" to Color.WHITE,
        "Gelb" to Color.YELLOW,
        "Cyan" to Color.CYAN,
        "Rot" to Color.RED
    )

    private lateinit var panel: SpeedPanel
    private lateinit var recordButton: Button
    private lateinit var overlayButton: Button
    private lateinit var statusView: TextView

    /**
     * Both buses call listeners on the publishing thread, so updates are posted to the UI thread.
     */
    private val speedListener = object : SpeedBus.Listener {
        override fun onSpeedChanged(state: SpeedState) {
            runOnUiThread { panel.update(state) }
        }
    }
    private val recordingListener = object : RecordingBus.Listener {
        override fun onRecordingChanged(state: RecordingState) {
            runOnUiThread { recordButton.text = if (state.active) "Aufnahme beenden" else "Aufnahme starten" }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(buildUi())
        startSpeedService(null)
    }

    override fun onStart() {
        super.onStart()
        SpeedBus.add(speedListener)
        RecordingBus.add(recordingListener)
    }

    override fun onStop() {
        SpeedBus.remove(speedListener)
        RecordingBus.remove(recordingListener)
        super.onStop()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_LOCATION && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startSpeedService(null)
    }

    private fun buildUi(): View {
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(getDp(16), getDp(16), getDp(16), getDp(16))
        }
        panel = SpeedPanel(this, 64f, 16f, false).apply { applyScale(AppPrefs.fullscreenScale(this@MainActivity)) }
        content.addView(panel, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER_HORIZONTAL })
        content.addView(button("Vollbild") { openFullscreen(false) })
        content.addView(button("HUD") { openFullscreen(true) })
        recordButton = button("Aufnahme starten") { toggleRecording() }
        content.addView(recordButton)
        content.addView(button("Tracks") { startActivity(Intent(this, TrackListActivity::class.java)) })
        overlayButton = button(overlayLabel()) { toggleOverlay() }
        content.addView(overlayButton)
        statusView = TextView(this)
        content.addView(statusView)

        content.addView(TextView(this).apply { text = "Anzeigefarbe" })
        val colorRow = LinearLayout(this)
        for ((name, color) in colors) {
            colorRow.addView(button(name) { changeColor(color) }.apply { setTextColor(color) })
        }
        content.addView(colorRow)
        content.addView(scaleBar("Größe Vollbild", AppPrefs.MIN_FULLSCREEN_SCALE, AppPrefs.MAX_FULLSCREEN_SCALE, AppPrefs.fullscreenScale(this)) {
            AppPrefs.setFullscreenScale(this, it)
            panel.applyScale(it)
        })
        content.addView(scaleBar("Größe Overlay", AppPrefs.MIN_OVERLAY_SCALE, AppPrefs.MAX_OVERLAY_SCALE, AppPrefs.overlayScale(this)) {
            AppPrefs.setOverlayScale(this, it)
            startSpeedService(SpeedService.ACTION_UPDATE_OVERLAY)
        })
        return ScrollView(this).apply { addView(content) }
    }

    private fun button(label: String, onClick: () -> Unit) = Button(this).apply {
        text = label
        setOnClickListener { onClick() }
    }

    /**
     * A seek bar in steps of 0.1 from min to max.
     */
    private fun scaleBar(label: String, min: Float, max: Float, value: Float, onChange: (Float) -> Unit): View {
        val bar = SeekBar(this).apply {
            this.max = ((max - min) / SCALE_STEP).roundToInt()
            progress = ((value - min) / SCALE_STEP).roundToInt()
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = onChange(min + progress * SCALE_STEP)
                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
        }
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = label })
            addView(bar)
        }
    }

    /**
     * Every job of the service needs the location permission, which is asked for first.
     */
    private fun startSpeedService(action: String?, file: File? = null) {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_LOCATION)
            return
        }
        startForegroundService(Intent(this, SpeedService::class.java).setAction(action).putExtra(SpeedService.EXTRA_FILE, file?.path))
    }

    private fun openFullscreen(hud: Boolean) {
        startActivity(Intent(this, FullscreenSpeedActivity::class.java).putExtra(FullscreenSpeedActivity.EXTRA_HUD, hud))
    }

    private fun toggleRecording() {
        if (RecordingBus.current.active) {
            startSpeedService(SpeedService.ACTION_STOP_RECORDING)
            return
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_STORAGE)
            return
        }
        val file = TrackStorage.createPendingFile(this)
        statusView.text = if (file == null) "Kein Exportordner verfügbar, Aufnahme nicht möglich" else ""
        if (file != null) startSpeedService(SpeedService.ACTION_START_RECORDING, file)
    }

    private fun overlayLabel() = if (AppPrefs.overlayEnabled(this)) "Overlay ausschalten" else "Overlay einschalten"

    private fun toggleOverlay() {
        val enable = !AppPrefs.overlayEnabled(this)
        if (enable && !Settings.canDrawOverlays(this)) {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            return
        }
        AppPrefs.setOverlayEnabled(this, enable)
        overlayButton.text = overlayLabel()
        startSpeedService(SpeedService.ACTION_UPDATE_OVERLAY)
    }

    private fun changeColor(color: Int) {
        AppPrefs.setColor(this, color)
        panel.applyColor(color)
        startSpeedService(SpeedService.ACTION_UPDATE_OVERLAY)
    }
}
