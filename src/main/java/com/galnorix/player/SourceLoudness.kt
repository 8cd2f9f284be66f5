/*
 * Measures loudness from a short excerpt of one audio track by decoding it with the platform
 * MediaExtractor and MediaCodec. analyze seeks to the 30% point of the requested range and copies
 * up to three seconds of decoded PCM, as floats, into a direct buffer. It then hands that buffer
 * to GalnorixNative.loudnessMeasure. Any failure or cancellation comes back as a
 * "status=unavailable" text instead of an exception.
 */
package com.galnorix.player

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Measures source loudness from a short decoded excerpt of an audio track. */
object SourceLoudness {
  /**
   * track indexes only the audio tracks, not all container tracks. endMs may be Long.MAX_VALUE,
   * meaning the end of the track. The result is either the native measurement text or the
   * unavailable text.
   */
  fun analyze(
    fd: Int,
    track: Int,
    startMs: Long,
    endMs: Long,
    cancelled: () -> Boolean,
  ): String {
    val extractor = MediaExtractor()
    var decoder: MediaCodec? = null
    try {
      // fromFd wraps a duplicate of fd, and use closes that duplicate once setDataSource returns,
      // so the caller's fd stays open and remains the caller's to close.
      ParcelFileDescriptor.fromFd(fd).use { extractor.setDataSource(it.fileDescriptor) }
      val candidates = (0 until extractor.trackCount).filter { index ->
        extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)
          ?.startsWith("audio/") == true
      }
      // A track index out of range falls back to the first audio track. With no audio tracks at
      // all, first() throws NoSuchElementException, which ends up in the unavailable result.
      val selected = candidates.getOrElse(track) { candidates.first() }
      val sourceFormat = extractor.getTrackFormat(selected)
      extractor.selectTrack(selected)
      // Without a duration key, durationMs becomes endMs, so safeEnd stays at whatever the caller
      // asked for.
      val durationMs = if (sourceFormat.containsKey(MediaFormat.KEY_DURATION))
        sourceFormat.getLong(MediaFormat.KEY_DURATION) / 1000 else endMs
      val safeEnd = minOf(endMs, durationMs)
      // For example, startMs 0 and safeEnd 200000 give a middle of 60000, so the seek targets 60
      // s. An unbounded safeEnd gives middle 0 and starts at startMs.
      val middle = if (safeEnd > startMs && safeEnd != Long.MAX_VALUE)
        (safeEnd - startMs) * 3 / 10 else 0L
      // SEEK_TO_PREVIOUS_SYNC can land before the target, which is why output is later filtered by
      // presentation time.
      extractor.seekTo((startMs + middle) * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

      val mime = checkNotNull(sourceFormat.getString(MediaFormat.KEY_MIME))
      decoder = MediaCodec.createDecoderByType(mime)
      decoder.configure(sourceFormat, null, null, 0)
      decoder.start()

      var sampleRate = 0
      var channels = 0
      var pcmEncoding = AudioFormat.ENCODING_PCM_16BIT
      var output: ByteBuffer? = null
      var totalSamples = 0
      var inputDone = false
      val info = MediaCodec.BufferInfo()
      // Gives decoding four seconds of wall-clock time. Each loop also waits up to 10 ms for
      // output, so a stalled codec ends the loop rather than hanging.
      val deadline = SystemClock.elapsedRealtime() + 4_000
      while (!cancelled() && SystemClock.elapsedRealtime() < deadline) {
        if (!inputDone) {
          val input = decoder.dequeueInputBuffer(0)
          if (input >= 0) {
            val buffer = checkNotNull(decoder.getInputBuffer(input))
            val size = extractor.readSampleData(buffer, 0)
            val timeUs = extractor.sampleTime
            // Input ends when the extractor has no more samples (negative size) or a sample
            // reaches safeEnd. That last buffer is queued empty with the end-of-stream flag, and
            // the extractor is not advanced.
            inputDone = size < 0 || (safeEnd != Long.MAX_VALUE && timeUs >= safeEnd * 1000)
            decoder.queueInputBuffer(
              input, 0, if (inputDone) 0 else size, if (inputDone) 0 else timeUs,
              if (inputDone) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0,
            )
            if (!inputDone) extractor.advance()
          }
        }
        when (val index = decoder.dequeueOutputBuffer(info, 10_000)) {
          MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
            val format = decoder.getOutputFormat()
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            pcmEncoding = if (format.containsKey(MediaFormat.KEY_PCM_ENCODING))
              format.getInteger(MediaFormat.KEY_PCM_ENCODING)
            else AudioFormat.ENCODING_PCM_16BIT
            // A format outside these limits throws IllegalArgumentException, which is reported as
            // unavailable.
            require(sampleRate in 8_000..192_000 && channels in 1..8 &&
              (pcmEncoding == AudioFormat.ENCODING_PCM_16BIT ||
                pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT)
            )
            // The window holds three seconds of interleaved samples at four bytes each. At 48 kHz
            // stereo that is 288000 floats, or 1152000 bytes.
            val windowSamples = (sampleRate * channels * 3)
            output = ByteBuffer.allocateDirect(windowSamples * 4)
              .order(ByteOrder.nativeOrder())
          }
          MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
          else -> if (index >= 0) {
            val buffer = checkNotNull(decoder.getOutputBuffer(index)).order(ByteOrder.nativeOrder())
            buffer.position(info.offset)
            buffer.limit(info.offset + info.size)
            val width = if (pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT) 4 else 2
            // Copy up to three seconds from the 30% point, converting float or
            // 16-bit input to floating PCM for the analyser.
            val target = output
            // Output arriving before the format change has no target and is skipped, as are
            // buffers earlier than the 30% point.
            if (target != null && info.presentationTimeUs >= (startMs + middle) * 1000) {
              while (buffer.remaining() >= width && target.remaining() >= 4) {
                // 16-bit samples are scaled by 1/32768, so -32768 maps to -1.0 and 32767 to just
                // under 1.0.
                val value = if (width == 4) buffer.getFloat() else buffer.short / 32768f
                target.putFloat(value)
                totalSamples++
              }
            }
            val done = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
            decoder.releaseOutputBuffer(index, false)
            // Stops once the decoder signals end of stream or the three-second window is full.
            // Otherwise the loop continues until the deadline.
            if (done || (target != null && !target.hasRemaining())) break
          }
        }
      }
      // Cancellation becomes an IllegalStateException here, so the caller gets "reason=analysis
      // cancelled".
      check(!cancelled()) { "analysis cancelled" }
      // At least 0.4 s of audio is required: for 48 kHz stereo, 48000*2*2/5 = 38400 samples. If no
      // format ever arrived, output is still null and this fails.
      check(totalSamples >= sampleRate * channels * 2 / 5 && output != null) { "no loudness samples" }
      return GalnorixNative.loudnessMeasure(checkNotNull(output), totalSamples, sampleRate, channels)
    } catch (exception: Exception) {
      // Every Exception, including the require and check failures above, becomes two key=value
      // lines, and the reason may read "null" when the exception has no message.
      return "status=unavailable\nreason=${exception.message}"
    } finally {
      // stop can throw depending on the codec's state, so it is guarded to make sure both release
      // calls still run. decoder is null if creating it failed.
      runCatching { decoder?.stop() }
      decoder?.release()
      extractor.release()
    }
  }
}
