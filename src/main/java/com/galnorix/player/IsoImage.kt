/*
 * Lists the files inside raw SACD, ISO 9660 and UDF disc images and reads byte ranges from them.
 * Listing tries the raw SACD reader first, then walks the ISO 9660 directory tree from the
 * descriptor at sector 16, and parses UDF only when that walk finds nothing. Every result is an
 * IsoFile whose extents hold absolute byte offsets and sizes in the image, so reading a file maps
 * a logical position onto those extents. The private Reader does positional reads that return
 * short arrays at end of image, and u16/u32/u64 turn out-of-range offsets into zero, so truncated
 * images parse as zero-filled data instead of throwing.
 */
package com.galnorix.player

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.system.Os
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/** Read-only file listing and reading for raw SACD, ISO 9660 and UDF images. */
object IsoImage {
    /**
     * Logical sector and block size; every sector or block number is multiplied by it to get a
     * byte offset.
     */
    private const val SECTOR = 2048
    /**
     * UDF descriptor tag identifiers for the File Entry and the Extended File Entry.
     */
    private const val TAG_FILE = 261
    private const val TAG_EXTENDED_FILE = 266

    /**
     * Any exception, such as a missing or unreadable file, yields an empty list instead of
     * propagating.
     */
    fun list(image: File): List<IsoFile> =
        runCatching { RandomAccessFile(image, "r").use { list(it.channel) } }.getOrDefault(emptyList())

    /**
     * A null descriptor is turned into an exception so the surrounding runCatching returns an
     * empty list; the stream closes the descriptor when use ends.
     */
    fun list(context: Context, image: Uri): List<IsoFile> = runCatching {
        val descriptor = context.contentResolver.openFileDescriptor(image, "r")
            ?: throw IllegalStateException("Cannot open image")
        ParcelFileDescriptor.AutoCloseInputStream(descriptor).use { list(it.channel) }
    }.getOrDefault(emptyList())

    /**
     * Order matters: ISO 9660 must return null (no CD001 identifier) or an empty list before UDF
     * is tried, so an image with both structures is listed through ISO 9660.
     */
    private fun list(file: FileChannel): List<IsoFile> {
        RawSacd.read(file)?.let { return it.files }
        val reader = Reader(file)
        return iso9660(reader).takeIf { !it.isNullOrEmpty() } ?: udf(reader)
    }

    /**
     * Unlike the File overload, errors from opening or from pread reach the caller; a null
     * descriptor gives an empty array, and end of data gives a shorter array.
     */
    fun read(context: Context, image: Uri, file: IsoFile, position: Long, length: Int): ByteArray {
        require(position >= 0 && length >= 0)
        context.contentResolver.openFileDescriptor(IsoFiles.uri(image, file), "r")?.use { descriptor ->
            var buffer = ByteArray(length)
            var offset = 0
            while (offset < buffer.size) {
                // pread reads at an explicit offset, so a short read is resumed by asking again at
                // position + offset; for example a 4096-byte request answered with 3000 bytes asks
                // next for 1096 bytes at position + 3000.
                val count = Os.pread(
                    descriptor.fileDescriptor,
                    buffer,
                    offset,
                    buffer.size - offset,
                    position + offset
                )
                // Zero means end of data, so the bytes filled so far are returned.
                if (count <= 0) break
                offset += count
            }
            return if (offset == buffer.size) buffer else buffer.copyOf(offset)
        }
        return ByteArray(0)
    }

    /**
     * Position is a logical offset inside the file, mapped through its extents in order; base is
     * the logical start of the current extent. With extents of 1000 and 2000 bytes, position 1500
     * and length 800 skip the first extent and read 800 bytes from 500 bytes into the second.
     */
    fun read(image: File, file: IsoFile, position: Long, length: Int): ByteArray {
        var output = ByteArray(length)
        var done = 0
        // I/O errors are swallowed; bytes copied before the error are kept and returned.
        runCatching {
            RandomAccessFile(image, "r").use { reader ->
                var cursor = position
                var base = 0L
                for (extent in file.extents) {
                    if (done >= length) break
                    // After one extent is consumed, cursor equals the next extent's base, so a
                    // read that crosses an extent boundary continues at the start of the next
                    // extent.
                    if (cursor >= base && cursor < base + extent.size) {
                        val local = cursor - base
                        val count = minOf(length - done, (extent.size - local).toInt())
                        reader.seek(extent.offset + local)
                        var copied = 0
                        while (copied < count) {
                            val read = reader.read(output, done + copied, count - copied)
                            if (read <= 0) break
                            copied += read
                        }
                        done += copied
                        cursor += copied
                        // A short read means the image ended early, so no later extent is tried.
                        if (copied < count) break
                    }
                    base += extent.size
                }
            }
        }
        // Trimmed to the bytes actually copied; empty when position is past the file's end.
        if (done != length) output = output.copyOf(done)
        return output
    }

