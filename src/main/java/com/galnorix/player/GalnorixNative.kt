/*
 * Declares the Kotlin side of a native probing, decoding and encoding library and loads that
 * library when the object is first touched. Each function has a Kotlin signature only; the work
 * happens in native code. Most functions take a raw file descriptor and return a String. The
 * others read into caller-owned buffers or arrays and return an Int, or return nothing and act on
 * the arguments or native state. Calls fall into families by name prefix, such as binaural, joc,
 * truehd, dsd and sacd, and sacdOpen's Long result is the handle that sacdRead and sacdClose take.
 */
package com.galnorix.player

import java.nio.ByteBuffer
import java.util.concurrent.Future

/**
 * Kotlin creates this singleton lazily, so the library load below runs on the first access to any
 * member. A function the loaded library does not provide fails with UnsatisfiedLinkError only when
 * it is called.
 */
object GalnorixNative {
  init {
    // If the library cannot be found, UnsatisfiedLinkError escapes the initializer and the object
    // fails to initialize, so every later access to GalnorixNative throws as well.
    System.loadLibrary("galnorix_probe")
  }

  external fun probeFd(fd: Int): String

  external fun mp4CodecProbe(fd: Int): String

  external fun wavProbe(fd: Int): String

  external fun wavAuroProbe(fd: Int): String

  external fun matroskaProbe(fd: Int): String

  external fun chapters(fd: Int): String

  external fun containerKind(fd: Int): String

  /**
   * Unlike most probes this return type is nullable, so callers must handle a null result.
   */
  external fun matroskaAudioTracks(fd: Int): String?

  external fun videoProbe(fd: Int): Boolean

  external fun tsAudioTracks(fd: Int): String

  external fun prepare(preparation: Future<*>?, action: Runnable)
  external fun setAudioTrack(index: Int)

  external fun start(fd: Int, startSample: Long): String

  external fun mpeghStart(fd: Int, speakerConfig: String, reproductionLayoutId: Int): String

  external fun binauralAc4Start(fd: Int, container: String, binaural: Boolean): String

  external fun binauralDolbyStart(fd: Int, container: String): String

  external fun binauralDolbyRawStart(fd: Int, codecString: String): String

  external fun binauralMpeghStart(fd: Int): String

  external fun binauralAacStart(fd: Int, speakerConfig: String): String

  external fun binauralDolbyCoreStart(fd: Int, container: String): String

  external fun binauralAc3Start(fd: Int, container: String): String

  external fun binauralDtsxStart(fd: Int, container: String): String

  external fun binauralTruehdStart(fd: Int): String
  external fun binauralAuroCxStart(fd: Int): String
  external fun binauralAuroMp4Start(fd: Int): String
  external fun binauralDtsAuroStart(fd: Int, container: String): String
  external fun binauralGenericFlacStart(fd: Int, startSample: Long): String

  external fun binauralTest(fd: Int, seconds: Int, outPath: String): String

  external fun binauralGenericWavStart(fd: Int): String

  /**
   * Takes the buffer and its byte capacity as separate arguments, plus a timeout, and returns an
   * Int count or status to the caller.
   */
  external fun binauralReadPcm(buffer: ByteBuffer, capacityBytes: Int, timeoutMilliseconds: Int): Int

  external fun binauralIsEof(): Boolean

  external fun binauralStop()

  external fun binauralStats(): String?

  external fun binauralError(): String?

  external fun mqaTruehdStart(
    fd: Int,
    alac: Boolean,
    startSample: Long,
    maxRate: Int,
    preparation: Future<*>?,
  ): String

  external fun stop()

  external fun readPcm(buffer: ByteBuffer, capacityBytes: Int, timeoutMilliseconds: Int): Int

  external fun isEof(): Boolean

  external fun liveError(): String?

  external fun lateMqaRate(linearizePhase: Boolean): Int

  /**
   * Returns nothing, so any result can only show in the passed buffer or in native state.
   */
  external fun normalizeFloat(buffer: ByteBuffer, channelCount: Int, gainDb: Float)

  external fun binauralStart(fd: Int, startSample: Long): String

  external fun jocStart(fd: Int, layout: String, bitrate: Int, codec: String, startSample: Long, maxRate: Int): String

  external fun jocAc4Start(fd: Int, container: String): String

  external fun dtsxStart(fd: Int, container: String, startSample: Long): String

  external fun dtsxProbe(fd: Int, name: String): String

  external fun dtsProbe(fd: Int): String

  /**
   * Kotlin applies default arguments at the call site, so the native side always receives a
   * startSample, 0 when the caller omits it.
   */
  external fun dtsPcmStart(fd: Int, container: String, startSample: Long = 0): String

  external fun dtsAuroProbe(fd: Int, name: String): String

  external fun dtsAuroStart(fd: Int, container: String, maxRate: Int): String

  /**
   * The defaults here, startSample 0 and container "mp4", are filled in by Kotlin before the
   * native call.
   */
  external fun dolbyStart(fd: Int, gainDb: Int, startSample: Long = 0, container: String = "mp4"): String

  external fun dolbyProbe(fd: Int): String

