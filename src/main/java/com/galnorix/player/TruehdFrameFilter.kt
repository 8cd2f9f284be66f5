package com.galnorix.player

internal class TruehdFrameFilter(private val output: (ByteArray, Int, Int) -> Boolean) {
    private val frame = ByteArray(8192)
    private var filled = 0
    private var size = 0
    private var synced = false
    private var ac3 = false

    fun write(bytes: ByteArray, offset: Int, count: Int): Boolean {
        var index = offset
        val end = offset + count
        while (index < end) {
            // Read the 8-byte header first, then the rest of the frame once its size is known
            val wanted = if (size == 0) 8 else size
            val copied = minOf(end - index, wanted - filled)
            bytes.copyInto(frame, filled, index, index + copied)
            index += copied
            filled += copied
            if (size == 0 && filled == 8) {
                // 0x0B77 is the AC-3 sync word
                ac3 = frame[0].toUByte().toInt() == 11 && frame[1].toUByte().toInt() == 119
                size = if (ac3) {
                    val code = frame[4].toUByte().toInt() and 63
                    val rate = frame[4].toUByte().toInt() shr 6
                    require(code < 38 && rate < 3 && (frame[5].toUByte().toInt() shr 3) <= 10) { "invalid AC-3 core header" }
                    val kbps = intArrayOf(32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 448, 512, 576, 640)[code / 2]
                    when (rate) {
                        // At 48 kHz, 4 bytes per kbps; 448 kbps gives 1792 bytes.
                        0 -> kbps * 4
                        // At 44.1 kHz, size in 16-bit words is kbps*320/147 plus one padding word
                        // for odd codes; code 1 at 32 kbps gives (69+1)*2 = 140 bytes.
                        1 -> (kbps * 320 / 147 + (code and 1)) * 2
                        else -> kbps * 6
                    }
                } else {
                    // TrueHD access unit length is given in 16-bit words
                    ((frame[0].toUByte().toInt() and 15) shl 8 or frame[1].toUByte().toInt()) * 2
                }
                // At least 8 because the header is already buffered.
                require(size in 8..frame.size) { "invalid TrueHD frame size" }
            }
            if (size != 0 && filled == size) {
                // AC-3 frames are dropped; TrueHD frames are passed on once a major sync has been seen
                if (!ac3) {
                    // Stays true once a major sync is seen.
                    synced = synced || frame[4] == 0xf8.toByte() && frame[5] == 0x72.toByte() && frame[6] == 0x6f.toByte() && frame[7] == 0xba.toByte()
                    // Returning false here leaves this frame buffered.
                    if (synced && !output(frame, 0, size)) return false
                }
                filled = 0
                size = 0
            }
        }
        return true
    }

    /**
     * Fails on a partly buffered header or frame.
     */
    fun finish() { check(filled == 0) { "truncated TrueHD/AC-3 frame" } }
}
