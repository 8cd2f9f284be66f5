/*
 * Opens and wraps a connection to a single SMB2 disk share using the smbj library. The companion's
 * open builds a client config, then tries each authentication context in turn on a fresh client
 * until one connects, authenticates and mounts the share. The resulting instance owns the client,
 * connection, session and share together. Listing, random-access opening and downloading all go
 * through that share, with paths first normalized to backslash form, and close releases everything
 * in reverse order.
 */
package com.galnorix.player

import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2Dialect
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.SmbConfig
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.connection.Connection
import com.hierynomus.smbj.session.Session
import com.hierynomus.smbj.share.DiskShare
import java.io.Closeable
import java.io.FileOutputStream
import java.io.IOException
import java.util.EnumSet
import java.util.concurrent.TimeUnit

class SmbSession private constructor(
    private val client: SMBClient,
    private val connection: Connection,
    private val session: Session,
    private val share: DiskShare,
) : Closeable {
    /**
     * Any exception while querying the share counts as disconnected rather than propagating.
     */
    fun alive(): Boolean = runCatching { share.isConnected }.getOrDefault(false)

    fun list(path: String): List<SmbEntry> {
        val normalized = normalize(path)
        // Results hide the "." and ".." entries and put directories before files, each group
        // sorted by name ignoring case.
        return share.list(normalized)
            .asSequence()
            .filter { it.fileName != "." && it.fileName != ".." }
            .map {
                SmbEntry(
                    name = it.fileName,
                    path = join(normalized, it.fileName),
                    directory = it.fileAttributes and FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value != 0L,
                    size = it.endOfFile,
                    link = it.fileAttributes and
                        FileAttributes.FILE_ATTRIBUTE_REPARSE_POINT.value != 0L,
                )
            }
            .sortedWith(compareByDescending<SmbEntry> { it.directory }.thenBy { it.name.lowercase() })
            .toList()
    }

    internal fun openHandle(path: String): SmbRandomFile {
        val remote = share.openFile(
            normalize(path),
            EnumSet.of(AccessMask.GENERIC_READ),
            null,
            SMB2ShareAccess.ALL,
            SMB2CreateDisposition.FILE_OPEN,
            null,
        )
        // If reading the file size fails, the opened remote handle is closed before the error is
        // rethrown. On success, the returned object takes ownership of the handle.
        return try {
            SmbRandomFile(remote, remote.fileInformation.standardInformation.endOfFile)
        } catch (e: Throwable) {
            runCatching { remote.close() }
            throw e
        }
    }

    @Throws(IOException::class)
    fun download(path: String, destination: java.io.File, progress: (Long, Long) -> Unit) {
        share.openFile(
            normalize(path),
            EnumSet.of(AccessMask.GENERIC_READ),
            null,
            SMB2ShareAccess.ALL,
            SMB2CreateDisposition.FILE_OPEN,
            null,
        ).use { remote ->
            val total = remote.fileInformation.standardInformation.endOfFile
            destination.parentFile?.mkdirs()
            // Written to a temporary ".part" file first, then moved into place
            val partial = java.io.File(destination.parentFile, destination.name + ".part")
            FileOutputStream(partial).use { output ->
                val buffer = ByteArray(1024 * 1024)
                var offset = 0L
                while (true) {
                    // The read is at an explicit file offset, and a count of zero or less is
                    // treated as end of file.
                    val read = remote.read(buffer, offset)
                    if (read <= 0) break
                    output.write(buffer, 0, read)
                    offset += read
                    // Progress reports the bytes written so far against the size read when the
                    // file was opened, for example (1048576, 5000000) after the first full chunk.
                    progress(offset, total)
                }
            }
            // When renameTo fails, for example across filesystems or onto an existing file, the
            // data is copied over the destination and the partial file is removed.
            if (!partial.renameTo(destination)) {
                partial.copyTo(destination, overwrite = true)
                partial.delete()
            }
        }
    }

    /**
     * Each close is wrapped separately so that a failure in one still lets the later handles
     * close.
     */
    override fun close() {
        runCatching { share.close() }
        runCatching { session.close() }
        runCatching { connection.close() }
        runCatching { client.close() }
    }

    companion object {
        /**
         * For example, " /Movies/a/ " becomes "Movies\a".
         */
        fun normalize(path: String): String =
            path.trim().replace('/', '\\').trim('\\')

        /**
         * An empty parent stands for the share root, so no separator is added.
         */
        fun join(parent: String, name: String): String =
            if (parent.isEmpty()) name else "$parent\\$name"

        internal fun open(
            server: String,
            shareName: String,
            guest: Boolean,
            user: String,
            password: String,
            scope: SmbReadScope? = null,
        ): SmbSession {
            // Guest access tries the "guest" account first, then an anonymous login
            val contexts = if (guest) {
                listOf(
                    AuthenticationContext("guest", CharArray(0), ""),
                    AuthenticationContext("", CharArray(0), ""),
                )
            } else {
                listOf(AuthenticationContext(user, password.toCharArray(), ""))
            }
            val builder = SmbConfig.builder()
                .withTimeout(5, TimeUnit.SECONDS)
                .withSoTimeout(0, TimeUnit.SECONDS)
            scope?.let { builder.withSocketFactory(it.socketFactory()) }
            // Guest logins pin SMB 2.1 and turn off signing and encryption. Authenticated logins
            // keep the library defaults.
            val config = if (guest) {
                builder
                    .withDialects(SMB2Dialect.SMB_2_1)
                    .withSigningRequired(false)
                    .withSigningEnabled(false)
                    .withEncryptData(false)
                    .build()
            } else builder.build()
            var failure: Throwable? = null
            // "nas:4455" gives host "nas" and port 4455. Both "nas" and "nas:abc" fall back to
            // port 445.
            val host = server.trim().substringBefore(':')
            val port = server.trim().substringAfter(':', "").toIntOrNull() ?: 445
            // The first context that fully succeeds returns at once. A failed attempt closes its
            // own connection and client and records its error.
            contexts.forEach { auth ->
                scope?.checkActive()
                val client = SMBClient(config)
                var connection: Connection? = null
                try {
                    connection = client.connect(host, port)
                    val session = connection.authenticate(auth)
                    val share = session.connectShare(shareName) as DiskShare
                    return SmbSession(client, connection, session, share)
                } catch (e: Throwable) {
                    failure = e
                    runCatching { connection?.close() }
                    runCatching { client.close() }
                }
            }
            // Only the error from the last failed attempt is rethrown.
            throw failure ?: IllegalStateException("SMB connection failed")
        }
    }
}
