package de.mibedex.gpstacho

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "de-rDE")
class TracksTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val files = MediaStore.Files.getContentUri("external_primary")
    private val tracks = "Documents/GPS-Tacho/Tracks/"
    private val raw = "Documents/GPS-Tacho/Rohdaten/"

    @Before
    fun setUp() {
        Device.setUp()
        RecordingBus.publish(RecordingState())
    }

    @After
    fun tearDown() = Device.stopService()

    private fun store(folder: String, name: String, text: String) {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        }
        app.contentResolver.openOutputStream(app.contentResolver.insert(files, values)!!, "wt")!!.use { it.write(text.toByteArray()) }
    }

    private fun names(folder: String): List<String> =
        app.contentResolver.query(files, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), "${MediaStore.MediaColumns.RELATIVE_PATH} = ?", arrayOf(folder), null)!!
            .use { cursor -> generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toList().sorted() }

    private fun read(uri: Uri) = app.contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) }


    private fun openTrackList() = Robolectric.buildActivity(TrackListActivity::class.java).setup().get().also { list ->
        waitUntil { list.window.decorView.texts().any { it.startsWith("Tracks (GPX)") } }
    }

    /**
     * Stats through the track list, for a CSV stored in the raw folder.
     */
    private fun summaryOf(csv: String, name: String = "2024-05-01_08-30-00.csv"): String {
        store(raw, name, csv)
        return TrackStorage.formatTrackSummary(TrackStorage.listTracks(app).single { it.displayName == name })
    }

    @Test
    fun recordingOnMainScreenIsListedSharedAndDeleted() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Device.runStartedServices()
        val record = main.window.decorView.button("Aufnahme starten")
        record.performClick()
        Device.runStartedServices()
        assertTrue(RecordingBus.current.active)
        assertEquals("Aufnahme beenden", record.text)
        Device.fix(36f, 52.5200, 13.4050)
        Device.fix(36f, 52.5201, 13.4050)
        Device.fix(36f, 52.5202, 13.4050)
        record.performClick()
        Device.runStartedServices()
        assertFalse(RecordingBus.current.active)
        assertEquals("Aufnahme starten", record.text)

        val csvName = names(raw).single()
        assertEquals(listOf(csvName.replace(".csv", ".gpx")), names(tracks))
        assertTrue(Regex("\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}\\.csv").matches(csvName))
        assertEquals(emptyList<String>(), TrackStorage.pendingDirectory(app).list()!!.toList())

        main.window.decorView.button("Tracks").performClick()
        assertEquals(TrackListActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        val list = openTrackList()
        val shown = list.window.decorView.texts()
        assertTrue(shown.toString(), shown.contains("Tracks (GPX): Dokumente/GPS-Tacho/Tracks/\nRohdaten (CSV): Dokumente/GPS-Tacho/Rohdaten/"))
        val summary = shown.single { it.contains("Messpunkte") }
        assertTrue(summary, summary.contains("22 m · Dauer 0:02\nFahrt 0:02 · Pause 0:00"))
        assertTrue(summary, summary.contains("Max 36,0 km/h\n3 Messpunkte"))

        list.window.decorView.button("Teilen").performClick()
        val chooser = shadowOf(list).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val shared = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.map(::read)
        assertEquals(2, shared.size)
        val csvLines = shared[0].lines()
        assertEquals("timestamp,latitude,longitude,altitude_m,speed_kmh", csvLines[0])
        assertTrue(csvLines[1], Regex("\\d{4}-\\d{2}-\\d{2}T[^,]+,52\\.52,13\\.405,34\\.00,36\\.00").matches(csvLines[1]))
        assertTrue(shared[1], shared[1].contains("<trkpt lat=\"52.52020000\" lon=\"13.40500000\">"))

        list.window.decorView.button("Löschen").performClick()
        waitUntil { list.window.decorView.texts().contains("Noch keine Tracks aufgezeichnet") }
        assertEquals(emptyList<String>(), names(raw) + names(tracks))
    }

    @Test
    fun withoutExportFolderTheScreenSaysSoAndNothingRecords() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Device.runStartedServices()
        main.window.decorView.button("Aufnahme starten").performClick()
        assertTrue(main.window.decorView.texts().contains("Kein Exportordner verfügbar, Aufnahme nicht möglich"))
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(RecordingBus.current.active)
    }

    @Test
    fun listRecoversPendingRecordingsAndOldLayoutCsvs() {
        val csv = "timestamp,latitude,longitude\n2024-05-01T08:30:00Z,52.5,13.4\n"
        val pending = File(TrackStorage.pendingDirectory(app).apply { mkdirs() }, "track_2024-05-01_08-30-00_2.tmp")
        pending.writeText(csv)
        store(tracks, "2023-01-02_03-04-05.csv", csv)

        val labels = TrackStorage.listTracks(app).map { it.label }
        assertEquals(listOf("01.05.2024 – 08:30:00 (2)", "02.01.2023 – 03:04:05"), labels)
        assertFalse(pending.exists())
        assertEquals(listOf("2023-01-02_03-04-05.csv", "2024-05-01_08-30-00_2.csv"), names(raw))
        assertEquals(listOf("2023-01-02_03-04-05.gpx", "2024-05-01_08-30-00_2.gpx"), names(tracks))
    }

    @Test
    fun csvColumnsBomAndMissingValues() {
        // A BOM before the header, columns in another order, no altitude, a row without coordinates.
        val summary = summaryOf("\uFEFFspeed_kmh,longitude,latitude,timestamp\n" +
            "10,13.4,52.5,2024-05-01T08:30:00Z\n,,,2024-05-01T08:30:05Z\n12,13.4,52.501,2024-05-01T08:30:10+00:00\n")
        assertTrue(summary, summary.endsWith("Max 12,0 km/h\n2 Messpunkte"))
        assertTrue(summary, summary.contains("111 m · Dauer 0:10"))
        // Without latitude or longitude nothing is read, and the entry shows its label only.
        assertEquals("odd-name.csv", summaryOf("timestamp,lat,lon\nx,1,2\n", "odd-name.csv"))
    }

    @Test
    fun movingTimeSkipsSlowPairsAndGapsOver60Seconds() {
        val summary = summaryOf("timestamp,latitude,longitude,speed_kmh\n" +
            "2024-05-01T08:00:00Z,52.5,13.4,20\n" +
            "2024-05-01T08:00:30Z,52.501,13.4,20\n" + // moving: 30 s
            "2024-05-01T08:01:00Z,52.501,13.4,1\n" + // (20 + 1) / 2 still moving: 30 s
            "2024-05-01T08:01:40Z,52.501,13.4,1\n" + // standing: 40 s
            "2024-05-01T08:02:41Z,52.502,13.4,20\n" + // a 61 s gap: not moving time
            "2024-05-01T09:04:46Z,52.502,13.4,20\n") // over an hour later
        assertTrue(summary, summary.contains("Dauer 1:04:46\nFahrt 1:00 · Pause 1:03:46"))
    }

    @Test
    fun gpxEscapesTheTrackName() {
        store(raw, "a&b<c>.csv", "latitude,longitude\n52.5,13.4\n")
        TrackStorage.listTracks(app)
        val gpx = TrackStorage.exportUris(app, TrackStorage.TrackEntry("a&b<c>.csv", "", null)).map(::read).last()
        assertTrue(gpx, gpx.contains("<name>a&amp;b&lt;c&gt;</name>"))
    }

    @Test
    fun fileProviderCoversBothPublicFoldersForOlderAndroid() {
        // On a device the public Documents folder lies in the external storage root.
        for (path in listOf("Documents/GPS-Tacho/Tracks/a.gpx", "Documents/GPS-Tacho/Rohdaten/a.csv")) {
            val uri = FileProvider.getUriForFile(app, app.packageName + ".files", File(Environment.getExternalStorageDirectory(), path))
            assertEquals("${app.packageName}.files", uri.authority)
        }
    }
}
