package com.galnorix.player

import android.content.ContentProvider
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.os.ProxyFileDescriptorCallback
import android.os.storage.StorageManager
import android.provider.OpenableColumns
import android.system.Os
import java.io.File

// Serves a single file inside an .iso disc image without extracting it. The
// caller passes the file's (offset, length) extents on the image; we chain
// those extents back-to-back and serve them as one seekable file through a
// proxy file descriptor.
class IsoProvider : ContentProvider() {

    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        require(mode == "r") { "disc images are read-only" }
        // `source` is the image as a granted SAF document (works on external
        // cards); `iso` is the app-internal fallback path.
        var source = uri.getQueryParameter("source")?.let(Uri::parse)
            ?: Uri.fromFile(File(uri.getQueryParameter("iso") ?: error("missing image")))
        // Pass a read scope on to the source document, if one was given.
        uri.getQueryParameter("read_scope")?.let {
            source = source.buildUpon().appendQueryParameter("read_scope", it).build()
        }

        val extents = extentsOf(uri)
        if (extents.isEmpty()) error("empty file")
        val total = extents.sumOf { it.size }

        // Keep a handle on the image until the proxy is released.
        val image = checkNotNull(context?.contentResolver
            ?.openFileDescriptor(source, "r"))
        val thread = HandlerThread("galnorix-iso-fd")
        // The proxy callback reads the image by walking the extent list: each
        // logical byte offset in [start, start+size) maps to image offset
        // extent.offset + (offset - start). A read that straddles a junction
        // between extents is served from each extent in turn.
        val callback = object : ProxyFileDescriptorCallback() {
            override fun onGetSize(): Long = total

            override fun onRead(offset: Long, size: Int, data: ByteArray): Int {
                var written = 0
                var logical = offset
                while (written < size) {
                    var start = 0L
                    var hit: IsoExtent? = null
                    for (e in extents) {
                        if (logical >= start && logical < start + e.size) { hit = e; break }
                        start += e.size
                    }
                    val e = hit ?: break                       // past the end
                    val inExt = logical - start
                    val chunk = minOf(size - written.toLong(), e.size - inExt).toInt()
                    if (chunk <= 0) break
                    // The fd is shared across reader threads; serialize the read. A read error
                    // goes on to the proxy, so the client sees an error rather than end of file.
                    val n = synchronized(image) {
                        var done = 0
                        while (done < chunk) {
                            val r = Os.pread(image.fileDescriptor, data, written + done,
                                chunk - done, e.offset + inExt + done)
                            if (r <= 0) break
                            done += r
                        }
                        done
                    }
                    if (n <= 0) break
                    written += n
                    logical += n
                }
                return written
            }

            override fun onRelease() {
                runCatching { image.close() }
                thread.quitSafely()
            }
        }
        try {
            thread.start()
            val manager = checkNotNull(context?.getSystemService(StorageManager::class.java))
            return manager
                .openProxyFileDescriptor(ParcelFileDescriptor.MODE_READ_ONLY, callback,
                    Handler(thread.looper))
        } catch (t: Throwable) {
            runCatching { image.close() }
            thread.quitSafely()
            throw t
        }
    }

    override fun openAssetFile(uri: Uri, mode: String) =
        openFile(uri, mode)?.let { AssetFileDescriptor(it, 0, AssetFileDescriptor.UNKNOWN_LENGTH) }

    // Minimal OpenableColumns projection so ContentResolver.query works; size is
    // the stitched total of all extents.
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val cols = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val row = cols.map { c ->
            when (c) {
                OpenableColumns.DISPLAY_NAME -> uri.getQueryParameter("name")
                OpenableColumns.SIZE -> extentsOf(uri).sumOf { it.size }
                else -> null
            }
        }
        return MatrixCursor(cols).apply { addRow(row) }
    }

    override fun getType(uri: Uri) = "*/*"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ) = 0

    // Parse `extents=start:length,start:length,…`.
    private fun extentsOf(uri: Uri): List<IsoExtent> {
        val raw = uri.getQueryParameter("extents") ?: ""
        return raw.split(',').mapNotNull { part ->
            val parts = part.split(':')
            val start = parts.getOrNull(0)?.toLongOrNull() ?: return@mapNotNull null
            val length = parts.getOrNull(1)?.toLongOrNull() ?: return@mapNotNull null
            // Drop zero-length extents.
            if (length <= 0) null else IsoExtent(start, length)
        }
    }
}
