/*
 * Keeps the saved LAN shares as one JSON array string under a single key in the "galnorix" shared
 * preferences. Loading parses that array. When the array is absent, loading builds a one-entry
 * list from the older lan_server/lan_share keys and saves it at once. Saving rewrites the whole
 * array and deletes the older keys. Upsert and remove each load the full list, filter it by the
 * server|share key and save it again.
 */
package com.galnorix.player

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object LanShares {
    private const val PREF = "lan_shares"

    /** Loads saved shares, migrating the legacy single-share prefs if present. */
    fun load(context: Context): List<LanShare> {
        val prefs = context.getSharedPreferences("galnorix", Context.MODE_PRIVATE)
        val raw = prefs.getString(PREF, null)
        if (raw != null) {
            // A malformed array gives an empty list rather than an error. Elements that are not
            // objects are skipped, a missing server or share becomes an empty string, and a
            // missing user or guest flag takes the guest defaults.
            return runCatching {
                val array = JSONArray(raw)
                (0 until array.length()).mapNotNull { index ->
                    array.optJSONObject(index)?.let {
                        LanShare(
                            server = it.optString("server"),
                            share = it.optString("share"),
                            user = it.optString("user", "guest"),
                            guest = it.optBoolean("guest", true),
                        )
                    }
                }
            }.getOrDefault(emptyList())
        }
        // Migrate the old single lan_server/lan_share entry if it exists.
        val legacyServer = prefs.getString("lan_server", "")?.trim().orEmpty()
        val legacyShare = prefs.getString("lan_share", "")?.trim().orEmpty()
        // Both values must be non-blank after trimming, otherwise nothing is migrated and the list
        // is empty.
        if (legacyServer.isNotEmpty() && legacyShare.isNotEmpty()) {
            val migrated = listOf(
                LanShare(
                    server = legacyServer,
                    share = legacyShare,
                    user = prefs.getString("lan_user", "guest") ?: "",
                    guest = prefs.getBoolean("lan_guest", true),
                ),
            )
            // Saving here also deletes the legacy keys, so the migration happens only on the first
            // load.
            save(context, migrated)
            return migrated
        }
        return emptyList()
    }

    fun save(context: Context, shares: List<LanShare>) {
        val array = JSONArray()
        shares.forEach { share ->
            array.put(JSONObject().apply {
                put("server", share.server)
                put("share", share.share)
                put("user", share.user)
                put("guest", share.guest)
            })
        }
        context.getSharedPreferences("galnorix", Context.MODE_PRIVATE).edit()
            .putString(PREF, array.toString())
            .remove("lan_server")
            .remove("lan_share")
            .remove("lan_user")
            .remove("lan_guest")
            .apply()
    }

    /** Adds or updates a share without duplicating shares with the same key. */
    fun upsert(context: Context, share: LanShare, previous: LanShare? = null) {
        // Removing entries with the previous key as well means that an edit which changes the
        // server or share replaces the old entry instead of leaving it behind. The new or updated
        // share is always appended at the end of the list.
        val kept = load(context).filterNot {
            it.key == share.key || (previous != null && it.key == previous.key)
        }
        save(context, kept + share)
    }

    fun remove(context: Context, share: LanShare) {
        save(context, load(context).filterNot { it.key == share.key })
    }
}
