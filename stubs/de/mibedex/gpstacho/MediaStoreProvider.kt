/*
 * Keeps rows for every uri in one in-memory table and stores only the columns it is given, unlike
 * Android's provider, which keeps collections apart and fills columns such as DATE_ADDED itself.
 */
package de.mibedex.gpstacho

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.nio.file.Files

/**
 * Stand-in for Android's media provider (authority "media"), which Robolectric lacks in a form that
 * TrackStorage can use. It has just what TrackStorage calls: insert, query, update and delete on
 * MediaStore.Files rows, kept in an in-memory SQLite table, and openFile on real files, one per row,
 * in a temporary folder. Registered by the tests and the start, never part of the app.
 */
class MediaStoreProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private lateinit var folder: File

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (${MediaStore.MediaColumns._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "${MediaStore.MediaColumns.DISPLAY_NAME} TEXT, ${MediaStore.MediaColumns.MIME_TYPE} TEXT, " +
                "${MediaStore.MediaColumns.RELATIVE_PATH} TEXT, ${MediaStore.MediaColumns.IS_PENDING} INTEGER)"
        )
        folder = Files.createTempDirectory("media").toFile()
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insertOrThrow("files", null, values))

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        db.query("files", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        db.update("files", values, where(uri, selection), args(uri, selectionArgs))

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val count = db.delete("files", where(uri, selection), args(uri, selectionArgs))
        // Deleting through a collection uri removes the rows but keeps their files.
        if (count > 0 && itemId(uri) != null) file(uri).delete()
        return count
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    /**
     * Always null, unlike Android's media provider, which reports an item's MIME type.
     */
    override fun getType(uri: Uri): String? = null

    /**
     * An item uri ends in its row's id, which narrows the statement to that row.
     */
    private fun itemId(uri: Uri): Long? = uri.lastPathSegment?.toLongOrNull()

    private fun where(uri: Uri, selection: String?): String? =
        if (itemId(uri) == null) selection else listOfNotNull("${MediaStore.MediaColumns._ID} = ?", selection).joinToString(" AND ")

    private fun args(uri: Uri, selectionArgs: Array<out String>?): Array<String>? {
        val given = selectionArgs?.let { arrayOf(*it) }
        val id = itemId(uri) ?: return given
        return arrayOf(id.toString()) + (given ?: emptyArray())
    }

    private fun file(uri: Uri) = File(folder, ContentUris.parseId(uri).toString())
}
