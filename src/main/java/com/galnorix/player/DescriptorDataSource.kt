/*
 * Serves Media3 reads from a ParcelFileDescriptor by byte offset. open checks the requested
 * position against the descriptor's stat size, duplicates the descriptor and fixes the readable
 * window; read advances position and remaining together through pread; close releases the
 * duplicate and resets that state.
 */
package com.galnorix.player

import android.net.Uri
import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import java.io.EOFException

class DescriptorDataSource(private val input: ParcelFileDescriptor) : BaseDataSource(true) {
    private var uri: Uri? = null
    private var descriptor: ParcelFileDescriptor? = null
    private var position = 0L
    private var remaining = 0L

    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        val size = input.statSize
        // A negative statSize is rejected here rather than turned into a negative length.
        if (dataSpec.position > size || size < 0) throw EOFException("Position outside input")
        descriptor = ParcelFileDescriptor.dup(input.fileDescriptor)
        uri = dataSpec.uri
        position = dataSpec.position
        // For size 1000 and position 200, an unset length gives 800 and a length of 500 gives 500.
        remaining = if (dataSpec.length == C.LENGTH_UNSET.toLong()) size - position else minOf(dataSpec.length, size - position)
        transferStarted(dataSpec)
        return remaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        try {
            // pread reads at an explicit offset and does not move the file offset shared with the
            // input.
            val read = Os.pread(checkNotNull(descriptor).fileDescriptor, buffer, offset, minOf(length.toLong(), remaining).toInt(), position)
            // remaining is still positive here, so getting no bytes means the file is shorter than
            // open computed.
            if (read <= 0) throw EOFException("Unexpected end of input")
            position += read
            remaining -= read
            bytesTransferred(read)
            return read
        } catch (error: ErrnoException) {
            throw error.rethrowAsIOException()
        }
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        val current = descriptor
        descriptor = null
        uri = null
        remaining = 0
        // Fields are cleared before closing, so a failing close still leaves the source reset, and
        // transferEnded runs only when open had set a descriptor.
        try { current?.close() } finally { if (current != null) transferEnded() }
    }
}