    private fun iso9660(reader: Reader): List<IsoFile>? {
        // The primary volume descriptor sits at sector 16; only its identifier at byte 1 is
        // checked.
        val primary = reader.sector(16)
        if (!tag(primary, 1, "CD001")) return null
        val output = ArrayList<IsoFile>()
        // Bytes 158 and 166 are the extent location and data length of the root directory record
        // stored at byte 156.
        walkIso(reader, u32(primary, 158), u32(primary, 166), "", output, 0)
        return output
    }

    private fun walkIso(
        reader: Reader,
        block: Long,
        length: Long,
        path: String,
        output: MutableList<IsoFile>,
        depth: Int
    ) {
        // Depth, a 20,000-entry cap and a 4 MiB directory read bound the work on malformed or
        // cyclic images.
        if (depth > 12 || length <= 0 || output.size >= 20_000) return
        val directory = reader.read(block * SECTOR, length.coerceAtMost(4L * 1024 * 1024).toInt())
        var offset = 0
        var multi = ArrayList<IsoExtent>()
        var multiName = ""
        // 33 bytes is the fixed part of a directory record before its identifier.
        while (offset + 33 <= directory.size) {
            val recordLength = directory[offset].toInt() and 255
            if (recordLength == 0) {
                // A zero length byte is padding up to the next sector, since records never span
                // sectors; offset 2100 moves to 4096.
                offset = (offset / SECTOR + 1) * SECTOR
                continue
            }
            // A record that is too short or runs past the data ends this directory's walk.
            if (recordLength < 33 || offset + recordLength > directory.size) break

            // u32 reads the little-endian half of these both-endian fields.
            val extentBlock = u32(directory, offset + 2)
            val extentLength = u32(directory, offset + 10)
            val flags = directory[offset + 25].toInt() and 255
            val identifierLength = directory[offset + 32].toInt() and 255
            val identifierOffset = offset + 33
            if (identifierOffset + identifierLength > directory.size) break
            // The version suffix after ';' is dropped, so "A.DSF;1" becomes "A.DSF".
            val name = String(directory, identifierOffset, identifierLength, Charsets.ISO_8859_1)
                .substringBefore(';')
            // Offset advances before any skip so skipped records still move the walk forward.
            offset += recordLength
            // The self and parent entries have one byte, 0 or 1, as identifier; skipping them
            // keeps the walk from recursing into itself.
            if (identifierLength == 0 || identifierLength == 1 && (directory[identifierOffset].toInt() and 255) <= 1) continue
            // Flag value 2 marks a directory, which is walked with a '/' appended to the path.
            if (flags and 2 != 0) {
                walkIso(reader, extentBlock, extentLength, "$path$name/", output, depth + 1)
            } else {
                val extent = IsoExtent(extentBlock * SECTOR, extentLength)
                // Flag 128 means more records follow for the same file; consecutive records with
                // the same name are collected until one without that flag closes the file with all
                // extents in order.
                if (multi.isNotEmpty() && name == multiName) {
                    multi.add(extent)
                    if (flags and 128 == 0) {
                        output += IsoFile("$path$name", multi.toList())
                        multi = ArrayList()
                    }
                } else {
                    // A new multi-extent start replaces any pending collection.
                    if (flags and 128 != 0) {
                        multiName = name
                        multi = arrayListOf(extent)
                    } else {
                        output += IsoFile("$path$name", listOf(extent))
                    }
                }
                if (output.size >= 20_000) return
            }
        }
    }

