/*
 * Stores and reads back per-directory listings in the listing table of the database returned by
 * IndexDb.database. A listing is written as a whole. Save deletes every row for the directory and
 * inserts the new ones inside one transaction, so a failure part way through leaves the previous
 * rows in place.
 */
package com.galnorix.player

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log

/**
 * The last-known contents of directories, backed by the shared index database
 * (`listing` table).
 */
object ListingCache {
    /**
     * One cached directory entry. Size and modified are stored exactly as the caller supplies
     * them.
     */
    data class Row(val name: String, val directory: Boolean, val size: Long, val modified: Long)

    fun load(context: Context, dir: String): List<Row> {
        val rows = ArrayList<Row>()
        /**
         * A directory with no cached rows gives an empty list. Rows come back in whatever order
         * SQLite returns, because the query has no ORDER BY.
         */
        IndexDb.database(context).rawQuery(
            "SELECT name, directory, size, modified FROM listing WHERE dir = ?",
            arrayOf(dir),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // The directory flag is stored as 0 or 1 and read back as true for any non-zero
                // value.
                rows.add(
                    Row(
                        name = cursor.getString(0),
                        directory = cursor.getInt(1) != 0,
                        size = cursor.getLong(2),
                        modified = cursor.getLong(3),
                    ),
                )
            }
        }
        Log.i("galnorix", "listing cache $dir: ${rows.size}")
        return rows
    }

    /** Replaces the folder's cached listing. */
    fun save(context: Context, dir: String, rows: List<Row>) {
        val db = IndexDb.database(context)
        db.beginTransaction()
        try {
            // Clearing the directory first drops entries that are missing from the new listing.
            db.delete("listing", "dir = ?", arrayOf(dir))
            for (row in rows) {
                // If two rows clash on a table constraint, the later row replaces the earlier one
                // instead of failing the save.
                db.insertWithOnConflict(
                    "listing",
                    null,
                    ContentValues().apply {
                        put("dir", dir)
                        put("name", row.name)
                        put("directory", if (row.directory) 1 else 0)
                        put("size", row.size)
                        put("modified", row.modified)
                    },
                    SQLiteDatabase.CONFLICT_REPLACE,
                )
            }
            // Without this mark, endTransaction rolls everything back, so an exception from the
            // delete or any insert keeps the old listing.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

}
