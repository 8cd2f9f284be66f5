/*
 * Builds content URIs under AUTHORITY that carry a LAN share's server, share name, user and guest
 * flag, plus the file path and size, as query parameters.
 */
package com.galnorix.player

import android.net.Uri

object RemoteFiles {
    const val AUTHORITY = "com.galnorix.player.remote"
    fun uri(share: LanShare, path: String, size: Long): Uri = Uri.Builder().scheme("content").authority(AUTHORITY)
        .appendQueryParameter("server", share.server)
        .appendQueryParameter("share", share.share)
        .appendQueryParameter("user", share.user)
        .appendQueryParameter("guest", share.guest.toString())
        .appendQueryParameter("path", path)
        .appendQueryParameter("size", size.toString())
        .build()
}
