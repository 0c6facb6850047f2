/*
 * Manages recorded GPS tracks. A recording first goes to a temporary file in app-private storage.
 * Finalizing copies it unchanged as a CSV into a public raw-data folder and converts it into a GPX
 * file in a public tracks folder, deleting the temporary file only after both writes succeed.
 * Every public read, write, lookup and delete branches on the platform version: from Android Q on
 * it uses MediaStore rows matched by relative path and display name, and below Q it uses plain
 * files under the public Documents directory. listTracks first tidies storage (recovers leftover
 * temporary files, moves CSVs out of the old layout, adds missing GPX files), then lists the raw
 * CSVs newest first and parses each one into statistics. CSV and GPX of one track share a base
 * name, so lookup, export and delete pair them by swapping the extension.
 */
package de.mibedex.gpstacho

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.BufferedWriter
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

object TrackStorage {
    private const val TRACKS_FOLDER = "Tracks"
    private const val RAW_FOLDER = "Rohdaten"
    private const val APP_FOLDER = "GPS-Tacho"

    /**
     * A pair of neighbouring points counts as moving in calculateStats when their averaged speed
     * is at least this value.
     */
    private const val MOVING_THRESHOLD_KMH = 2.0

    /**
     * Group 1 captures the yyyy-MM-dd_HH-mm-ss timestamp written by createPendingFile, and group 2
     * captures the optional collision counter. Files without the .tmp suffix never match, so
     * recovery ignores anything else in the pending folder.
     */
    private val pendingNamePattern = Regex("^track_(\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2})(?:_(\\d+))?\\.tmp$")
    /**
     * Groups 1 to 6 are the date and time parts and group 7 is the optional counter.
     * formatDisplayLabel is the only user, and it falls back to the raw name when a file does not
     * match.
     */
    private val finalCsvNamePattern = Regex("^(\\d{4})-(\\d{2})-(\\d{2})_(\\d{2})-(\\d{2})-(\\d{2})(?:_(\\d+))?\\.csv$")

    /**
     * displayName is the CSV file name and is the key from which the matching GPX name is derived.
     * stats is null when the CSV could not be read or has no usable point.
     */
    data class TrackEntry(
        val displayName: String,
        val label: String,
        val stats: TrackStats?
    )

    /**
     * Distances are in metres, durations in whole seconds and speeds in km/h. calculateStats caps
     * moving time at the total, so moving plus stopped equals the total duration.
     */
    data class TrackStats(
        val distanceMeters: Double,
        val totalDurationSeconds: Long,
        val movingDurationSeconds: Long,
        val stoppedDurationSeconds: Long,
        val averageKmh: Double,
        val movingAverageKmh: Double,
        val maxKmh: Double,
        val pointCount: Int
    )

    /**
     * Holds one parsed CSV row. Rows without valid latitude and longitude are dropped while
     * parsing, whereas time, altitude and speed become null when their column is missing or
     * unparsable.
     */
    private data class CsvPoint(
        val time: Instant?,
        val latitude: Double,
        val longitude: Double,
        val altitudeMeters: Double?,
        val speedKmh: Double?
    )

