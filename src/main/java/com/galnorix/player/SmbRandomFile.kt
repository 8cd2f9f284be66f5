/*
 * Serves random-access reads of an SMB file by fetching 1 MiB blocks on demand and keeping the
 * eight most recently used in memory. read maps each requested range onto aligned blocks and loads
 * misses through load. close empties the cache and closes the file. Both public methods are
 * synchronized on the instance, so the cache is never touched by two calls at once.
 */
package com.galnorix.player

import com.hierynomus.smbj.share.File
import java.io.Closeable

internal class SmbRandomFile(
  private val file: File,
  val size: Long,
) : Closeable {
  private var closed = false
  private val blockSize = 1 shl 20

  // Access-ordered cache that keeps only the most recently used blocks.
  private val blocks =
    object : LinkedHashMap<Long, ByteArray>(8, 0.75f, true) {
      // Runs after each insert and evicts the least recently accessed block once more than
      // MAX_BLOCKS are held.
      override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, ByteArray>) = size > MAX_BLOCKS
    }

  @Synchronized
  fun read(
    offset: Long,
    target: ByteArray,
    count: Int,
  ): Int {
    check(!closed) { "SMB file is closed" }
    require(offset >= 0 && count >= 0 && count <= target.size)
    if (count == 0 || offset >= size) return 0
    val available = minOf(count.toLong(), size - offset).toInt()
    var done = 0
    while (done < available) {
      val position = offset + done
      // Aligns the position down to a block boundary; for example, position 3,500,000 gives start
      // 3,145,728.
      val start = position / blockSize * blockSize
      var block = blocks[start] ?: load(start)
      var index = (position - start).toInt()
      // A cached block that came back short but ends before the file end is reloaded once. If it
      // is still short, the read stops and returns only what it copied so far.
      if (index >= block.size && start + block.size < size) {
        blocks.remove(start)
        block = load(start)
      }
      // Putting the block again marks it most recently used and may evict the eldest.
      blocks[start] = block
      if (index >= block.size) break
      val chunk = minOf(available - done, block.size - index)
      System.arraycopy(block, index, target, done, chunk)
      done += chunk
    }
    return done
  }

  private fun load(start: Long): ByteArray {
    val length = minOf(blockSize.toLong(), size - start).toInt()
    val buffer = ByteArray(length)
    var done = 0
    while (done < length) {
      val got = file.read(buffer, start + done, done, length - done)
      // A zero or negative count ends the loop, so the returned buffer is trimmed to the bytes
      // actually read.
      if (got <= 0) break
      done += got
    }
    return if (done == buffer.size) buffer else buffer.copyOf(done)
  }

  @Synchronized
  override fun close() {
    if (closed) return
    closed = true
    blocks.clear()
    runCatching { file.close() }
  }

  private companion object {
    const val MAX_BLOCKS = 8
  }
}
