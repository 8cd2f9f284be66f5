package com.galnorix.player

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

// Stores probed tags per file, keyed by folder and file name together with the
// file's size and modification time.
object TagIndex {

    private const val TABLE = "tags"

    private const val ITEM = ';'         // entry separator
    private const val FIELD = '\t'       // labels | media info
    private const val COLOR = ':'        // label color hex | label text

    data class Row(val size: Long, val modified: Long, val tags: TagProbe.Tags)

    // Stored rows for one folder, keyed by file name.
    fun load(context: Context, dir: String): Map<String, Row> {
        // Refuse to run if the stored format no longer round-trips.
        selfCheck()
        val rows = HashMap<String, Row>()
        IndexDb.database(context).rawQuery(
            "SELECT name, size, modified, tags FROM $TABLE WHERE dir = ?",
            arrayOf(dir)
        ).use { cursor ->
            while (cursor.moveToNext()) {
                rows[cursor.getString(0)] = Row(
                    size = cursor.getLong(1),
                    modified = cursor.getLong(2),
                    tags = decode(cursor.getString(3))
                )
            }
        }
        return rows
    }

    fun put(context: Context, dir: String, name: String, size: Long, modified: Long, tags: TagProbe.Tags) {
        val values = ContentValues().apply {
            put("dir", dir)
            put("name", name)
            put("size", size)
            put("modified", modified)
            put("tags", encode(tags))
        }
        IndexDb.database(context).insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    // labels: "color:text" entries joined by ';', the color written in hex.
    // info: field strings joined by ';'.
    private fun encode(tags: TagProbe.Tags): String {
        val labels = tags.labels.joinToString(";") { (text, color) ->
            Integer.toHexString(color) + ":" + text
        }
        return labels + FIELD + tags.info.joinToString(separator = ";")
    }

    private fun decode(text: String): TagProbe.Tags {
        val labelPart = text.substringBefore(FIELD)
        val infoPart = text.substringAfter(FIELD, "")
        val labels = labelPart.split(ITEM).filter { it.isNotEmpty() }.mapNotNull { entry ->
            entry.substringBefore(COLOR).toLongOrNull(16)?.let { color ->
                entry.substringAfter(COLOR) to color.toInt()
            }
        }
        val info = infoPart.split(ITEM).filter { it.isNotEmpty() }
        return TagProbe.Tags(labels, info)
    }

    // Separators may not occur inside values; fail instead of silently degrading.
    private fun selfCheck() {
        val probe = TagProbe.Tags(
            labels = listOf("Dolby Atmos DD+" to 0xff64b5f6.toInt(), "Auro 3D 9.1" to 0xffffb74d.toInt()),
            info = listOf("5.1", "48 kHz", "1:23")
        )
        check(decode(encode(probe)) == probe) { "tag index round trip failed" }
    }
}
