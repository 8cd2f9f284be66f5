/*
 * Plays a Dolby audio file by passing its encoded bitstream unchanged to an AudioTrack. start
 * reads the probe fields, seeks if asked, opens an encoded track and starts a pump thread. The
 * thread runs readLoop, which either copies an elementary stream or unpacks PES payloads of one
 * PID from a transport stream, routing TrueHD through TruehdFrameFilter. Position comes from a
 * wall clock adjusted for pauses, not from bytes written. Fields are shared between the caller and
 * the pump thread, and start always calls stop first, so a previous thread and track are gone
 * before fields are reassigned.
 */
package com.galnorix.player

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import androidx.media3.common.PlaybackException
import java.io.BufferedInputStream
import java.io.FileInputStream
import java.io.InputStream
import java.util.concurrent.Future

/** Passes Dolby bitstreams (elementary or inside transport streams) through to an AudioTrack. */
class RawPlayer : Playback {
  private var track: AudioTrack? = null
  private var input: InputStream? = null
  private var pump: Thread? = null
  /**
   * These defaults hold only until start; a probe without a channels line sets channels to 0.
   */
  private var rate = 48_000
  private var channels = 6
  private var codec = "eac3"  // eac3 (DD+) / ac3 / ac4 / truehd
  private var joc = false          // E-AC-3 JOC -> label "DD+ Atmos"
  private var bitrate = 0
  private var swapped = false  // byte pairs of the input are swapped
  /**
   * The part of each packet before its last 188 bytes is a prefix, so 192 gives a 4-byte prefix
   * before the TS packet.
   */
  private var tsPacket = 0     // >0: transport-stream packet size
  private var tsPid = 0
  /**
   * Cleared by stop or failed; the pump checks it between reads and writes.
   */
  @Volatile private var running = false
  @Volatile private var eof = false
  @Volatile override var error: PlaybackException? = null
    private set
  private var fileBytes = 0L
  private var bytesWritten = 0L
  private var sourceDurationMs = 0L
  private var basePositionMs = 0L
  private var startedAt = 0L
  private var pausedAt = 0L
  private var pausedTotal = 0L

  override val sourceRate: Int get() = rate
  // Transport streams and Dolby bitstreams can be seeked.
  override val seekable: Boolean get() = tsPacket > 0 || codec in setOf("eac3", "ac3", "truehd")
  override val isActive get() = running
  override val isPaused get() = track?.playState == AudioTrack.PLAYSTATE_PAUSED
  /**
   * The pump reaches eof before queued audio has played, so when a duration is known the clock
   * must also reach it.
   */
  override val isEnded get() = eof && (durationMs <= 0 || positionMs >= durationMs)
  /**
   * Example: base 60000, started at 10000, now 25000, 3000 ms paused gives 72000. While paused,
   * pausedAt freezes the clock.
   */
  override val positionMs
    get() = if (startedAt == 0L) basePositionMs else {
      val current = if (pausedAt != 0L) pausedAt else SystemClock.elapsedRealtime()
      basePositionMs + (current - startedAt - pausedTotal).coerceAtLeast(0L)
    }
  override val durationMs get() = sourceDurationMs.takeIf { it > 0 }
    ?: if (bitrate > 0 && fileBytes > 0) fileBytes * 1000L / (bitrate / 8).coerceAtLeast(1) else 0L
  /**
   * A channel count of 0 leaves out the channel part; the rate is shown in whole kHz, so 44100
   * shows as 44.
   */
  override val format get() = "${codecName()}${if (channels > 0) " ${channelLabel(channels)}" else ""} ${rate / 1000} kHz"

