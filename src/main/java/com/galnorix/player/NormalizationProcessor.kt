/*
 * Applies a fixed linear gain to 16-bit PCM in a Media3 audio chain. With a gain of 1 the
 * processor reports NOT_SET and stays inactive. Otherwise it rejects any other encoding and scales
 * and clips each sample; applied becomes true once real input has been scaled.
 */
package com.galnorix.player

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer

class NormalizationProcessor(private val gain: Float) : BaseAudioProcessor() {
    @Volatile var applied = false
        private set

    override fun onConfigure(format: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        if (gain == 1f) return AudioProcessor.AudioFormat.NOT_SET
        if (format.encoding != C.ENCODING_PCM_16BIT) throw AudioProcessor.UnhandledAudioFormatException(format)
        return format
    }

    override fun queueInput(input: ByteBuffer) {
        if (input.remaining() >= 2 && gain != 1f) applied = true
        val output = replaceOutputBuffer(input.remaining())
        while (input.remaining() >= 2) {
            val sample = input.short
            // Clips to the 16-bit range: a sample of 30000 at gain 1.5 gives 45000, which is
            // stored as 32767.
            output.putShort((sample * gain).toInt().coerceIn(-32768, 32767).toShort())
        }
        output.flip()
    }
}