    /**
     * Any exception during UDF parsing gives an empty list.
     */
    private fun udf(reader: Reader): List<IsoFile> = runCatching { Udf(reader).files() }
        .getOrDefault(emptyList())

    /**
     * FileChannel reads at explicit positions leave the channel position unchanged, so both walks
     * can share one Reader.
     */
    private class Reader(private val file: FileChannel) {
        val size: Long = file.size()

        fun read(position: Long, length: Int): ByteArray {
            // A negative position or non-positive length gives an empty array.
            if (position < 0 || length <= 0) return ByteArray(0)
            var output = ByteArray(length)
            var done = 0
            runCatching {
                val buffer = ByteBuffer.wrap(output)
                while (done < length) {
                    val read = file.read(buffer, position + done)
                    if (read <= 0) break
                    done += read
                }
            }
            // A short array signals end of image or an I/O error.
            return if (done == length) output else output.copyOf(done)
        }

        fun sector(number: Long): ByteArray = read(number * SECTOR, SECTOR)
    }

    /**
     * Holds state filled while files() runs: partition reference number to start sector, the
     * fallback base dataStart, and the accumulated file list.
     */
    private class Udf(private val reader: Reader) {
        private val partitions = HashMap<Int, Long>()
        private var dataStart = 0L
        private val files = ArrayList<IsoFile>()

        /**
         * Needs the recognition sequence and anchor, then scans the main volume descriptor
         * sequence: tag 5 is a Partition Descriptor (number, start, length), tag 6 the Logical
         * Volume Descriptor (block size, file set location, partition maps) and tag 8 the
         * terminator.
         */
        fun files(): List<IsoFile> {
            if (!volume()) return emptyList()
            val anchor = anchor() ?: return emptyList()
            var partition: Partition? = null
            var fileSet: LongAd? = null
            var maps: ByteArray? = null
            var blockSize = 0L
            var sequence = anchor.first
            // The anchor pair is (location, length); location 32 and length 32768 scan sectors 32
            // to 47.
            val end = anchor.first + anchor.second / SECTOR
            var guard = 0
            while (sequence < end && guard++ < 1024) {
                val sector = reader.sector(sequence)
                when (u16(sector, 0)) {
                    5 -> partition = Partition(u16(sector, 22), u32(sector, 188), u32(sector, 192))
                    6 -> {
                        blockSize = u32(sector, 212)
                        fileSet = longAd(sector, 248)
                        // Clamped so the copy stays inside the sector: at most 2048 - 440 = 1608
                        // bytes.
                        val mapLength = u32(sector, 264).toInt().coerceIn(0, sector.size - 440)
                        maps = sector.copyOfRange(440, 440 + mapLength)
                    }
                    8 -> break
                }
                sequence++
            }
            // When several Partition Descriptors appear, the last one seen is used.
            val current = partition ?: return emptyList()
            val fileSetLocation = fileSet ?: return emptyList()
            val mapBytes = maps ?: return emptyList()
            // Only 2048-byte logical blocks are supported, since all offsets use SECTOR.
            if (blockSize != SECTOR.toLong()) return emptyList()
            dataStart = current.start
            // Reference 0 defaults to the physical partition before the maps are parsed.
            partitions[0] = current.start
            partitionMaps(mapBytes, current)
            val root = rootDirectory(fileSetLocation) ?: return emptyList()
            walk(root, "", 0)
            return files
        }

        /**
         * Checks the volume recognition sequence from sector 16: a BEA01 descriptor must come
         * before NSR02 or NSR03; an empty or all-zero sector ends the search.
         */
        private fun volume(): Boolean {
            var extended = false
            for (sector in 16L until 256L) {
                val bytes = reader.sector(sector)
                if (bytes.isEmpty()) return false
                if (bytes.all { it == 0.toByte() }) return false
                val identifier = String(bytes, 1, 5, Charsets.US_ASCII)
                if (identifier == "BEA01") extended = true
                if (extended && (identifier == "NSR02" || identifier == "NSR03")) return true
            }
            return false
        }