  /** probe holds key=value lines: codec/rate/channels/bitrate/atmos/joc/swapped/ts/pid */
  fun start(
    pfd: ParcelFileDescriptor,
    extension: String,
    probe: String,
    startPositionMs: Long = 0L,
    preparation: Future<*>? = null,
    pid: Int = 0,
  ): String {
    stop()
    // A probe codec wins over the extension; any unknown extension is treated as E-AC-3.
    codec = field(probe, "codec") ?: when (extension) {
      "ac3" -> "ac3"
      "ac4" -> "ac4"
      "truehd", "thd" -> "truehd"
      else -> "eac3"
    }
    // A missing, unparsable or non-positive rate falls back to 48000.
    rate = field(probe, "rate")?.toIntOrNull()?.takeIf { it > 0 } ?: 48_000
    channels = field(probe, "channels")?.toIntOrNull() ?: 0
    bitrate = field(probe, "bitrate")?.toIntOrNull() ?: 0
    joc = field(probe, "atmos") == "1" || field(probe, "joc") == "1"
    swapped = field(probe, "swapped") == "1"
    tsPacket = field(probe, "ts")?.toIntOrNull() ?: 0
    // A positive pid argument wins over the probe's pid.
    tsPid = pid.takeIf { it > 0 } ?: field(probe, "pid")?.toIntOrNull() ?: 0
    // Reads the duration through its own duplicated descriptor; any failure gives 0, leaving
    // durationMs to the bitrate estimate.
    sourceDurationMs = if (tsPacket > 0) {
      runCatching {
        ParcelFileDescriptor.AutoCloseInputStream(ParcelFileDescriptor.dup(pfd.fileDescriptor)).use { stream ->
          transportStreamDuration(stream.channel, tsPacket, tsPid)
        }
      }.getOrDefault(0L)
    } else 0L
    val encoding = when (codec) {
      "truehd" -> AudioFormat.ENCODING_DOLBY_TRUEHD
      "ac3" -> AudioFormat.ENCODING_AC3
      "ac4" -> AudioFormat.ENCODING_AC4
      else -> AudioFormat.ENCODING_E_AC3
    }
    // Works on a duplicate, so closing input closes only the duplicate and not the caller's
    // descriptor.
    input = ParcelFileDescriptor.AutoCloseInputStream(ParcelFileDescriptor.dup(pfd.fileDescriptor))
    basePositionMs = 0L
    // Any exception from seeking, including after the preparation future is cancelled, stops the
    // player and is returned as an error string; basePositionMs becomes the position the seek
    // landed on.
    runCatching {
      when {
        startPositionMs <= 0 -> Unit
        tsPacket > 0 -> {
          // AutoCloseInputStream is a FileInputStream, so its channel position can be moved
          // directly.
          val channel = (checkNotNull(input) as FileInputStream).channel
          basePositionMs = seekTransportStream(channel, tsPacket, tsPid, startPositionMs) { preparation?.isCancelled == true }
        }
        else -> {
          val (buffered, elapsedMs) = seekDolbyBitstream(
            BufferedInputStream(checkNotNull(input), 8 * 1024),
            codec,
            swapped,
            startPositionMs,
          ) { preparation?.isCancelled == true }
          // The buffered stream may already hold bytes read past the seek point, so it must
          // replace input.
          input = buffered
          basePositionMs = elapsedMs
        }
      }
    }.getOrElse {
      stop()
      return "ERROR: ${it.message}"
    }
    // Keeps the seek's buffer if there is one; otherwise wraps the stream in a 256 KB buffer.
    input = input as? BufferedInputStream ?: BufferedInputStream(checkNotNull(input), 256 * 1024)
    val newTrack = openTrack(encoding) ?: run {
      stop()
      return "ERROR: no $codec passthrough"
    }
    track = newTrack
    // If statSize throws, fileBytes is 0 and no bitrate-based duration is estimated.
    fileBytes = runCatching { pfd.statSize }.getOrDefault(0L)
    bytesWritten = 0L
    // All state is reset before play and before the thread starts, so the pump sees running set.
    eof = false; error = null
    running = true
    startedAt = SystemClock.elapsedRealtime()
    pausedAt = 0L
    pausedTotal = 0L
    newTrack.play()
    // The thread gets newTrack directly, so stop clearing the track field does not change what it
    // writes to.
    pump = Thread { readLoop(newTrack) }.apply { name = "galnorix-raw"; start() }
    return "OK\ncodec=$codec\nrate=$rate\nchannels=$channels\nbitrate=$bitrate\natmos=${if (joc) 1 else 0}\n"
  }

