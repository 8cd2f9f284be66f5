/*
 * Checks how LanShares persists shares in the "galnorix" preferences. Each test writes keys
 * directly, then reads them back through LanShares.load. The tests cover the one-time migration of
 * the legacy single-share keys, replacing and removing entries, and loading when the stored list
 * cannot be parsed.
 */
package com.galnorix.player

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LanSharesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("galnorix", Context.MODE_PRIVATE)

    @Test
    fun legacySingleShareIsMigratedOnce() {
        // The server " nas " comes back trimmed to "nas" after migration.
        prefs.edit().putString("lan_server", " nas ").putString("lan_share", "music")
            .putString("lan_user", "anna").putBoolean("lan_guest", false).commit()
        val migrated = listOf(LanShare("nas", "music", "anna", false))
        assertEquals(migrated, LanShares.load(context))
        // Migration removes the legacy keys, so the list written in their place is what later
        // loads read.
        assertFalse(prefs.contains("lan_server"))
        // Legacy keys written after the list exists are never read again.
        prefs.edit().putString("lan_server", "old").putString("lan_share", "x").commit()
        assertEquals(migrated, LanShares.load(context))
    }

    @Test
    fun legacyEntryWithoutShareIsNotMigrated() {
        // A blank share keeps the legacy entry from migrating, and no list key is written.
        prefs.edit().putString("lan_server", "nas").putString("lan_share", " ").commit()
        assertEquals(emptyList<LanShare>(), LanShares.load(context))
        assertFalse(prefs.contains("lan_shares"))
    }

    @Test
    fun upsertReplacesByKeyAndPreviousAndRemoveDrops() {
        val a = LanShare("nas", "music")
        val b = LanShare("nas:1445", "films", "anna", false)
        LanShares.save(context, listOf(a, b))
        // Same key: updated in place of the old entry and moved last.
        LanShares.upsert(context, a.copy(user = "bob", guest = false))
        assertEquals(listOf(b, LanShare("nas", "music", "bob", false)), LanShares.load(context))
        // An edit that renamed the share replaces the entry it was opened from.
        LanShares.upsert(context, LanShare("nas", "video"), previous = b)
        assertEquals(listOf(LanShare("nas", "music", "bob", false), LanShare("nas", "video")), LanShares.load(context))
        // Removal matches by key: the saved entry with a user and guest off goes although the
        // argument has neither.
        LanShares.remove(context, LanShare("nas", "music"))
        assertEquals(listOf(LanShare("nas", "video")), LanShares.load(context))
    }

    @Test
    fun unreadableListLoadsEmpty() {
        // Even with legacy keys present, an unparsable list loads empty rather than falling back
        // to them.
        prefs.edit().putString("lan_shares", "{not json").putString("lan_server", "nas").putString("lan_share", "music").commit()
        assertEquals(emptyList<LanShare>(), LanShares.load(context))
    }
}