        /**
         * Anchor descriptors (tag 2) are looked for at sector 256, the last sector and 256 before
         * it; an image of 10000 sectors checks 256, 9999 and 9743, and positions below 16 are
         * skipped.
         */
        private fun anchor(): Pair<Long, Long>? {
            val last = reader.size / SECTOR - 1
            for (location in longArrayOf(256, last, last - 256)) {
                if (location < 16) continue
                val sector = reader.sector(location)
                if (u16(sector, 0) == 2) return u32(sector, 20) to u32(sector, 16)
            }
            return null
        }

        /**
         * Each map's index becomes its partition reference number; type 1 maps point at the
         * physical partition, and type 2 maps named as a metadata partition are resolved through
         * metadata().
         */
        private fun partitionMaps(bytes: ByteArray, physical: Partition) {
            var offset = 0
            var sequence = 0
            while (offset + 2 <= bytes.size) {
                val type = bytes[offset].toInt() and 255
                val length = bytes[offset + 1].toInt() and 255
                if (length < 2 || offset + length > bytes.size) break
                when (type) {
                    // The partition number sits 4 bytes into a type 1 map.
                    1 -> if (u16(bytes, offset + 4) == physical.number) {
                        partitions[sequence] = physical.start
                        dataStart = physical.start
                    }
                    2 -> if (length >= 42) {
                        val marker = indexOf(bytes, offset, offset + length, "*UDF Metadata Partition")
                        if (marker != null) {
                            metadata(bytes, marker, sequence, physical)
                        }
                    }
                }
                offset += length
                sequence++
            }
        }

        /**
         * Identifier is where the map's name text starts, so +35 and +39 reach the metadata file
         * and mirror locations; the mirror is tried first.
         */
        private fun metadata(bytes: ByteArray, identifier: Int, sequence: Int, physical: Partition) {
            for (location in longArrayOf(u32(bytes, identifier + 39), u32(bytes, identifier + 35))) {
                if (location == 0L || location == 0xFFFF_FFFFL) continue
                val bytesAtFileEntry = reader.read((physical.start + location) * SECTOR, SECTOR)
                val tag = u16(bytesAtFileEntry, 0)
                if (tag != TAG_FILE && tag != TAG_EXTENDED_FILE) continue
                val type = bytesAtFileEntry[27].toInt() and 255
                // Byte 27 is the entry's file type; only 250 and 251 are accepted.
                if (type != 250 && type != 251) continue
                // Only the first allocation is used, so the metadata partition is treated as one
                // contiguous run: physical start 512 and allocation block 1000 give base 1512.
                val allocation = allocations(bytesAtFileEntry, tag, physical.number).firstOrNull() ?: continue
                partitions[sequence] = physical.start + allocation.block
                return
            }
        }

        /**
         * Scans at least 1 and at most 8 blocks of the file set extent for tag 256, the File Set
         * Descriptor, whose root directory long_ad sits at byte 400; length 4096 scans 2 blocks.
         */
        private fun rootDirectory(location: LongAd): LongAd? {
            var block = location.block
            val blocks = (location.length / SECTOR).toInt().coerceIn(1, 8)
            repeat(blocks) {
                val bytes = reader.read(base(location.partition) * SECTOR + block * SECTOR, SECTOR)
                when (u16(bytes, 0)) {
                    256 -> return longAd(bytes, 400)
                    8 -> return null
                }
                block++
            }
            return null
        }