  /**
   * Only the first of repeated pauses records the time, so a second pause does not lose paused
   * time.
   */
  override fun pause() { if (pausedAt == 0L) pausedAt = SystemClock.elapsedRealtime(); track?.pause() }
  override fun resume() {
    if (pausedAt != 0L) {
      pausedTotal += SystemClock.elapsedRealtime() - pausedAt
      pausedAt = 0L
    }
    track?.play()
  }

  override fun stop() {
    // Clearing running first makes the pump's loops exit; pausing and flushing the track lets a
    // blocking write return.
    running = false
    // The clock stops with playback, at the position reached.
    basePositionMs = positionMs
    // With startedAt at 0, positionMs returns the saved base position.
    startedAt = 0L
    val current = track
    track = null
    current?.let { t -> runCatching { t.pause() }; runCatching { t.flush() } }
    // Waits up to one second for the pump before closing its input and releasing the track.
    pump?.join(1000)
    pump = null
    runCatching { input?.close() }
    input = null
    current?.let { runCatching { it.release() } }
  }

  override fun describe(): String {
    val state = if (running) "playing" else if (eof) "eof" else "stopped"
    val sec = positionMs / 1000
    // underrunCount is reported as -1 if the query throws, and as null when there is no track.
    return "state=$state raw=$codec ${sec}s underruns=${runCatching { track?.underrunCount }.getOrDefault(-1)}"
  }

  /** Pumps the input into the track until it ends or playback is stopped. */
  private fun readLoop(t: AudioTrack) {
    val stream = input ?: return
    if (tsPacket > 0) {
      readTs(t, stream)
    } else {
      readElementary(t, stream)
    }
    // Only a natural end sets eof; stop and failed clear running first.
    if (running) eof = true
  }

  private fun readElementary(t: AudioTrack, stream: InputStream) {
    val buffer = ByteArray(32 * 1024)
    while (true) {
      val n = runCatching {
        // runCatching is inline, so this return leaves readElementary.
        if (!running) return
        stream.read(buffer)
      }.getOrElse { failed(it); return }
      if (n <= 0) break
      // Swaps each byte pair; with n = 5 it swaps 0-1 and 2-3 and leaves byte 4 unchanged.
      if (swapped) for (i in 0 until n - 1 step 2) { val b = buffer[i]; buffer[i] = buffer[i + 1]; buffer[i + 1] = b }
      if (!write(t, buffer, 0, n)) break
    }
  }

  /** Extracts the PES payload of tsPid from packets of tsPacket bytes, the last 188 of which are the TS packet. */
  private fun readTs(t: AudioTrack, stream: InputStream) {
    val size = tsPacket
    val prefix = size - 188
    val ts = ByteArray(size)
    var payloadLeft = 0  // remaining payload bytes of the current PES; Int.MAX_VALUE when unbounded
    val truehd = if (codec == "truehd") TruehdFrameFilter { data, offset, count ->
      write(t, data, offset, count)
    } else null
    runCatching {
      while (running) {
        var got = 0
        // Fills a whole packet; a short read means end of input and flushes the TrueHD filter.
        while (got < size) {
          val n = stream.read(ts, got, size - got)
          if (n <= 0) { truehd?.finish(); return }
          got += n
        }
        if (ts[prefix] != 0x47.toByte()) continue  // no sync byte
        // The PID is the low 5 bits of byte 1 and all of byte 2, so bytes 0x41 0x00 give PID 256
        // with the start flag set.
        val pid = ((ts[prefix + 1].toInt() and 0x1f) shl 8) or (ts[prefix + 2].toInt() and 0xff)
        if (pid != tsPid) continue
        val start = (ts[prefix + 1].toInt() and 0x40) != 0
        // Adaptation field control; bit 2 means an adaptation field is present.
        val afc = (ts[prefix + 3].toInt() shr 4) and 3
        var i = prefix + 4
        if ((afc and 2) != 0) i += (ts[i].toInt() and 0xff) + 1  // skip the adaptation field
        val end = prefix + 188
        if (i >= end) continue  // adaptation-only packet, no payload
        if (start) {
          // Needs the 00 00 01 start code and the 9 fixed header bytes; otherwise the packet is
          // dropped and payloadLeft is unchanged.
          if (i + 9 <= end && ts[i] == 0.toByte() && ts[i + 1] == 0.toByte() && ts[i + 2] == 1.toByte()) {
            val pesLen = ((ts[i + 4].toInt() and 0xff) shl 8) or (ts[i + 5].toInt() and 0xff)
            val headerDataLength = ts[i + 8].toInt() and 0xff
            val dataStart = i + 9 + headerDataLength
            // pesLen counts the bytes after the length field, so the 3 flag and header-length
            // bytes and the header data bytes come off it. For example, pesLen 1000 with 5 header
            // data bytes leaves 992 payload bytes. A zero length means the PES is unbounded.
            payloadLeft = if (pesLen == 0) Int.MAX_VALUE else pesLen - 3 - headerDataLength
            if (dataStart < end && payloadLeft > 0) {
              val n = minOf(end - dataStart, payloadLeft)
              if (!writePayload(truehd, ts, t, dataStart, n)) return
              payloadLeft -= n
            }
          }
        } else if (payloadLeft != 0) {
          // A continuation packet is written only while the current PES still has payload; after
          // it is used up, packets are ignored until the next start.
          var n = end - i
          if (payloadLeft > 0) n = minOf(n, payloadLeft)
          if (n <= 0) continue
          if (!writePayload(truehd, ts, t, i, n)) return
          if (payloadLeft > 0) payloadLeft -= n
        }
      }
    }.onFailure { failed(it) }
  }

