package de.mibedex.gpstacho

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class TrackListActivity : Activity() {
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(getDp(16), getDp(16), getDp(16), getDp(16))
        }
        setContentView(ScrollView(this).apply { addView(list) })
        load()
    }

    /**
     * listTracks reads and may write files, so it runs off the UI thread, after the given action.
     */
    private fun load(action: () -> Unit = {}) {
        Thread {
            action()
            val tracks = TrackStorage.listTracks(this)
            runOnUiThread { show(tracks) }
        }.start()
    }

    private fun show(tracks: List<TrackStorage.TrackEntry>) {
        list.removeAllViews()
        list.addView(text("Tracks (GPX): ${TrackStorage.publicTracksPathLabel()}\nRohdaten (CSV): ${TrackStorage.publicRawPathLabel()}"))
        if (tracks.isEmpty()) list.addView(text("Noch keine Tracks aufgezeichnet"))
        for (entry in tracks) {
            list.addView(text(TrackStorage.formatTrackSummary(entry)))
            list.addView(LinearLayout(this).apply {
                addView(Button(context).apply {
                    text = "Teilen"
                    setOnClickListener { share(entry) }
                })
                addView(Button(context).apply {
                    text = "Löschen"
                    setOnClickListener { load { TrackStorage.deleteTrack(this@TrackListActivity, entry) } }
                })
            })
        }
    }

    private fun text(value: String) = TextView(this).apply {
        text = value
        setPadding(0, getDp(12), 0, getDp(4))
    }

    private fun share(entry: TrackStorage.TrackEntry) {
        val send = Intent(Intent.ACTION_SEND_MULTIPLE)
            .setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(TrackStorage.exportUris(this, entry)))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, "Track teilen"))
    }
}