        /**
         * Reads a directory's file entry, requires file type 4, then parses its data as File
         * Identifier Descriptors (tag 257), recursing into subdirectories and adding regular
         * files.
         */
        private fun walk(location: LongAd, path: String, depth: Int) {
            if (depth > 12 || files.size >= 20_000) return
            val entry = reader.read(base(location.partition) * SECTOR + location.block * SECTOR, SECTOR)
            val tag = u16(entry, 0)
            if (tag != TAG_FILE && tag != TAG_EXTENDED_FILE) return
            if (entry[27].toInt() and 255 != 4) return
            val data = content(entry, tag, location.partition) ?: return
            var offset = 0
            while (offset + 38 <= data.size && files.size < 20_000) {
                // Anything other than a descriptor skips to the next sector boundary.
                if (u16(data, offset) != 257) {
                    offset = (offset / SECTOR + 1) * SECTOR
                    continue
                }
                val characteristics = data[offset + 18].toInt() and 255
                val nameLength = data[offset + 19].toInt() and 255
                val child = LongAd(u32(data, offset + 20), u32(data, offset + 24), u16(data, offset + 28))
                val implementationLength = u16(data, offset + 36)
                val nameOffset = offset + 38 + implementationLength
                if (nameOffset + nameLength > data.size) break
                val name = decodeName(data, nameOffset, nameLength)
                // Descriptors are padded to a multiple of 4: 38 + 0 + 11 = 49 bytes advance by 52.
                offset += (38 + implementationLength + nameLength + 3) and 3.inv()
                // Characteristic 8 marks the parent entry and 4 a deleted one; names that decode
                // to nothing are also skipped.
                if (characteristics and 8 != 0 || characteristics and 4 != 0 || name.isEmpty()) continue
                if (characteristics and 2 != 0) {
                    walk(child, "$path$name/", depth + 1)
                } else {
                    val fileEntry = reader.read(base(child.partition) * SECTOR + child.block * SECTOR, SECTOR)
                    val fileTag = u16(fileEntry, 0)
                    if (fileTag != TAG_FILE && fileTag != TAG_EXTENDED_FILE) continue
                    // The information length, the file's size in bytes, sits at 64 in an Extended
                    // File Entry and at 56 in a File Entry.
                    val informationOffset = if (fileTag == TAG_EXTENDED_FILE) 64 else 56
                    val dataLength = u64(fileEntry, informationOffset)
                    val allocations = allocations(fileEntry, fileTag, child.partition)
                    // File data is located relative to the physical partition start.
                    val extents = allocate(allocations, dataLength) { dataStart }
                    // Files with no allocations or zero length are left out.
                    if (extents.isNotEmpty()) files += IsoFile("$path$name", extents)
                }
            }
        }

        /**
         * Returns a directory's data, capped at 4 MiB, or null when it is empty.
         */
        private fun content(entry: ByteArray, tag: Int, partition: Int): ByteArray? {
            val flags = u16(entry, 34)
            val size = u64(entry, if (tag == TAG_EXTENDED_FILE) 64 else 56)
            val eaLength = u32(entry, if (tag == TAG_EXTENDED_FILE) 208 else 168).toInt()
            val adOffset = (if (tag == TAG_EXTENDED_FILE) 216 else 176) + eaLength
            // Allocation type 3 means the data is stored inside the entry itself, right after the
            // extended attributes.
            if (flags and 7 == 3) {
                val end = (adOffset + size).toInt().coerceAtMost(entry.size)
                return if (adOffset < end) entry.copyOfRange(adOffset, end) else null
            }
            // Directory data resolves each allocation's partition through base, so data in a
            // metadata partition lands at that partition's mapped start.
            val extents = allocate(allocations(entry, tag, partition), size) { base(it.partition) }
            val capacity = extents.sumOf { it.size }.coerceAtMost(4L * 1024 * 1024).toInt()
            if (capacity <= 0) return null
            val output = ByteArray(capacity)
            var offset = 0
            for (extent in extents) {
                if (offset >= output.size) break
                val count = minOf(output.size - offset, extent.size.toInt())
                // A short read copies fewer bytes, leaving zeros, while offset still advances by
                // count.
                reader.read(extent.offset, count).copyInto(output, offset)
                offset += count
            }
            return output
        }

        /**
         * Type 0 holds 8-byte short descriptors that inherit the given partition; type 1 holds
         * 16-byte long descriptors with their own partition reference; other types give an empty
         * list.
         */
        private fun allocations(entry: ByteArray, tag: Int, partition: Int): List<Allocation> {
            val flags = u16(entry, 34) and 7
            val extended = tag == TAG_EXTENDED_FILE
            val eaLength = u32(entry, if (extended) 208 else 168).toInt()
            val adLength = u32(entry, if (extended) 212 else 172).toInt()
            val adOffset = (if (extended) 216 else 176) + eaLength
            val end = (adOffset + adLength).coerceAtMost(entry.size)
            val output = ArrayList<Allocation>()
            var offset = adOffset
            // The upper two bits of an allocation length hold the extent type.
            when (flags) {
                0 -> while (offset + 8 <= end) {
                    output += Allocation(u32(entry, offset + 4), u32(entry, offset) and 0x3fff_ffff, partition)
                    offset += 8
                }
                1 -> while (offset + 16 <= end) {
                    output += Allocation(
                        u32(entry, offset + 4),
                        u32(entry, offset) and 0x3fff_ffff,
                        u16(entry, offset + 8)
                    )
                    offset += 16
                }
            }
            return output
        }