  /** A read error ends the pump as an error: with running cleared, readLoop does not call it the end. */
  private fun failed(cause: Throwable) {
    // A stop that closes the input under a read is not an error.
    if (running) error = PlaybackException("galnoRix: ${cause.message}", cause, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
    // Clearing running stops further writes and keeps readLoop from setting eof.
    running = false
  }

  private fun writePayload(truehd: TruehdFrameFilter?, ts: ByteArray, t: AudioTrack, offset: Int, size: Int): Boolean {
    // TrueHD payload goes through the frame filter, which calls write itself; other codecs go
    // straight to the track.
    return if (truehd != null) truehd.write(ts, offset, size) else write(t, ts, offset, size)
  }

  private fun write(t: AudioTrack, buffer: ByteArray, offset: Int, size: Int): Boolean {
    var sent = 0
    // Repeats until all bytes are sent, giving up early if playback stops.
    while (sent < size && running) {
      // An exception from the track counts as a failed write.
      val n = runCatching { t.write(buffer, offset + sent, size - sent, AudioTrack.WRITE_BLOCKING) }.getOrDefault(-1)
      if (n < 0) return false
      // A zero-byte write waits 10 ms and retries.
      if (n == 0) { SystemClock.sleep(10); continue }
      sent += n
      bytesWritten += n
    }
    return true
  }

  private fun openTrack(encoding: Int): AudioTrack? {
    val t = runCatching {
      // The channel mask is always 5.1 whatever the probed channel count; the buffer is 256 KB.
      AudioTrack.Builder()
        .setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build(),
        )
        .setAudioFormat(
          AudioFormat.Builder()
            .setEncoding(encoding)
            .setSampleRate(rate)
            .setChannelMask(AudioFormat.CHANNEL_OUT_5POINT1)
            .build(),
        )
        .setTransferMode(AudioTrack.MODE_STREAM)
        .setBufferSizeInBytes(256 * 1024)
        .build()
    }.getOrNull() ?: return null
    // A track that built but did not initialize is released and treated as unsupported.
    return if (t.state == AudioTrack.STATE_INITIALIZED) t else { t.release(); null }
  }

  /** Display name of the current codec. */
  private fun codecName() = when (codec) {
    "truehd" -> if (channels > 6) "TrueHD Atmos" else "TrueHD"
    "ac3" -> "DD"
    "ac4" -> "AC-4"
    else -> "DD+" + if (joc) " Atmos" else ""
  }

  /**
   * Returns the text after the first '=' of the first line starting with the name and '='; a
   * missing key gives null.
   */
  private fun field(text: String, name: String) =
    text.lines().firstOrNull { it.startsWith("$name=") }?.substringAfter('=')
}
