/*
 * Plays natively decoded compressed audio through an Android passthrough AudioTrack. start() opens
 * a GalnorixNative decoder for the chosen source, can skip frames up to a seek target, and opens a
 * track with the first encoding that works. It then prefills the track and hands the shared frame
 * buffer to a pump thread. The pump reads frames, writes them, replaces a failing track once, and
 * at end of stream drains what the track holds. Other threads read position and state through the
 * Playback properties, which build a clock from the head counter, its wraps, AudioTimestamp and
 * drain state under the object's lock. start() calls stop() first, so an old pump and track are
 * torn down before new state is set.
 */
package com.galnorix.player

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTimestamp
import android.media.AudioTrack
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.PlaybackException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Future
import kotlin.math.log10
import kotlin.math.max

/**
 * Headless AudioTrack player for joc decode output. galnorix opens its own
 * compressed passthrough AudioTrack and pumps decoded frames into it.
 *
 * `preparation` is checked for cancellation while a start-up seek skips frames.
 */
class JocPlayer(
    private val preparation: Future<*>? = null,
    private val startPaused: Boolean = false,
) : Playback {
    /**
     * Set by start(), replaced by reopenTrack() and cleared by stop(); the pump thread and callers
     * on other threads both read it, so it is volatile.
     */
    @Volatile private var track: AudioTrack? = null
    private var pump: Thread? = null
    @Volatile private var running = false
    @Volatile private var paused = false
    @Volatile private var eof = false
    @Volatile override var error: PlaybackException? = null
        private set
    /**
     * Counts compressed frames handed to the sink, including frames discarded by a null sink.
     * Multiplied by frameSamples, it is the upper bound for every clock value.
     */
    @Volatile private var framesWritten = 0L
    /**
     * Measured in samples at `rate`, so durationMs divides it by `rate` directly.
     */
    @Volatile private var totalFrames = 0L
    private var baseFrames = 0L        // source frames before the first played frame
    private var rate = 48000
    override var sourceRate = 48000
        private set
    private var frameSamples = 1536L   // samples per frame; read from the start info
    private var outputChannels = 0
    private var outputLayout = ""
    private var outputCodec = ""
    /**
     * Remembered so reopenTrack() reopens with the same encoding that start() chose.
     */
    private var selectedEncoding = 0
    /**
     * True when no passthrough track could be opened; writes then count as consumed, and the clock
     * follows what was written.
     */
    private var nullSink = false

    // AudioTimestamp refines the playback clock between head position updates.
    private val timestamp = AudioTimestamp()
    /**
     * Valid only if the last getTimestamp succeeded, was taken after resumeNs, and is at most 5 s
     * old; pause and reopen clear it.
     */
    private var timestampValid = false
    /**
     * Throttles getTimestamp calls to one per 100 ms.
     */
    private var timestampCheckNs = 0L
    private var timestampLogged = false

    /**
     * These source flags are set from `source` on each start(). Several of them choose the
     * seek-skip path and the output layout, and monitorMqa gates lateMqaRate.
     */
    private var auroCx = false
    private var auroWav = false
    private var wav916 = false
    private var dtsAuro = false
    private var dolby = false
    private var dtsx = false
    private var mpegh = false
    private var ac4 = false
    private var monitorMqa = false

    /**
     * Null means no audible correction; for example, a linear gain of 0.5 gives about -6.02 dB.
     */
    private var correctionDb: Float? = null
    override val normalizationDb: Float?
        get() = if (running && track != null && framesWritten > 0 && error == null) correctionDb else null
    /**
     * Timestamps taken before this moment are ignored, so a stale timestamp from before a pause or
     * reopen cannot move the clock.
     */
    private var resumeNs = 0L

    /**
     * The last position reported by presentationFrames(); it only grows until the next start().
     */
    private var clockFrames = 0L
    private var startedAt = 0L
    /**
     * While draining, the track has been stopped at EOF. The clock is then extrapolated from
     * drainFrames by wall time measured from drainAtMs, and a drainAtMs of 0 freezes it.
     */
    private var draining = false
    private var drainFrames = 0L
    private var drainAtMs = 0L
    /**
     * Together, headWraps and lastHead extend the 32-bit head counter to 64 bits.
     */
    private var headWraps = 0L
    private var lastHead = 0L

    // Head frames already played on tracks replaced by reopenTrack().
    @Volatile private var headBaseFrames = 0L

    override val isActive: Boolean get() = running
    override val readyToPlay: Boolean get() = running && framesWritten > 0
    /**
     * Buffering means nothing has been written yet, or, while unpaused with a real track, the head
     * has not started moving. The pump and writeFrame keep filling during this state even when
     * paused.
     */
    override val buffering get() = running && !eof && (framesWritten == 0L || (!paused && !nullSink && playedFrames() == 0L))
    override val isPaused: Boolean get() = running && paused
    /**
     * Ended means the decoder hit EOF and the head has reached every written sample; with 10
     * frames of 1536 samples, that is 15360.
     */
    override val isEnded: Boolean get() = eof && playedFrames() >= framesWritten * frameSamples

    /**
     * Reported only for the two Auro sources; 0 otherwise.
     */
    override val lateMqaRate get() = if (monitorMqa) GalnorixNative.lateMqaRate(true) else 0

    // baseFrames offsets the played head into the source timeline for the seek bar.
    override val positionMs: Long
        get() = (baseFrames + presentationFrames()) * 1000L / rate.coerceAtLeast(1)
    private fun presentationFrames(): Long = synchronized(this) {
        val head = playedFrames()
        if (draining) return head
        val sink = track ?: return head
        val now = System.nanoTime()
        val playing = sink.playState == AudioTrack.PLAYSTATE_PLAYING
        // Takes a timestamp only while playing, and at most every 100 ms.
        if (playing && now - timestampCheckNs >= 100_000_000L) {
            timestampCheckNs = now
            timestampValid = runCatching { sink.getTimestamp(timestamp) }.getOrDefault(false) &&
                timestamp.nanoTime >= resumeNs && (now - timestamp.nanoTime) in 0..5_000_000_000
            if (timestampValid && !timestampLogged) {
                timestampLogged = true
                Log.i("galnorix", "audio clock=AudioTimestamp rate=$rate head=$head timestamp=${timestamp.framePosition}")
            }
        }
        // Extrapolates from the timestamp by elapsed wall time; 20 ms after the timestamp at 48000
        // Hz adds 960 frames.
        val estimate = if (playing && timestampValid) {
            val timestampOffset = (timestamp.framePosition - lastHead).toInt()
            timestampOffset + head + (now - timestamp.nanoTime) * rate / 1_000_000_000L
        } else head
        // The clock is a monotonic user-facing position; correcting jitter must
        // not move the seek thumb backward.
        clockFrames = max(clockFrames, estimate).coerceIn(0, framesWritten * frameSamples)
        clockFrames
    }
    private fun playedFrames(): Long = synchronized(this) {
        // A null sink has no head, so everything written counts as played.
        if (nullSink) return framesWritten * frameSamples
        if (draining) {
            // A drainAtMs of 0 means paused while draining, so no time is added. Example:
            // drainFrames 100000 plus 250 ms at 48000 Hz gives 112000, capped at the written
            // total.
            val elapsedMs = if (drainAtMs != 0L) SystemClock.elapsedRealtime() - drainAtMs else 0L
            return (drainFrames + rate * elapsedMs / 1000).coerceAtMost(framesWritten * frameSamples)
        }
        // AudioTrack.playbackHeadPosition is an unsigned 32-bit counter; count its wraps.
        val value = runCatching {
            track?.let { it.playbackHeadPosition.toLong() and 0xffff_ffffL } ?: 0L
        }.getOrDefault(lastHead)
        // A smaller reading means the counter wrapped. Example: lastHead 0xFFFFFF00 followed by
        // 0x100 gives headWraps 1 and an absolute position of 0x100 + 2^32.
        if (value < lastHead) headWraps++
        lastHead = value
        // headBaseFrames adds the samples played on tracks that reopenTrack() replaced.
        val absolute = headBaseFrames + value + (headWraps shl 32)
        return absolute.coerceAtMost(framesWritten * frameSamples)
    }
    override val durationMs: Long get() = totalFrames * 1000L / rate.coerceAtLeast(1)

    /**
     * Returns the native start text when it begins with "OK"; any other text is returned unchanged
     * as the failure. Failures raised here are returned as "ERROR: ..." strings rather than
     * thrown.
     */
    fun start(
        fd: Int,
        layout: String,
        bitrate: Int,
        codec: String = "joc",
        startSample: Long = 0L,
        allowNullSink: Boolean = false,
        source: String = "auro",
        container: String = "raw",
        maxRate: Int = 96000,
        preparation: Future<*>? = null,
    ): String {
        // Tears down any previous pump and track before shared fields are overwritten.
        stop()
        val loudness = Normalization.current
        // Dolby sources get an integer dB gain passed into dolbyStart. Other sources get a linear
        // gain from a per-format measurement, and it is also pushed to the native side.
        val dolbyGainDb = if (source == "dolby" && loudness != null) {
            loudness.dolbyGain(fd, container)
        } else 0
        val gain = if (source != "dolby" && loudness != null) loudness.gain(fd, when (source) {
            "dtsx" -> "dts"
            "mpegh" -> "mpegh"
            "dts_auro" -> "dts"
            else -> "pcm"
        }, container) else 1f
        // For Dolby, 0 dB means no correction; for other sources, a gain of exactly 1 does.
        correctionDb = if (source == "dolby") if (dolbyGainDb == 0) null else dolbyGainDb.toFloat()
            else (20f * log10(gain)).takeUnless { gain == 1f }
        GalnorixNative.normalizationGain(
            gain.toDouble(),
            loudness != null && loudness.enabled && loudness.measured,
        )
        auroCx = source == "aurocx"
        auroWav = source == "auro_wav"
        wav916 = source == "wav916"
        dtsAuro = source == "dts_auro"
        dolby = source == "dolby"
        dtsx = source == "dtsx"
        mpegh = source == "mpegh"
        ac4 = source == "ac4"
        monitorMqa = source == "auro" || source == "auro_wav"
        // Each source has its own native start. Only some of them receive startSample, maxRate or
        // the preparation future.
        val meta = when (source) {
            "mqa", "mqa_alac" -> GalnorixNative.mqaTruehdStart(fd, source == "mqa_alac", startSample, maxRate, preparation)
            "wav916" -> GalnorixNative.wav916Start(fd)
            // The speaker layout goes by name; no reproduction layout id is known here, so 0.
            "mpegh" -> GalnorixNative.mpeghStart(fd, layout, 0)
            "ac4" -> GalnorixNative.jocAc4Start(fd, container)
            "aurocx" -> GalnorixNative.auroCxStart(fd, layout, bitrate, codec)
            "auro_wav" -> GalnorixNative.auroWavStart(fd, layout, bitrate, codec, maxRate)
            "dts_auro" -> GalnorixNative.dtsAuroStart(fd, container, maxRate)
            "dolby" -> GalnorixNative.dolbyStart(fd, dolbyGainDb, startSample, container)
            "dtsx" -> GalnorixNative.dtsxStart(fd, container, startSample)
            else -> GalnorixNative.jocStart(fd, layout, bitrate, codec, startSample, maxRate)
        }
        if (!meta.startsWith("OK")) return meta
        // Each value is read from a "name=value" line of the start text, with a default when the
        // line is missing or not a number.
        rate = field(meta, "rate")?.toIntOrNull() ?: 48000
        sourceRate = field(meta, "source_rate")?.toIntOrNull() ?: rate
        totalFrames = field(meta, "total_frames")?.toLongOrNull() ?: 0L
        baseFrames = field(meta, "start_frames")?.toLongOrNull() ?: 0L
        frameSamples = field(meta, "frame_samples")?.toLongOrNull() ?: 1536L
        // The output layout follows the channel count reported by the native start.
        outputChannels = field(meta, "channels")?.toIntOrNull() ?: 0
        // Dolby always reports 5.1. The DTS:X, Auro WAV and DTS Auro sources map by channel count,
        // so 10 channels give "dolby-5.1.4" and 12 give "dolby-7.1.4". An "auto" layout maps only
        // exact counts, and anything else keeps the caller's layout.
        outputLayout = when {
            source == "dolby" -> "dolby-5.1"
            dtsx || auroWav || dtsAuro -> when {
                outputChannels == 6 -> "dolby-5.1"
                outputChannels == 8 -> "dolby-7.1"
                outputChannels <= 10 -> "dolby-5.1.4"
                else -> "dolby-7.1.4"
            }
            layout == "auto" -> when (outputChannels) {
                6 -> "dolby-5.1"
                8 -> "dolby-7.1"
                10, 11 -> "dolby-5.1.4"
                12, 13 -> "dolby-7.1.4"
                else -> ""
            }
            else -> layout
        }
        // Must be set before openTrack(), which sizes the track buffer from it.
        outputCodec = codec

        // Filled by jocReadFrame and shared: start() uses it for seek and prefill, then hands it
        // to the pump thread, which owns it after that.
        val frameBuffer = ByteBuffer.allocateDirect(8192).order(ByteOrder.nativeOrder())
        // Skip decoded frames up to the seek target; the first restartable frame
        // at or after it is kept for the track.
        var pendingFrameSize = 0
        // Only these sources skip frames here; the others receive startSample in their native
        // start call.
        if ((auroCx || auroWav || wav916 || dtsAuro || dolby || mpegh || ac4) && startSample > 0) {
            val gate = preparation ?: this.preparation
            // baseFrames advances one frame per skipped frame. With a target of 10000 and
            // 1536-sample frames starting at 0, seven frames are skipped and the frame at 10752 is
            // kept.
            val targetFrames = playbackSeekFrames(startSample, sourceRate, rate)
            try {
                while (true) {
                    // Cancelling the preparation future aborts the seek; the catch stops the
                    // decoder and returns an error string.
                    if (gate?.isCancelled == true) throw IllegalStateException("seek cancelled")
                    frameBuffer.clear()
                    val size = GalnorixNative.jocReadFrame(frameBuffer, 200)
                    // -1 or an idle read at EOF ends the skip with nothing kept. Other negative
                    // sizes fail the check below.
                    if (size == -1 || size == 0 && GalnorixNative.jocIsEof()) break
                    check(size >= 0) { "${GalnorixNative.jocError()} during seek" }
                    if (size != 0) {
                        // TrueHD can only restart on a major sync frame.
                        val restartable = if (codec == "truehd") {
                            // Compares bytes 4 to 7 with a fixed pattern; the constant differs by
                            // native byte order so the same byte sequence matches on either order.
                            size >= 8 && frameBuffer.getInt(4) == (if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) 0xba6f72f8.toInt() else 0xf8726fba.toInt())
                        } else true
                        if (baseFrames >= targetFrames && restartable) { pendingFrameSize = size; break }
                        baseFrames += frameSamples
                    }
                }
            } catch (t: Throwable) { GalnorixNative.jocStop(); return "ERROR: ${t.message}" }
        }
        // TrueHD goes out as TrueHD; everything else prefers E-AC-3 JOC, then plain E-AC-3.
        val encodings = if (codec == "truehd") intArrayOf(AudioFormat.ENCODING_DOLBY_TRUEHD) else intArrayOf(AudioFormat.ENCODING_E_AC3_JOC, AudioFormat.ENCODING_E_AC3)
        // Tries the encodings in order and keeps the first track that initializes.
        var opened: AudioTrack? = null
        for (enc in encodings) {
            opened = openTrack(enc)
            if (opened != null) { selectedEncoding = enc; break }
        }
        // Without a passthrough track, frames are discarded (null sink); that is
        // only allowed when the caller asks for it.
        nullSink = opened == null
        if (nullSink && !allowNullSink) {
            GalnorixNative.jocStop()
            return "ERROR: no $codec passthrough"
        }
        track = opened
        // All clock state is reset here, after the new track exists and before the first write.
        running = true; paused = false; eof = false; error = null
        framesWritten = 0
        // The previous drain/head values belong to a destroyed AudioTrack.
        draining = false; drainFrames = 0; drainAtMs = 0
        headBaseFrames = 0; lastHead = 0; headWraps = 0
        timestampValid = false; timestampCheckNs = 0; resumeNs = System.nanoTime()
        clockFrames = 0; timestampLogged = false
        startedAt = SystemClock.elapsedRealtime()
        // Prefill up to half a second or half the track buffer before playback starts.
        if (opened != null) {
            // Prefill stops at whichever limit comes first: half a second of samples, or half of
            // bufferSizeInFrames counted as bytes. At 48000 Hz with 1536-sample frames, the sample
            // limit is reached after 16 frames.
            val prefillTarget = rate.toLong() / 2
            val byteTarget = opened.bufferSizeInFrames / 2
            var prefilledBytes = 0
            var prefilledFrames = 0L
            while (prefilledFrames < prefillTarget && prefilledBytes < byteTarget && running) {
                // A frame kept by the seek goes first, and clearing pendingFrameSize keeps it from
                // being written twice.
                val n = if (pendingFrameSize > 0) pendingFrameSize.also { pendingFrameSize = 0 }
                    else { frameBuffer.clear(); GalnorixNative.jocReadFrame(frameBuffer, 200) }
                if (n <= 0) break
                frameBuffer.position(0); frameBuffer.limit(n)
                // Any short or failed write during prefill stops everything and returns an error
                // string.
                if (writeFrame(opened, frameBuffer) != n) {
                    stop(); return "ERROR: $codec AudioTrack prefill failed"
                }
                framesWritten++; prefilledFrames += frameSamples; prefilledBytes += n
            }
        }
        // With startPaused, the track stays prefilled but idle until resume().
        paused = startPaused
        if (!paused) opened?.play()
        // pendingFrameSize is still set only if prefill did not run, as with a null sink; the pump
        // then writes it first.
        pump = Thread { pump(frameBuffer, pendingFrameSize) }.apply { name = "galnorix-joc"; start() }
        Log.i("galnorix", "joc start source=$source layout=$layout codec=$codec bitrate=$bitrate encoding=$selectedEncoding rate=$rate maxRate=$maxRate channels=$outputChannels totalFrames=$totalFrames nullSink=$nullSink")
        return meta
    }

    override fun pause() = synchronized(this) {
        if (!paused) {
            // Freezes the drain clock at its current value; resume() restarts it from there.
            if (draining) { drainFrames = playedFrames(); drainAtMs = 0 }
            paused = true
            track?.pause()
            timestampValid = false
            Log.i("galnorix", "joc pause frames=${framesWritten} head=${playedFrames()}")
        }
    }
    override fun resume() = synchronized(this) {
        // While draining, the clock stays frozen during a pause and runs on from
        // drainFrames once resumed.
        if (draining && !paused) return@synchronized
        // Restarts the drain clock from now, so the paused time is not counted.
        if (draining && paused) {
            drainAtMs = SystemClock.elapsedRealtime()
        }
        track?.let {
            if (it.playState != AudioTrack.PLAYSTATE_PLAYING) {
                // Resets timestamp state so only timestamps taken after this play() are trusted.
                resumeNs = System.nanoTime()
                timestampCheckNs = 0
                timestampValid = false
                it.play()
            }
        }
        if (paused) Log.i("galnorix", "joc resume frames=${framesWritten} head=${playedFrames()}")
        paused = false
    }

    /**
     * The order matters. Clearing running lets the pump and writeFrame loops exit, stopping native
     * decoding ends reads, and the track is paused and flushed before the join of up to 1.5 s. It
     * is released only afterwards, so the pump never writes into a released track.
     */
    override fun stop() {
        running = false
        GalnorixNative.jocStop()      // stop native decoding before joining the pump
        val sink = track
        try { sink?.pause(); sink?.flush() } catch (_: IllegalStateException) {}
        pump?.join(1500)
        pump = null
        track = null
        // Release after the join; platform state errors are ignored.
        try { sink?.release() } catch (_: IllegalStateException) {}
    }

    override fun describe(): String {
        val state = when {
            !running -> "stopped"
            eof -> "eof"
            isPaused -> "paused"
            else -> "playing"
        }
        // posSeconds counts written samples, not played ones. clock(125) prints "2:05".
        val posSeconds = framesWritten * frameSamples / rate.coerceAtLeast(1)
        val durSeconds = totalFrames / rate.coerceAtLeast(1)
        // "?" is shown when the stats text has no realtime_x line or cannot be read.
        val lines = runCatching { GalnorixNative.jocStats().orEmpty() }.getOrDefault("")
        val x = field(lines, "realtime_x") ?: "?"
        return "state=$state codec=$outputCodec layout=$outputLayout ch=$outputChannels" +
            " joc pos=${clock(posSeconds)} / ${clock(durSeconds)} x=$x buf=${framesWritten}f" +
            " underruns=${underruns()}"
    }

    override val format: String get() {
        if (nullSink) return "no passthrough"
        val name = when (outputCodec) {
            // More than 8 channels or a height layout is reported as Atmos.
            "truehd" -> if (outputChannels <= 8 && !outputLayout.endsWith(".4") && !outputLayout.endsWith(".2")) "TrueHD" else "TrueHD Atmos"
            "joc" -> "DD+ Atmos"
            else -> "DD+"
        }
        val layout = outputLayout.removePrefix("dolby-")
        val rateKhz = "${rate / 1000} kHz"
        // Empty parts, such as an unmapped layout, are left out.
        return listOf(name, layout, rateKhz).filter { it.isNotEmpty() }.joinToString(" ")
    }

    /**
     * Returns -1 when there is no track or the query throws.
     */
    private fun underruns() = runCatching { track?.underrunCount ?: -1 }.getOrDefault(-1)

    /**
     * Returns null if building the track throws or it does not reach STATE_INITIALIZED; in that
     * case, the half-built track is released.
     */
    private fun openTrack(encoding: Int): AudioTrack? {
        val t = runCatching {
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(AudioFormat.Builder().setEncoding(encoding)
                    .setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_OUT_5POINT1).build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(if (outputCodec == "truehd") 2 * 1024 * 1024 else 64 * 1024)
                .build()
        }.getOrElse { Log.w("galnorix", "joc AudioTrack $encoding: ${it.message}"); return null }
        if (t.state == AudioTrack.STATE_INITIALIZED) {
            Log.i("galnorix", "joc AudioTrack encoding=$encoding buffer=${t.bufferSizeInFrames}")
            return t
        }
        t.release()
        return null
    }

    // Replaces the track after a failed write; the pump retries the frame once on
    // the new track and reports an error if that fails too.
    @Synchronized private fun reopenTrack(): Boolean {
        val old = track
        runCatching { old?.pause() }
        runCatching { old?.release() }
        track = null
        val fresh = openTrack(selectedEncoding) ?: return false
        // The new track's head starts at zero; offset it by what was already written.
        headBaseFrames = framesWritten * frameSamples
        lastHead = 0
        headWraps = 0
        timestampValid = false
        timestampCheckNs = 0
        resumeNs = System.nanoTime()
        track = fresh
        if (!paused) fresh.play()
        Log.w("galnorix", "joc passthrough reopened at frame $framesWritten")
        return true
    }

    /**
     * Runs on its own thread until stop, EOF or an error. On an error, it sets `error` and clears
     * running.
     */
    private fun pump(frameBuffer: ByteBuffer, seedFrameSize: Int = 0) {
        val readTimeoutMs = 200
        var seed = seedFrameSize
        var lastLog = SystemClock.elapsedRealtime()
        // Never reset, so each pump run replaces the track at most once.
        var reopenedOnce = false
        while (running) {
            // Idles while paused once the track has started, but keeps writing while buffering.
            if (paused && !buffering) { SystemClock.sleep(10); continue }
            // A frame left over from the start-up seek is written before reading more.
            val size = if (seed > 0) seed.also { seed = 0 }
                else { frameBuffer.clear(); GalnorixNative.jocReadFrame(frameBuffer, readTimeoutMs) }
            // -1 is end of stream, -3 is a decoder error and -2 is a frame too large for the
            // buffer; 0 is a read with no frame, which is retried unless the decoder reports EOF.
            if (size == -1) { eof = true; break }
            if (size == -3) {
                val message = GalnorixNative.jocError()
                Log.w("galnorix", "joc read failed: $message")
                error = PlaybackException("galnoRix: $message", null, PlaybackException.ERROR_CODE_DECODING_FAILED)
                break
            }
            if (size == -2) {
                Log.w("galnorix", "joc frame larger than buffer")
                error = PlaybackException("galnoRix: audio frame larger than buffer", null, PlaybackException.ERROR_CODE_DECODING_FAILED)
                break
            }
            if (size <= 0) {
                if (GalnorixNative.jocIsEof()) { eof = true; break }
                continue
            }
            frameBuffer.position(0); frameBuffer.limit(size)
            // With no track, the frame counts as fully written, which gives null-sink behaviour.
            var written = if (track != null) writeFrame(checkNotNull(track), frameBuffer) else size
            if (written != size && running) {
                Log.w("galnorix", "joc write rc=$written at frame $framesWritten")
                if (!reopenedOnce && reopenTrack()) {
                    reopenedOnce = true
                    // Retry the same frame on the new track.
                    frameBuffer.position(0)
                    written = writeFrame(checkNotNull(track), frameBuffer)
                }
            }
            // A short write caused by stop() is not reported as an error.
            if (!running) break
            if (written != size) {
                error = PlaybackException("galnoRix: AudioTrack write failed ($written/$size)", null, PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED)
                break
            }
            framesWritten++
            val now = SystemClock.elapsedRealtime()
            if (now - lastLog >= 1000) {
                lastLog = now
                Log.i("galnorix", "joc frames=$framesWritten played=${playedFrames()} underruns=${underruns()} ${GalnorixNative.jocStats().orEmpty().replace("\n", " ")}")
            }
        }
        // After an error or stop, running becomes false. After EOF, running stays true so the
        // properties keep reporting until the drain ends.
        if (!eof) running = false
        // Refresh the total from the decoder's final stats.
        if (eof) GalnorixNative.jocStats()?.let { field(it, "total_frames") }?.toLongOrNull()?.let { totalFrames = it }
        // At EOF let the track play out what it holds; a user pause stays in effect.
        if (running && eof) drainTrack()
        Log.i("galnorix", "joc pump ended frames=$framesWritten totalFrames=$totalFrames eof=$eof nullSink=$nullSink underruns=${underruns()}")
    }

    @Synchronized private fun drainTrack() {
        val t = track ?: return
        // Snapshots the head before stop(), so the drain clock starts from where playback actually
        // was.
        drainFrames = playedFrames()
        drainAtMs = if (paused) 0L else SystemClock.elapsedRealtime()
        draining = true
        // In stream mode, stop() lets the already written data play out. If the user has paused,
        // the track is paused again so the pause stays in effect.
        t.stop()
        if (paused) t.pause()
    }

    // Full-buffer AudioTrack blocks until consumed; the 10ms slices below
        // are how the loop re-checks `running`/`paused`.
        private fun writeFrame(
        t: AudioTrack,
        buffer: ByteBuffer,
    ): Int {
        // Partial writes are normal; only a negative result is a failure.
        val total = buffer.remaining()
        // Returns the number of bytes consumed, or a negative rc from the track. A write that
        // throws becomes -1. If running is cleared mid-frame, the result is a short count.
        while (running && buffer.hasRemaining()) {
            if (paused && !buffering) { SystemClock.sleep(10); continue }
            val n = runCatching { t.write(buffer, buffer.remaining(), AudioTrack.WRITE_BLOCKING) }
                .getOrElse { Log.w("galnorix", "joc write failed: ${it.message}"); -1 }
            if (n < 0) return n
            // A zero-byte write sleeps briefly instead of spinning.
            if (n == 0) SystemClock.sleep(10)
        }
        return total - buffer.remaining()
    }

    /**
     * Example: "rate" matches "rate=48000" and returns "48000", but does not match
     * "source_rate=44100". If no line matches, the result is null.
     */
    private fun field(text: String, name: String): String? =
        text.lineSequence().firstOrNull { it.startsWith("$name=") }?.substringAfter('=')
    private fun clock(seconds: Long): String =
        "%d:%02d".format(seconds.coerceAtLeast(0) / 60, seconds.coerceAtLeast(0) % 60)
}
