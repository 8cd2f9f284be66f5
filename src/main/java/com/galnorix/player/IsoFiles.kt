/*
 * Builds the content URIs that IsoDataSource opens, carrying the image reference, the member's
 * extents and its metadata as query parameters.
 */
package com.galnorix.player

import android.net.Uri
import java.io.File

object IsoFiles {
    const val AUTHORITY = "com.galnorix.player.iso"

    fun uri(image: File, file: IsoFile): Uri {
        return uri(Uri.fromFile(image), file)
    }

    fun uri(image: Uri, file: IsoFile): Uri {
        // Local images are referenced by path; anything else is passed through as a source URI.
        val source = if (image.scheme == "file") {
            "iso" to image.path
        } else {
            "source" to image.toString()
        }
        return Uri.Builder()
            .scheme("content")
            .authority(AUTHORITY)
            .appendQueryParameter(source.first, source.second)
            .appendQueryParameter("name", file.name)
            .appendQueryParameter("duration", file.durationMs.toString())
            .appendQueryParameter("start_frame", file.sacdStartFrame.toString())
            .appendQueryParameter("channels", file.sacdChannels.toString())
            .appendQueryParameter("sector_size", file.sacdSectorSize.toString())
            .appendQueryParameter("extents", file.extents.joinToString(",") { "${it.offset}:${it.size}" })
            .build()
    }
}