    /**
     * From Q on no permission is checked because writes go through MediaStore; below Q direct file
     * access needs the write permission. Callers use this as a gate: createPendingFile returns
     * null and listTracks returns an empty list when it is false.
     */
    fun hasExportDirectory(context: Context): Boolean {
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
            return false
        }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            true
        } else {
            context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Recordings stay in private storage until finalized, so a failed publish leaves them for a
     * later recoverPendingTracks run.
     */
    fun pendingDirectory(context: Context): File {
        return File(context.filesDir, "tracks_pending")
    }

    /**
     * Only picks a free path; the file itself is created by whoever writes to it.
     */
    fun createPendingFile(context: Context): File? {
        if (!hasExportDirectory(context)) return null

        val dir = pendingDirectory(context)
        if (!dir.exists() && !dir.mkdirs()) return null

        // The timestamp has second resolution, so two recordings started within one second
        // collide. The loop then tries track_<ts>_2.tmp, track_<ts>_3.tmp and so on until a name
        // is free.
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")
        val timestamp = LocalDateTime.now().format(formatter)
        var file = File(dir, "track_$timestamp.tmp")
        var counter = 2
        while (file.exists()) {
            file = File(dir, "track_${timestamp}_$counter.tmp")
            counter++
        }
        return file
    }

    /**
     * Returns false without deleting when the name does not match or either write fails, so the
     * temporary file survives for the next recovery. For example, track_<ts>_2.tmp yields base
     * name <ts>_2 and the files <ts>_2.csv and <ts>_2.gpx.
     */
    fun finalizePendingTrack(context: Context, pendingFile: File): Boolean {
        if (!pendingFile.exists() || !pendingFile.isFile) return false

        val match = pendingNamePattern.matchEntire(pendingFile.name) ?: return false
        // Group 2 is empty when the name has no counter, and then no underscore is added.
        val suffix = match.groupValues[2].let { if (it.isEmpty()) "" else "_$it" }
        val baseName = match.groupValues[1] + suffix
        val csvName = "$baseName.csv"
        val gpxName = "$baseName.gpx"

        // CSV + GPX erzeugen, erst danach die temporäre Datei löschen
        if (!writePublicFile(context, rawRelativePath(), csvName, MIME_CSV) { output ->
                FileInputStream(pendingFile).use { input -> input.copyTo(output) }
            }
        ) return false

        // The temporary file is opened a second time because writeGpx consumes its own stream. If
        // this step fails, the CSV already written stays, and a retry overwrites it: an existing
        // MediaStore row is reused and a legacy file is rewritten.
        if (!writePublicFile(context, tracksRelativePath(), gpxName, MIME_GPX) { output ->
                FileInputStream(pendingFile).use { input -> writeGpx(input, output, baseName) }
            }
        ) return false

        // The result of delete is ignored. If deletion fails, the next recovery publishes the same
        // names again and overwrites them.
        pendingFile.delete()
        return true
    }

    fun recoverPendingTracks(context: Context) {
        if (!hasExportDirectory(context)) return
        val pendingDir = pendingDirectory(context)
        if (!pendingDir.exists()) return

        // Names begin with the timestamp, so sorting by name finalizes tracks in chronological
        // order. A null listing ends recovery, and each file's failure is ignored so the others
        // still run.
        val files = pendingDir.listFiles()?.filter { it.isFile && pendingNamePattern.matches(it.name) }?.sortedBy { it.name }
            ?: return

        for (file in files) {
            finalizePendingTrack(context, file)
        }
    }

    /**
     * Order matters. Recovery runs first so freshly published CSVs are present. Migration then
     * moves old-layout CSVs, and ensureGpxForRawTracks runs last to cover any raw CSV still
     * lacking a GPX.
     */
    fun prepareStoredTracks(context: Context) {
        if (!hasExportDirectory(context)) return
        recoverPendingTracks(context)
        migrateOldCsvLayout(context)
        ensureGpxForRawTracks(context)
    }

    /**
     * Every call runs the full preparation, so listing can write and delete files. Each CSV is
     * then read completely to compute its statistics.
     */
    fun listTracks(context: Context): List<TrackEntry> {
        if (!hasExportDirectory(context)) return emptyList()

        prepareStoredTracks(context)

        val files = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            listMediaStoreFiles(context, rawRelativePath(), ".csv")
        } else {
            listLegacyFiles(rawLegacyDirectory(), ".csv")
        }.sortedByDescending { it.displayName }

        return files.map { file ->
            TrackEntry(
                displayName = file.displayName,
                label = formatDisplayLabel(file.displayName),
                stats = readStats(context, file)
            )
        }
    }

    /**
     * Used only as text for the user. Unlike tracksRelativePath, it uses a fixed folder label
     * instead of Environment.DIRECTORY_DOCUMENTS.
     */
    fun publicTracksPathLabel(): String = "Dokumente/$APP_FOLDER/$TRACKS_FOLDER/"

    fun publicRawPathLabel(): String = "Dokumente/$APP_FOLDER/$RAW_FOLDER/"

    /**
     * The GPX is deleted first; if that fails the CSV is kept, so the track still appears in the
     * list. deletePublicFile treats a missing file as deleted, so a track without a GPX can still
     * be removed.
     */
    fun deleteTrack(context: Context, entry: TrackEntry): Boolean {
        val gpxName = entry.displayName.removeSuffixIgnoreCase(".csv") + ".gpx"
        val gpxDeleted = deletePublicFile(context, tracksRelativePath(), tracksLegacyDirectory(), gpxName)
        if (!gpxDeleted) return false
        return deletePublicFile(context, rawRelativePath(), rawLegacyDirectory(), entry.displayName)
    }

    /**
     * Returns zero, one or two URIs, and missing files are silently left out.
     * FileProvider.getUriForFile needs a provider registered under this authority whose paths
     * cover both directories.
     */
    fun exportUris(context: Context, entry: TrackEntry): List<Uri> {
        val csvName = entry.displayName
        val gpxName = csvName.removeSuffixIgnoreCase(".csv") + ".gpx"

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            listOfNotNull(
                findMediaStoreUri(context, rawRelativePath(), csvName),
                findMediaStoreUri(context, tracksRelativePath(), gpxName)
            )
        } else {
            val authority = context.packageName + ".files"
            val csvFile = File(rawLegacyDirectory(), csvName)
            val gpxFile = File(tracksLegacyDirectory(), gpxName)
            buildList {
                if (csvFile.isFile) add(FileProvider.getUriForFile(context, authority, csvFile))
                if (gpxFile.isFile) add(FileProvider.getUriForFile(context, authority, gpxFile))
            }
        }
    }

    /**
     * Without stats only the label is returned.
     */
    fun formatTrackSummary(entry: TrackEntry): String {
        val details = formatTrackDetails(entry)
        return if (details.isEmpty()) entry.label else "${entry.label}\n$details"
    }

    /**
     * Decimal commas come from the German locale. For example, 1534.2 m gives "1,53 km", while
     * 812.6 m stays below 1000 and gives "813 m".
     */
    fun formatTrackDetails(entry: TrackEntry): String {
        val stats = entry.stats ?: return ""
        val distance = if (stats.distanceMeters >= 1000) {
            String.format(Locale.GERMANY, "%.2f km", stats.distanceMeters / 1000.0)
        } else {
            "${stats.distanceMeters.roundToInt()} m"
        }
        val avg = String.format(Locale.GERMANY, "%.1f", stats.averageKmh)
        val moving = String.format(Locale.GERMANY, "%.1f", stats.movingAverageKmh)
        val max = String.format(Locale.GERMANY, "%.1f", stats.maxKmh)
        val duration = formatDuration(stats.totalDurationSeconds)
        val movingDuration = formatDuration(stats.movingDurationSeconds)
        val stopped = formatDuration(stats.stoppedDurationSeconds)
        return buildString {
            append("$distance · Dauer $duration")
            append("\nFahrt $movingDuration · Pause $stopped")
            append("\nØ $avg km/h · Ø Fahrt $moving km/h")
            append("\nMax $max km/h")
            append("\n${stats.pointCount} Messpunkte")
        }
    }

    /**
     * The same string, including the trailing slash, is used both for inserts and for equality
     * matches in queries, so the two must stay identical.
     */
    private fun tracksRelativePath() = "${Environment.DIRECTORY_DOCUMENTS}/$APP_FOLDER/$TRACKS_FOLDER/"

    private fun rawRelativePath() = "${Environment.DIRECTORY_DOCUMENTS}/$APP_FOLDER/$RAW_FOLDER/"

    /**
     * Used only below Q for direct file access; the same folders are reached from Q on through the
     * relative paths.
     */
    private fun tracksLegacyDirectory(): File {
        val base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        return File(base, "$APP_FOLDER/$TRACKS_FOLDER")
    }

    private fun rawLegacyDirectory(): File {
        val base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        return File(base, "$APP_FOLDER/$RAW_FOLDER")
    }

    /**
     * Returns true when there is nothing to delete, either because no row is found or because the
     * file is missing. From Q on it succeeds only if the resolver reports at least one deleted
     * row, and any exception yields false.
     */
    private fun deletePublicFile(context: Context, relativePath: String, legacyDirectory: File, displayName: String): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val uri = findMediaStoreUri(context, relativePath, displayName) ?: return true
            try {
                context.contentResolver.delete(uri, null, null) > 0
            } catch (_: Exception) {
                false
            }
        } else {
            val file = File(legacyDirectory, displayName)
            !file.exists() || file.delete()
        }
    }

    /**
     * Below Q the directory is chosen by comparing against rawRelativePath, so any other path
     * lands in the tracks folder.
     */
    private fun writePublicFile(
        context: Context,
        relativePath: String,
        displayName: String,
        mimeType: String,
        writer: (OutputStream) -> Unit
    ): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            writeMediaStoreFile(context, relativePath, displayName, mimeType, writer)
        } else {
            val dir = if (relativePath == rawRelativePath()) rawLegacyDirectory() else tracksLegacyDirectory()
            writeLegacyFile(dir, displayName, writer)
        }
    }

    /**
     * An existing row is reused and truncated via mode "wt". A new row is inserted with IS_PENDING
     * set to 1 and published after the write by setting it to 0. On failure only a row created in
     * this call is deleted, so a reused row may remain partly written.
     */
    private fun writeMediaStoreFile(
        context: Context,
        relativePath: String,
        displayName: String,
        mimeType: String,
        writer: (OutputStream) -> Unit
    ): Boolean {
        val resolver = context.contentResolver
        // Lookup and listing use the same volume, so the IDs they return fit this collection.
        val collection = MediaStore.Files.getContentUri("external_primary")
        var uri = findMediaStoreUri(context, relativePath, displayName)
        var created: Uri? = null
        if (uri == null) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            uri = try {
                resolver.insert(collection, values)
            } catch (_: Exception) {
                null
            }
            created = uri
            if (uri == null) return false
        }

        return try {
            // A null stream is turned into an exception, so the catch block handles it like any
            // other write failure.
            resolver.openOutputStream(uri, "wt")?.use { output ->
                writer(output)
            } ?: throw IllegalStateException("Zieldatei konnte nicht geöffnet werden")

            if (created != null) {
                val publishValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.IS_PENDING, 0)
                }
                // The update results are ignored and do not change the returned value.
                resolver.update(uri, publishValues, null, null)
            } else {
                val updateValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                }
                // A reused row gets its MIME type rewritten in case it differs.
                resolver.update(uri, updateValues, null, null)
            }
            true
        } catch (_: Exception) {
            if (created != null) {
                try {
                    resolver.delete(uri, null, null)
                } catch (_: Exception) {
                }
            }
            false
        }
    }

    /**
     * Creates the directory if needed and overwrites any existing file. A writer that throws can
     * leave a partial file behind, because nothing removes it.
     */
    private fun writeLegacyFile(
        directory: File,
        displayName: String,
        writer: (OutputStream) -> Unit
    ): Boolean {
        if (!directory.exists() && !directory.mkdirs()) return false
        val file = File(directory, displayName)
        return try {
            file.outputStream().use { output -> writer(output) }
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Only the first matching row is used. A failed query returns null, which callers treat as
     * absent: deletePublicFile then reports success, and writeMediaStoreFile inserts a new row.
     */
    private fun findMediaStoreUri(context: Context, relativePath: String, displayName: String): Uri? {
        val collection = MediaStore.Files.getContentUri("external_primary")
        val projection = arrayOf(MediaStore.MediaColumns._ID)
        val selection = "${MediaStore.MediaColumns.RELATIVE_PATH} = ? AND ${MediaStore.MediaColumns.DISPLAY_NAME} = ?"
        val args = arrayOf(relativePath, displayName)
        return try {
            context.contentResolver.query(collection, projection, selection, args, null)?.use { cursor ->
                if (!cursor.moveToFirst()) return null
                val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID))
                ContentUris.withAppendedId(collection, id)
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Keeps rows whose name ends with the extension, ignoring case, and skips rows with a null
     * name. Any query error gives an empty list, so a failure looks like an empty folder.
     */
    private fun listMediaStoreFiles(context: Context, relativePath: String, extension: String): List<StoredFile> {
        val collection = MediaStore.Files.getContentUri("external_primary")
        val projection = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME)
        val selection = "${MediaStore.MediaColumns.RELATIVE_PATH} = ?"
        val args = arrayOf(relativePath)
        val results = mutableListOf<StoredFile>()
        try {
            context.contentResolver.query(collection, projection, selection, args, "${MediaStore.MediaColumns.DISPLAY_NAME} DESC")?.use { cursor ->
                val idIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                val nameIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                while (cursor.moveToNext()) {
                    val name = cursor.getString(nameIndex) ?: continue
                    if (!name.endsWith(extension, ignoreCase = true)) continue
                    val id = cursor.getLong(idIndex)
                    results.add(StoredFile(uri = ContentUris.withAppendedId(collection, id), file = null, displayName = name))
                }
            }
        } catch (_: Exception) {
            return emptyList()
        }
        return results
    }

    /**
     * The result is unordered, and a directory that cannot be listed gives an empty list.
     */
    private fun listLegacyFiles(directory: File, extension: String): List<StoredFile> {
        val files = directory.listFiles() ?: return emptyList()
        return files
            .asSequence()
            .filter { it.isFile && it.name.endsWith(extension, ignoreCase = true) }
            .map { StoredFile(uri = null, file = it, displayName = it.name) }
            .toList()
    }

    private fun migrateOldCsvLayout(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            migrateMediaStoreOldCsvLayout(context)
        } else {
            migrateLegacyOldCsvLayout()
        }
    }

    /**
     * In the old layout CSVs sat in the tracks folder. Each one is read, copied to the raw folder,
     * and converted to a GPX in the tracks folder. The old CSV is deleted only after the GPX is
     * written, so any failure leaves it for the next run.
     */
    private fun migrateMediaStoreOldCsvLayout(context: Context) {
        val oldCsvFiles = listMediaStoreFiles(context, tracksRelativePath(), ".csv")
        for (file in oldCsvFiles) {
            val uri = file.uri ?: continue
            val bytes = try {
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            } catch (_: Exception) {
                null
            } ?: continue

            val csvCopied = writePublicFile(context, rawRelativePath(), file.displayName, MIME_CSV) { output ->
                output.write(bytes)
            }
            if (!csvCopied) continue

            val gpxName = file.displayName.removeSuffixIgnoreCase(".csv") + ".gpx"
            // For example, "A.CSV" gives gpxName "A.gpx" and baseName "A".
            val baseName = gpxName.removeSuffix(".gpx")
            val gpxWritten = writePublicFile(context, tracksRelativePath(), gpxName, MIME_GPX) { output ->
                ByteArrayInputStream(bytes).use { input -> writeGpx(input, output, baseName) }
            }
            if (gpxWritten) {
                try {
                    context.contentResolver.delete(uri, null, null)
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * Same steps as the MediaStore variant, using plain files below Q.
     */
    private fun migrateLegacyOldCsvLayout() {
        val oldDir = tracksLegacyDirectory()
        val newRawDir = rawLegacyDirectory()
        val files = oldDir.listFiles()?.filter { it.isFile && it.name.endsWith(".csv", ignoreCase = true) } ?: return

        for (file in files) {
            val bytes = try {
                file.readBytes()
            } catch (_: Exception) {
                continue
            }
            val name = file.name
            val csvCopied = writeLegacyFile(newRawDir, name) { output -> output.write(bytes) }
            if (!csvCopied) continue

            val gpxName = name.removeSuffixIgnoreCase(".csv") + ".gpx"
            val baseName = gpxName.removeSuffix(".gpx")
            val gpxWritten = writeLegacyFile(oldDir, gpxName) { output ->
                ByteArrayInputStream(bytes).use { input -> writeGpx(input, output, baseName) }
            }
            if (gpxWritten) {
                file.delete()
            }
        }
    }

    /**
     * Generates a GPX for every raw CSV that has no GPX with the same base name. The write result
     * is ignored, so a failed conversion is simply retried on the next call.
     */
    private fun ensureGpxForRawTracks(context: Context) {
        val raw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            listMediaStoreFiles(context, rawRelativePath(), ".csv")
        } else {
            listLegacyFiles(rawLegacyDirectory(), ".csv")
        }

        for (entry in raw) {
            val gpxName = entry.displayName.removeSuffixIgnoreCase(".csv") + ".gpx"
            val exists = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                findMediaStoreUri(context, tracksRelativePath(), gpxName) != null
            } else {
                File(tracksLegacyDirectory(), gpxName).exists()
            }
            if (exists) continue

            val bytes = readStoredBytes(context, entry) ?: continue
            val baseName = gpxName.removeSuffix(".gpx")
            writePublicFile(context, tracksRelativePath(), gpxName, MIME_GPX) { output ->
                ByteArrayInputStream(bytes).use { input -> writeGpx(input, output, baseName) }
            }
        }
    }

    /**
     * Exactly one source is expected. Read errors give null, and callers then skip the entry.
     */
    private fun readStoredBytes(context: Context, stored: StoredFile): ByteArray? {
        return try {
            val uri = stored.uri
            if (uri != null) {
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            } else {
                stored.file?.readBytes()
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Any read or parse exception yields null, and the track is then listed without statistics.
     */
    private fun readStats(context: Context, stored: StoredFile): TrackStats? {
        return try {
            val input = when {
                stored.uri != null -> context.contentResolver.openInputStream(stored.uri) ?: return null
                stored.file != null -> stored.file.inputStream()
                else -> return null
            }
            input.use { calculateStats(it) }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Max speed comes only from the recorded speed column, not from positions. Distance is summed
     * over every consecutive pair, even where timestamps are missing or a gap is skipped below.
     */
    private fun calculateStats(input: InputStream): TrackStats? {
        val points = readCsvPoints(input)
        if (points.isEmpty()) return null

        var maxSpeed = 0.0
        for (point in points) {
            maxSpeed = maxOf(maxSpeed, point.speedKmh ?: 0.0)
        }

        var totalDistance = 0.0
        var movingSeconds = 0.0

        for (i in 1 until points.size) {
            val previous = points[i - 1]
            val current = points[i]

            val distance = haversineMeters(
                previous.latitude,
                previous.longitude,
                current.latitude,
                current.longitude
            )
            totalDistance += distance

            val previousTime = previous.time
            val currentTime = current.time
            if (previousTime == null || currentTime == null) continue

            // Abstände über 60 s gelten als Lücke und zählen nicht zur Fahrzeit
            val dtSeconds = Duration.between(previousTime, currentTime).toMillis() / 1000.0
            // Zero, negative and longer intervals add no moving time, but their distance was
            // already counted.
            if (dtSeconds <= 0.0 || dtSeconds > 60.0) continue

            val pairSpeedKmh = if (dtSeconds > 0.0) (distance / dtSeconds) * 3.6 else 0.0
            // Recorded speeds are preferred, and a missing side falls back to the speed derived
            // from distance and time. For example, 50 m in 10 s gives 18 km/h; with a recorded 1.0
            // and one missing value, (1.0 + 18) / 2 = 9.5, which counts as moving.
            val averagePairSpeed = ((previous.speedKmh ?: pairSpeedKmh) + (current.speedKmh ?: pairSpeedKmh)) / 2.0
            if (averagePairSpeed >= MOVING_THRESHOLD_KMH) {
                movingSeconds += dtSeconds
            }
        }

        // The total spans the first to the last timestamped point and includes gaps.
        val start = points.firstNotNullOfOrNull { it.time }
        val end = points.asReversed().firstNotNullOfOrNull { it.time }
        val totalSeconds = if (start != null && end != null) {
            Duration.between(start, end).seconds.coerceAtLeast(0)
        } else {
            0L
        }

        // For example, with 600 s total and 412.6 moving seconds, moving becomes 413, stopped
        // becomes 187, and the average speed uses the full 600 s.
        val movingDuration = movingSeconds.roundToInt().toLong().coerceAtMost(totalSeconds)
        val stoppedDuration = (totalSeconds - movingDuration).coerceAtLeast(0)
        val averageKmh = if (totalSeconds > 0) (totalDistance / totalSeconds.toDouble()) * 3.6 else 0.0
        val movingAverageKmh = if (movingDuration > 0) (totalDistance / movingDuration.toDouble()) * 3.6 else 0.0

        return TrackStats(
            distanceMeters = totalDistance,
            totalDurationSeconds = totalSeconds,
            movingDurationSeconds = movingDuration,
            stoppedDurationSeconds = stoppedDuration,
            averageKmh = averageKmh,
            movingAverageKmh = movingAverageKmh,
            maxKmh = maxSpeed,
            pointCount = points.size
        )
    }

    /**
     * Column order is free and a leading byte-order mark is stripped. Without latitude or
     * longitude headers the result is empty. Rows are split on every comma with no quote handling,
     * so values must not contain commas.
     */
    private fun readCsvPoints(input: InputStream): List<CsvPoint> {
        val reader = input.bufferedReader(Charsets.UTF_8)
        val headerLine = reader.readLine()?.removePrefix("\uFEFF") ?: return emptyList()
        val headers = headerLine.split(',').map { it.trim() }
        val timestampIndex = headers.indexOf("timestamp")
        val latitudeIndex = headers.indexOf("latitude")
        val longitudeIndex = headers.indexOf("longitude")
        val altitudeIndex = headers.indexOf("altitude_m")
        val speedIndex = headers.indexOf("speed_kmh")
        if (latitudeIndex < 0 || longitudeIndex < 0) return emptyList()

        val points = mutableListOf<CsvPoint>()
        reader.forEachLine { line ->
            if (line.isBlank()) return@forEachLine
            val columns = line.split(',')
            val latitude = columns.getOrNull(latitudeIndex)?.trim()?.toDoubleOrNull() ?: return@forEachLine
            val longitude = columns.getOrNull(longitudeIndex)?.trim()?.toDoubleOrNull() ?: return@forEachLine
            // indexOf gives -1 for a missing header, and getOrNull(-1) is null, so absent optional
            // columns simply yield null values.
            val time = columns.getOrNull(timestampIndex)?.trim()?.takeIf { it.isNotEmpty() }?.let(::parseTimestamp)
            val altitude = columns.getOrNull(altitudeIndex)?.trim()?.toDoubleOrNull()
            val speed = columns.getOrNull(speedIndex)?.trim()?.toDoubleOrNull()
            points.add(CsvPoint(time, latitude, longitude, altitude, speed))
        }
        return points
    }

    /**
     * Numbers use Locale.US so the decimal separator is a dot. Times are written in the device's
     * default zone with its offset.
     */
    private fun writeGpx(input: InputStream, output: OutputStream, baseName: String) {
        val points = readCsvPoints(input)
        val writer = BufferedWriter(output.writer(Charsets.UTF_8))
        writer.appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
        writer.appendLine("""<gpx version="1.1" creator="GPS-Tacho" xmlns="http://www.topografix.com/GPX/1/1">""")
        writer.appendLine("  <trk>")
        writer.appendLine("    <name>${xmlEscape(baseName)}</name>")
        writer.appendLine("    <trkseg>")
        for (point in points) {
            writer.appendLine(
                String.format(
                    Locale.US,
                    "      <trkpt lat=\"%.8f\" lon=\"%.8f\">",
                    point.latitude,
                    point.longitude
                )
            )
            point.altitudeMeters?.let { altitude ->
                writer.appendLine(String.format(Locale.US, "        <ele>%.2f</ele>", altitude))
            }
            point.time?.let { time ->
                val zoned = time.atZone(ZoneId.systemDefault())
                val isoTime = zoned.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                writer.appendLine("        <time>${xmlEscape(isoTime)}</time>")
            }
            writer.appendLine("      </trkpt>")
        }
        writer.appendLine("    </trkseg>")
        writer.appendLine("  </trk>")
        writer.appendLine("</gpx>")
        // The writer is flushed but not closed; closing the stream is left to the caller's use
        // block.
        writer.flush()
    }

    /**
     * Values that neither parser accepts become null, so the point keeps its position but counts
     * as untimed.
     */
    private fun parseTimestamp(value: String): Instant? {
        return try {
            OffsetDateTime.parse(value).toInstant()
        } catch (_: Exception) {
            try {
                Instant.parse(value)
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * Great-circle distance on a sphere. For example, 0.001° of latitude difference gives about
     * 111 m.
     */
    private fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val earthRadiusMeters = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val radLat1 = Math.toRadians(lat1)
        val radLat2 = Math.toRadians(lat2)
        val a = sin(dLat / 2.0) * sin(dLat / 2.0) +
            cos(radLat1) * cos(radLat2) * sin(dLon / 2.0) * sin(dLon / 2.0)
        // Clamping keeps rounding errors slightly above 1 from making sqrt or asin return NaN.
        val c = 2.0 * asin(sqrt(a.coerceIn(0.0, 1.0)))
        return earthRadiusMeters * c
    }

    /**
     * For example, "<yyyy>-<MM>-<dd>_<HH>-<mm>-<ss>_2.csv" becomes "<dd>.<MM>.<yyyy> –
     * <HH>:<mm>:<ss> (2)".
     */
    private fun formatDisplayLabel(displayName: String): String {
        val match = finalCsvNamePattern.matchEntire(displayName) ?: return displayName
        val year = match.groupValues[1]
        val month = match.groupValues[2]
        val day = match.groupValues[3]
        val hour = match.groupValues[4]
        val minute = match.groupValues[5]
        val second = match.groupValues[6]
        val collision = match.groupValues[7].takeIf { it.isNotEmpty() }?.let { " ($it)" } ?: ""
        return "$day.$month.$year – $hour:$minute:$second$collision"
    }

    /**
     * Hours appear only when non-zero. For example, 3725 gives "1:02:05" and 125 gives "2:05".
     */
    private fun formatDuration(totalSeconds: Long): String {
        val safeSeconds = totalSeconds.coerceAtLeast(0)
        val hours = safeSeconds / 3600
        val minutes = (safeSeconds % 3600) / 60
        val seconds = safeSeconds % 60
        return if (hours > 0) {
            String.format(Locale.GERMANY, "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.GERMANY, "%d:%02d", minutes, seconds)
        }
    }

    /**
     * Matching ignores case, so "A.CSV" becomes "A"; a name without the suffix is returned
     * unchanged.
     */
    private fun String.removeSuffixIgnoreCase(suffix: String): String {
        return if (this.endsWith(suffix, ignoreCase = true)) this.dropLast(suffix.length) else this
    }

    /**
     * The ampersand is replaced first so the entities added afterwards are not escaped twice.
     */
    private fun xmlEscape(value: String): String {
        return value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")
    }

    /**
     * MediaStore listings fill uri and legacy listings fill file, and readStats and
     * readStoredBytes accept either one.
     */
    private data class StoredFile(
        val uri: Uri?,
        val file: File?,
        val displayName: String
    )

    /**
     * Set when a MediaStore row is inserted and written again after each overwrite of an existing
     * row.
     */
    private const val MIME_CSV = "text/csv"
    private const val MIME_GPX = "application/gpx+xml"
}
