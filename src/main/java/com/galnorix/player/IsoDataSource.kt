/*
 * Serves one member of an ISO image as a single contiguous byte stream. open parses the member's
 * extents from the URI, and read maps each logical position onto an absolute image offset, copying
 * through a 64 KiB cache. URIs with another authority or a source parameter go to the fallback
 * source instead, and the same cache buffers its reads. close releases whichever side open chose.
 */
package com.galnorix.player

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.File
import java.io.RandomAccessFile

class IsoDataSource(private val fallback: DataSource) : BaseDataSource(false) {
    private var uri: Uri? = null
    private var handle: RandomAccessFile? = null
    private var delegated = false
    private var extents: List<IsoExtent> = emptyList()
    private var total = 0L
    private var position = 0L
    private var remaining = 0L
    /**
     * Both modes use this buffer. Local reads keep an image window starting at cacheOffset, and
     * delegated reads refill it from fallback, tracking consumption in cacheRead.
     */
    private val cache = ByteArray(64 * 1024)
    private var cacheOffset = -1L
    private var cachedBytes = 0
    private var cacheRead = 0

    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        if (dataSpec.uri.authority != IsoFiles.AUTHORITY || dataSpec.uri.getQueryParameter("source") != null) {
            delegated = true
            cachedBytes = 0
            cacheRead = 0
            transferStarted(dataSpec)
            return fallback.open(dataSpec)
        }
        val image = dataSpec.uri.getQueryParameter("iso")?.let(::File)
            ?: error("missing image")
        // Extents are encoded as comma-separated "offset:size" pairs within the image.
        extents = (dataSpec.uri.getQueryParameter("extents") ?: "")
            .split(',')
            .filter(String::isNotBlank)
            .mapNotNull {
                val parts = it.split(':')
                // Pairs without exactly two parts are dropped, but a non-numeric part throws
                // NumberFormatException from toLong.
                if (parts.size != 2) null else IsoExtent(parts[0].toLong(), parts[1].toLong())
            }
        if (extents.isEmpty()) error("empty file")
        total = extents.sumOf(IsoExtent::size)
        // An empty window with cachedBytes 0 forces the first local read to seek and fill.
        cacheOffset = -1L
        cachedBytes = 0
        position = dataSpec.position
        // A position equal to total is allowed and leaves zero remaining bytes.
        require(position in 0..total) { "position outside ISO member" }
        handle = RandomAccessFile(image, "r")
        remaining = if (dataSpec.length != C.LENGTH_UNSET.toLong()) {
            minOf(dataSpec.length, total - position)
        } else {
            total - position
        }
        transferStarted(dataSpec)
        return remaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (delegated) {
            // Reads from the fallback source are buffered through the cache in large chunks.
            if (cacheRead == cachedBytes) {
                val result = fallback.read(cache, 0, cache.size)
                // End of input or zero is returned unchanged, and the cache stays consumed, so the
                // next call asks fallback again.
                if (result <= 0) return result
                cachedBytes = result
                cacheRead = 0
            }
            val copied = minOf(length, cachedBytes - cacheRead)
            cache.copyInto(buffer, offset, cacheRead, cacheRead + copied)
            cacheRead += copied
            return copied
        }
        val raf = handle ?: return C.RESULT_END_OF_INPUT
        var written = 0
        var cursor = position
        while (written < length && remaining > 0) {
            // Map the logical position onto the extent that contains it.
            var extentStart = 0L
            var extent: IsoExtent? = null
            for (candidate in extents) {
                // Example: with extents (1000,500),(5000,300) and cursor 600, the first extent is
                // skipped and extentStart becomes 500. The second is picked, giving insideExtent
                // 100 and absolute 5100.
                if (cursor < extentStart + candidate.size) {
                    extent = candidate
                    break
                }
                extentStart += candidate.size
            }
            val current = extent ?: break
            val insideExtent = cursor - extentStart
            val absolute = current.offset + insideExtent
            // The image is reread only when absolute lies outside [cacheOffset, cacheOffset +
            // cachedBytes), and an empty or failed read ends the loop.
            if (absolute < cacheOffset || absolute >= cacheOffset + cachedBytes) {
                raf.seek(absolute)
                cacheOffset = absolute
                cachedBytes = raf.read(cache)
                if (cachedBytes <= 0) break
            }
            val cacheIndex = (absolute - cacheOffset).toInt()
            // The chunk stops at the nearest of four limits: the caller's space, the extent's end,
            // the member's end or the cached data. Extent boundaries are therefore crossed one
            // chunk at a time.
            val chunk = minOf(
                (length - written).toLong(),
                current.size - insideExtent,
                remaining,
                (cachedBytes - cacheIndex).toLong()
            ).toInt()
            cache.copyInto(buffer, offset + written, cacheIndex, cacheIndex + chunk)
            written += chunk
            cursor += chunk
            remaining -= chunk
        }
        if (written > 0) {
            position = cursor
            bytesTransferred(written)
        }
        return if (written == 0) C.RESULT_END_OF_INPUT else written
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        // This is taken before the fields are cleared, so transferEnded runs only when open had
        // set up either side.
        val wasOpen = handle != null || delegated
        val opened = handle
        handle = null
        // Errors closing the image are swallowed so that the fallback can still be closed
        // afterwards.
        runCatching { opened?.close() }
        if (delegated) {
            delegated = false
            fallback.close()
        }
        if (wasOpen) transferEnded()
    }
}