        /**
         * Trims the allocations to the file length: allocations of 4096 and 4096 for length 5000
         * give extents of 4096 and 904 bytes, each at (base + block) * SECTOR.
         */
        private fun allocate(
            allocations: List<Allocation>,
            length: Long,
            basePartition: (Allocation) -> Long
        ): List<IsoExtent> {
            val output = ArrayList<IsoExtent>()
            var remaining = length
            for (allocation in allocations) {
                if (remaining <= 0) break
                val size = minOf(allocation.length, remaining)
                if (size > 0) output += IsoExtent((basePartition(allocation) + allocation.block) * SECTOR, size)
                remaining -= size
            }
            return output
        }

        /**
         * An unknown partition reference falls back to dataStart.
         */
        private fun base(partition: Int): Long = partitions[partition] ?: dataStart

        /**
         * Byte-by-byte search in [start, end); returns the match's start or null.
         */
        private fun indexOf(bytes: ByteArray, start: Int, end: Int, value: String): Int? {
            val needle = value.toByteArray(Charsets.US_ASCII)
            var offset = start
            while (offset <= end - needle.size) {
                if (needle.indices.all { bytes[offset + it] == needle[it] }) return offset
                offset++
            }
            return null
        }

        /**
         * The first byte picks the encoding: 8 is one byte per character, 16 is UTF-16BE with the
         * byte count rounded down to even, so length 9 gives 4 characters; any other value gives
         * an empty name.
         */
        private fun decodeName(bytes: ByteArray, offset: Int, length: Int): String {
            if (length < 1) return ""
            return when (bytes[offset].toInt() and 255) {
                8 -> String(bytes, offset + 1, length - 1, Charsets.ISO_8859_1)
                16 -> String(bytes, offset + 1, length - 1 and 1.inv(), Charsets.UTF_16BE)
                else -> ""
            }
        }
    }

    /**
     * Start and length are in sectors.
     */
    private class Partition(val number: Int, val start: Long, val length: Long)
    /**
     * Length in bytes, block relative to the partition, and the partition reference number.
     */
    private class LongAd(val length: Long, val block: Long, val partition: Int)
    private class Allocation(val block: Long, val length: Long, val partition: Int)

    /**
     * Compares the string's characters byte by byte; false when it would run past the array.
     */
    private fun tag(bytes: ByteArray, offset: Int, value: String): Boolean {
        if (offset + value.length > bytes.size) return false
        for (index in value.indices) if (bytes[offset + index] != value[index].code.toByte()) return false
        return true
    }

    /**
     * Little-endian; an out-of-range offset gives 0 instead of throwing, so bytes 0x34 0x12 read
     * as 0x1234.
     */
    private fun u16(bytes: ByteArray, offset: Int): Int = if (offset < 0 || offset + 2 > bytes.size) 0 else
        (bytes[offset].toInt() and 255) or ((bytes[offset + 1].toInt() and 255) shl 8)

    private fun u32(bytes: ByteArray, offset: Int): Long = if (offset < 0 || offset + 4 > bytes.size) 0 else
        u16(bytes, offset).toLong() or (u16(bytes, offset + 2).toLong() shl 16)

    private fun u64(bytes: ByteArray, offset: Int): Long = if (offset < 0 || offset + 8 > bytes.size) 0 else
        u32(bytes, offset) or (u32(bytes, offset + 4) shl 32)

    /**
     * Reads the length, block and partition reference of a 16-byte long_ad; its remaining 6 bytes
     * are ignored.
     */
    private fun longAd(bytes: ByteArray, offset: Int): LongAd = LongAd(
        u32(bytes, offset),
        u32(bytes, offset + 4),
        u16(bytes, offset + 8)
    )
}