  /**
   * Unlike the other start functions, this one reports only success or failure as a Boolean, and
   * sourceStartMs defaults to 0.
   */
  external fun objectDolbyStart(
    fd: Int,
    codec: String,
    container: String,
    positionMs: Long,
    sourceStartMs: Long = 0,
  ): Boolean

  external fun objectClock(positionMs: Long)

  external fun objectMonitorStop()

  /**
   * Fills the caller's FloatArray and returns an Int, so the caller owns and sizes the array.
   */
  external fun objectSnapshot(values: FloatArray): Int

  external fun wav916Start(fd: Int): String

  external fun mqaProbe(fd: Int): String

  external fun mqaStart(fd: Int, startSample: Long, maxRate: Int): String

  external fun ac4Probe(fd: Int): String?

  external fun jocStop()

  external fun jocReadFrame(buffer: ByteBuffer, timeoutMilliseconds: Int): Int

  external fun jocIsEof(): Boolean

  external fun jocError(): String?

  external fun jocStats(): String?

  external fun truehdDrain(mchOutput: ByteArray): Int

  external fun truehdFinish(mchOutput: ByteArray): Int

  external fun bitstreamProbe(fd: Int): String

  /**
   * Takes the stream configuration (sample rate, channel mask, bitrate) that the encode, drain and
   * finish calls below work under.
   */
  external fun truehdOpen(sampleRate: Int, channelMask: Int, bitrateBps: Int): String

  /**
   * This variant takes float PCM in a ByteBuffer, while truehdEncode takes 16-bit samples in a
   * ShortArray. Both write into mchOutput.
   */
  external fun truehdEncodeFloat(pcm: ByteBuffer, sampleFrames: Int, mchOutput: ByteArray): Int

  external fun truehdEncode(pcmInterleaved: ShortArray, sampleFrames: Int, mchOutput: ByteArray): Int

  external fun truehdClose()

  /**
   * compensateHeadroom defaults to false at the Kotlin call site.
   */
  external fun normalizationGain(gain: Double, compensateHeadroom: Boolean = false)

  external fun browserProbe(requestClose: Runnable?)

  external fun version(): String

  external fun auroProbe(fd: Int, name: String): String

  external fun auroCxProbe(fd: Int): String

  external fun auroCxStart(fd: Int, layout: String, bitrate: Int, codec: String): String

  external fun auroWavStart(fd: Int, layout: String, bitrate: Int, codec: String, maxRate: Int): String

  external fun encodeAuro(fd: Int, seconds: Int, outPath: String, layout: String, bitrate: Int, codec: String): String

  external fun loudnessAnalyze(
    fd: Int,
    kind: String,
    container: String,
    startMs: Long,
    endMs: Long,
  ): String

  /**
   * SourceLoudness.analyze calls this with a direct, native-order buffer of interleaved floats
   * written from position 0. sampleCount counts float values across all channels, not frames, for
   * example 288000 for three seconds of 48 kHz stereo.
   */
  external fun loudnessMeasure(
    interleavedFloat: ByteBuffer,
    sampleCount: Int,
    sampleRate: Int,
    channelCount: Int,
  ): String

  /**
   * container defaults to "mp4" when the caller passes only the descriptor.
   */
  external fun loudnessDolby(fd: Int, container: String = "mp4"): String

  external fun loudnessDsd(
    fd: Int,
    start: Long,
    raw: Boolean,
    first: Long,
    frames: Long,
    channels: Int,
    stride: Int,
    end: Long,
    dsf: Boolean,
  ): String

  /**
   * Returns a Long handle that Kotlin treats as an opaque number and passes back to sacdRead and
   * sacdClose. channels defaults to 2 and sectorSize to 2048.
   */
  external fun sacdOpen(
    fd: Int,
    startMs: Long,
    firstFrame: Long,
    frames: Long,
    channels: Int = 2,
    sectorSize: Int = 2048,
  ): Long

  external fun sacdRead(handle: Long, buffer: ByteArray): Int

  external fun sacdClose(handle: Long)

  external fun dsdOpen(fd: Int, startMs: Long, rawSacd: Boolean, firstFrame: Long, frames: Long, sacdChannels: Int, sectorSize: Int, endMs: Long, expectDsf: Boolean): String

  /**
   * Works purely on caller-owned arrays (input bytes, output shorts, per-channel float windows and
   * taps) and returns an Int.
   */
  external fun dsdDecode(input: ByteArray, count: Int, output: ShortArray, windows: Array<FloatArray>, fill: Int, taps: FloatArray, channels: Int): Int

  external fun dsdReadPcm(output: ShortArray): Int

  external fun dsdClose()

  external fun wavpackProbe(fd: Int): String

  external fun wavpackStart(fd: Int, startSample: Long, sampleRateHint: Int): String

  external fun alacProbe(fd: Int): String

  external fun aacProbe(fd: Int): String

  external fun alacStart(fd: Int, startSample: Long, sampleRateHint: Int, linearizePhase: Boolean, preparation: Future<*>?): String

  external fun mpeghProbe(fd: Int): String?

  external fun mlpProbe(fd: Int, frames: Int): String

  external fun mlpStart(fd: Int, startSample: Long): String
}
