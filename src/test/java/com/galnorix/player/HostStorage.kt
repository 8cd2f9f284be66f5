package com.galnorix.player

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.ProxyFileDescriptorCallback
import android.os.storage.StorageManager
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowStorageManager
import org.robolectric.shadows.StorageVolumeBuilder

/**
 * Host stand-in (test tree only) for what Robolectric's Android lacks around storage: storage
 * volumes at folders of this machine, and StorageManager.openProxyFileDescriptor, through which
 * IsoProvider and RemoteProvider serve their files.
 *
 * Use: register the shadow with `@Config(shadows = [HostStorage::class])` (tests and the start
 * alike), then call [volume] for each folder the browser should list as a volume.
 */
@Implements(StorageManager::class)
class HostStorage : ShadowStorageManager() {
    /**
     * Serves the callback's bytes through a real descriptor: they are read through the callback,
     * on the handler's thread as the platform does, into a temp file that is unlinked once open,
     * so the descriptor is seekable like a proxy one. The callback is released when the copy is
     * complete, since nothing reads through it after that.
     */
    @Implementation
    protected fun openProxyFileDescriptor(mode: Int, callback: ProxyFileDescriptorCallback, handler: Handler): ParcelFileDescriptor {
        require(mode == ParcelFileDescriptor.MODE_READ_ONLY) { "host proxy descriptors are read-only" }
        val copy = FutureTask {
            val file = File.createTempFile("galnorix-proxy", null)
            try {
                RandomAccessFile(file, "rw").use { out ->
                    val size = callback.onGetSize()
                    val buffer = ByteArray(1 shl 20)
                    var offset = 0L
                    while (offset < size) {
                        val read = callback.onRead(offset, minOf(buffer.size.toLong(), size - offset).toInt(), buffer)
                        if (read <= 0) break
                        out.write(buffer, 0, read)
                        offset += read
                    }
                }
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            } finally {
                file.delete()
                callback.onRelease()
            }
        }
        if (handler.looper.isCurrentThread) copy.run() else handler.post(copy)
        return try { copy.get() } catch (e: ExecutionException) { throw e.cause ?: e }
    }

    companion object {
        /** Adds a mounted volume at folder, shown under description. */
        fun volume(context: Context, folder: File, description: String = folder.name, primary: Boolean = true) {
            Shadow.extract<ShadowStorageManager>(context.getSystemService(StorageManager::class.java)).addStorageVolume(
                StorageVolumeBuilder("host:${folder.path}", folder, description, Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                    .setIsPrimary(primary).build())
        }
    }
}
