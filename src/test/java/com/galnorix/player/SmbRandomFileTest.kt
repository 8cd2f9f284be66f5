package com.galnorix.player

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

// Reads album.wav (1,234,844 bytes, a little over one 1 MiB block) from the Samba share of LanTest.
@RunWith(RobolectricTestRunner::class)
class SmbRandomFileTest {
    private val server = "127.0.0.1:" + (System.getProperty("smb.port") ?: System.getenv("SMB_PORT") ?: "4445")

    @Test
    fun blockReadsMatchTheFileAndStopAtItsEnd() {
        SmbSession.open(server, "music", true, "guest", "").use { smb ->
            val whole = File.createTempFile("album", ".wav").also { it.deleteOnExit() }
            smb.download("Album\\album.wav", whole) { _, _ -> }
            val expected = whole.readBytes()
            smb.openHandle("Album/album.wav").use { file ->
                assertEquals(expected.size.toLong(), file.size)
                // A read across the 1 MiB block boundary joins the two blocks.
                val across = ByteArray(4096)
                assertEquals(4096, file.read((1 shl 20) - 1000L, across, 4096))
                assertArrayEquals(expected.copyOfRange((1 shl 20) - 1000, (1 shl 20) + 3096), across)
                // Reads again from the cached first block, then past the end.
                val head = ByteArray(44)
                assertEquals(44, file.read(0, head, 44))
                assertArrayEquals(expected.copyOf(44), head)
                assertEquals(10, file.read(file.size - 10, across, 4096))
                assertArrayEquals(expected.copyOfRange(expected.size - 10, expected.size), across.copyOf(10))
                assertEquals(0, file.read(file.size, across, 4096))
                file.close()
                assertEquals("SMB file is closed",
                    runCatching { file.read(0, head, 1) }.exceptionOrNull()?.message)
            }
        }
    }
}
