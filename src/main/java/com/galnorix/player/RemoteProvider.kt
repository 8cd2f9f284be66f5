/*
 * Exposes a remote SMB file as a read-only seekable descriptor backed by a session and file handle
 * that the proxy callback shares, replaces and finally closes. openFile reads the connection
 * fields from the URI's query, opens a session and handle, and only then hands a
 * ProxyFileDescriptorCallback to StorageManager. Every read, size and release callback runs on a
 * dedicated HandlerThread. query answers name and size from the URI alone, without contacting the
 * server.
 */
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
import android.system.ErrnoException
import android.system.OsConstants
import android.util.Log

/**
 * Serves read-only SMB files through a storage-proxy descriptor. Reads are positional
 * (offset given per request); a read that fails or comes back empty before the end of
 * the file reconnects once and retries.
 */
class RemoteProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        // Any other mode string, including "rw" or "rt", is rejected before any connection is
        // made.
        if (mode != "r") throw IllegalArgumentException("remote files are read-only")
        val server = parameter(uri, "server")
        val share = parameter(uri, "share")
        // Only "true", in any letter case, turns guest on; a missing parameter becomes "" and so
        // false.
        val guest = parameter(uri, "guest").toBoolean()
        val user = parameter(uri, "user")
        val path = parameter(uri, "path")
        // Held in a var so that onRelease can drop the reference.
        var readScope = uri.getQueryParameter("read_scope")?.let { SmbReadScope.find(it) }
        var session: SmbSession? = openSession(server, share, guest, user, readScope)
        // If the handle cannot be opened, the session just opened is closed before the failure
        // propagates, so nothing leaks.
        var handle: SmbRandomFile? = try {
            checkNotNull(session).openHandle(path)
        } catch (failure: Throwable) {
            runCatching { session?.close() }
            throw failure
        }

        // Closes the current file and session, ignoring close failures.
        fun releaseHandles() {
            // The fields are nulled before closing, so if a later reconnect fails, callbacks see a
            // null handle and report EBADF.
            val oldHandle = handle
            val oldSession = session
            handle = null
            session = null
            runCatching { oldHandle?.close() }
            runCatching { oldSession?.close() }
        }

        // Callbacks are posted to this thread's looper. It is started inside the try below so a
        // failed setup can quit it.
        val thread = HandlerThread("galnorix-smb-fd")
        val callback = object : ProxyFileDescriptorCallback() {
            // After release, or after a failed reconnect, the handle is null and the size query
            // fails with EBADF.
            override fun onGetSize(): Long = handle?.size ?: throw ErrnoException("smb size", OsConstants.EBADF)

            override fun onRead(offset: Long, size: Int, data: ByteArray): Int {
                // Example with a 5000-byte file: a read at offset 1000 that returns 0 closes
                // everything, reconnects and retries once. If the second attempt also comes back
                // empty, the loop ends and EIO is thrown.
                for (attempt in 0 until 2) {
                    val scope = readScope
                    // checkActive runs before each attempt and again before reconnecting, so
                    // anything it throws aborts the read.
                    scope?.checkActive()
                    val activeHandle = handle ?: throw ErrnoException("smb read", OsConstants.EBADF)
                    val count = try {
                        activeHandle.read(offset, data, size)
                    } catch (failure: Throwable) {
                        Log.w("galnorix", "SMB read offset=$offset failed", failure)
                        // A first failure becomes count -1 so the reconnect path below runs. A
                        // second failure propagates unchanged.
                        if (attempt == 1) throw failure
                        -1
                    }
                    // Zero or negative counts are returned as-is at or past the end of the file,
                    // since no data is expected there.
                    if (count > 0 || offset >= activeHandle.size) return count
                    releaseHandles()
                    Log.w("galnorix", "SMB reconnect offset=$offset")
                    scope?.checkActive()
                    val newSession = openSession(server, share, guest, user, readScope)
                    // The session is stored before openHandle so that releaseHandles below also
                    // closes it if opening fails.
                    session = newSession
                    handle = try {
                        newSession.openHandle(path)
                    } catch (failure: Throwable) {
                        releaseHandles()
                        throw failure
                    }
                }
                throw ErrnoException("smb read", OsConstants.EIO)
            }

            override fun onRelease() {
                val oldHandle = handle
                val oldSession = session
                handle = null
                session = null
                runCatching { oldHandle?.close() }
                runCatching { oldSession?.close() }
                readScope = null
                // quitSafely lets messages already queued on the thread finish before the looper
                // stops.
                thread.quitSafely()
            }
        }
        return try {
            thread.start()
            // A null context makes checkNotNull throw, which the catch below turns into full
            // cleanup.
            val storage = checkNotNull(context?.getSystemService(StorageManager::class.java))
            storage.openProxyFileDescriptor(ParcelFileDescriptor.MODE_READ_ONLY, callback, Handler(thread.looper))
        } catch (failure: Throwable) {
            val oldHandle = handle
            val oldSession = session
            handle = null
            session = null
            runCatching { oldHandle?.close() }
            runCatching { oldSession?.close() }
            thread.quitSafely()
            throw failure
        }
    }

    /**
     * Missing parameters become empty strings rather than null.
     */
    private fun parameter(uri: Uri, name: String): String = uri.getQueryParameter(name) ?: ""

    private fun openSession(
        server: String,
        share: String,
        guest: Boolean,
        user: String,
        readScope: SmbReadScope?,
    ): SmbSession = SmbSession.open(server, share, guest, user, "", readScope)

    /**
     * The descriptor is wrapped from offset 0 with an unknown length.
     */
    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor? =
        openFile(uri, mode)?.let { AssetFileDescriptor(it, 0L, AssetFileDescriptor.UNKNOWN_LENGTH) }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            addRow(columnNames.map { column ->
                when (column) {
                    // Example: path "Music\Album\01.flac" gives "01.flac"; a path without a
                    // backslash is returned whole.
                    OpenableColumns.DISPLAY_NAME -> uri.getQueryParameter("path")?.substringAfterLast('\\')
                    // The size comes from the URI's "size" parameter, not from the server; it is 0
                    // when missing or not a number.
                    OpenableColumns.SIZE -> uri.getQueryParameter("size")?.toLongOrNull() ?: 0L
                    else -> null
                }
            })
        }

    override fun getType(uri: Uri): String = "*/*"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
