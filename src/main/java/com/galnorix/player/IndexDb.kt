package com.galnorix.player

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

// SQLite store in tags.db: tags (per-file tag strings keyed by directory and
// name), listing (cached directory listings) and loudness (measurement results).
object IndexDb {
	private const val VERSION = 36
	private const val NAME = "tags.db"

	@Volatile private var helper: Helper? = null

	/**
	 * The first call may create or upgrade the database.
	 */
	fun database(context: Context): SQLiteDatabase = helper(context).writableDatabase

	/**
	 * Double-checked locking gives one Helper per process. It holds only the application context.
	 */
	private fun helper(context: Context): Helper = helper ?: synchronized(this) {
		helper ?: Helper(context.applicationContext).also { helper = it }
	}

	// Created only if missing, so rebuilding the other tables keeps its rows.
	private fun loudness(db: SQLiteDatabase) {
		db.execSQL("CREATE TABLE IF NOT EXISTS loudness (id TEXT PRIMARY KEY, source TEXT NOT NULL, size INTEGER NOT NULL, modified INTEGER NOT NULL, result TEXT NOT NULL, updated INTEGER NOT NULL)")
	}

	private class Helper(context: Context) : SQLiteOpenHelper(context, NAME, null, VERSION) {
		override fun onCreate(db: SQLiteDatabase) {
			// Also runs on upgrade, where loudness must survive while the other tables are
			// rebuilt.
			loudness(db)
			db.execSQL("CREATE TABLE tags (dir TEXT NOT NULL, name TEXT NOT NULL, size INTEGER NOT NULL, modified INTEGER NOT NULL, tags TEXT NOT NULL, PRIMARY KEY (dir, name))")
			db.execSQL("CREATE TABLE listing (dir TEXT NOT NULL, name TEXT NOT NULL, directory INTEGER NOT NULL, size INTEGER NOT NULL, modified INTEGER NOT NULL, PRIMARY KEY (dir, name))")
		}

		override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
			// From version 28 only the loudness table is added; other versions
			// rebuild tags and listing.
			if (oldVersion == 28) {
				loudness(db)
				return
			}
			// Cached tags and listings are lost on every upgrade except from version 28.
			db.execSQL("DROP TABLE IF EXISTS tags")
			db.execSQL("DROP TABLE IF EXISTS listing")
			onCreate(db)
		}
	}
}
