package com.galnorix.player

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.Surface
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.source.ConcatenatingMediaSource2
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.log10

/**
 * The player behind PlaybackService. It keeps the playlist and routes the current item, off the UI
 * thread, to one of the app's own engines (RawPlayer, JocPlayer, the native binaural renderer, DSD
 * or PCM decoders) or to an ExoPlayer built for that item, whose audio sink carries the item's
 * loudness gain. The session sees one Player whichever of them plays.
 */
class GalnorixPlayer(private val context: Context) : SimpleBasePlayer(Looper.getMainLooper()) {
    private val main = Handler(Looper.getMainLooper())
    private val prefs = context.getSharedPreferences("galnorix", Context.MODE_PRIVATE)
    // A single thread: the native engines share state, so one stops before the next one starts. It
    // ends when idle, so nothing has to shut it down after the last stop.
    private val worker = ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, LinkedBlockingQueue()) {
        Thread(it, "galnorix-route").apply { isDaemon = true }
    }.apply { allowCoreThreadTimeOut(true) }

    private var items: List<MediaItem> = emptyList()
    private var uids: List<Any> = emptyList()
    private var index = 0
    private var playWhenReady = false
    private var prepared = false
    // Where the current item starts when it is routed (a seek or a restart sets it).
    private var startMs = 0L
    private var generation = 0
    private var routing: Future<*>? = null
    private var route: Route? = null
    private var exo: ExoPlayer? = null
    private var gainProcessor: NormalizationProcessor? = null
    private var engine: Playback? = null
    private var failure: PlaybackException? = null
    private var videoOutput: Any? = null

    /** What the worker found for an item: its source, probe and the engine that took it, if any. */
    private class Route(
        val uri: Uri,
        val pfd: ParcelFileDescriptor?,
        val info: AudioTrackProbe.Info?,
        val engine: Playback?,
        // An engine's start text that did not begin with OK.
        val failure: String?,
        val gain: Float,
        // A clipped (CUE) item's start and end in its file, for the engines.
        val offsetMs: Long,
        val endMs: Long,
        val sourceMs: Long,
        // The source part of the format chain.
        val label: String,
        // audio= lines of a source with several audio tracks.
        val tracks: String,
    )

    val normalizationDb: Float?
        get() = engine?.normalizationDb
            ?: route?.gain?.takeIf { exo != null && gainProcessor?.applied == true }?.let { 20f * log10(it) }

    /** The object format of the current source, null when it carries no objects. */
    val objectSceneKind: String?
        get() = route?.info?.takeIf { it.atmos }?.let { if (it.codec == "eac3") "JOC" else "Atmos" }

    val objectScenePositionMs: Long get() = currentPosition

    fun objectSceneStart(positionMs: Long): Boolean {
        val current = route ?: return false
        val info = current.info ?: return false
        val fd = current.pfd?.fd ?: return false
        if (objectSceneKind == null) return false
        return runCatching {
            GalnorixNative.objectDolbyStart(fd, info.codec, info.container, positionMs, current.offsetMs)
        }.getOrDefault(false)
    }

    fun objectSceneStop() {
        runCatching { GalnorixNative.objectMonitorStop() }
    }

    /** Picks an audio track of ExoPlayer's audio groups, or restarts a disc programme or engine source with it. */
    fun selectAudioTrack(index: Int) {
        PlaybackStatus.audioTrack = index
        val player = exo
        val groups = audioGroups()
        val programmes = items.getOrNull(this.index)?.localConfiguration?.uri?.getQueryParameter("audio_variant") != null
        if (player != null && !programmes && index in groups.indices) {
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setOverrideForType(TrackSelectionOverride(groups[index].mediaTrackGroup, 0)).build()
        } else if (prepared) {
            runCatching { GalnorixNative.setAudioTrack(index) }
            startMs = positionMs()
            route()
        }
        publish()
    }

    override fun getState(): State {
        val player = exo
        val playing = engine
        val error = failure ?: player?.playerError ?: playing?.error
        val state = when {
            items.isEmpty() || !prepared || error != null -> Player.STATE_IDLE
            player != null -> player.playbackState.takeIf { it != Player.STATE_IDLE } ?: Player.STATE_BUFFERING
            playing != null -> when {
                ended(playing) -> Player.STATE_ENDED
                playing.buffering || !playing.readyToPlay -> Player.STATE_BUFFERING
                else -> Player.STATE_READY
            }
            else -> Player.STATE_BUFFERING
        }
        val durationMs = player?.duration ?: engineDurationMs()
        return State.Builder()
            .setAvailableCommands(COMMANDS)
            .setPlayWhenReady(playWhenReady, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
            .setPlaybackState(state)
            .setPlayerError(error)
            .setIsLoading(player?.isLoading == true)
            .setVideoSize(player?.videoSize ?: VideoSize.UNKNOWN)
            .setPlaylist(items.mapIndexed { i, item ->
                MediaItemData.Builder(uids[i]).setMediaItem(item).apply {
                    if (i == index) {
                        setDurationUs(Util.msToUs(durationMs))
                        setIsSeekable(player?.isCurrentMediaItemSeekable ?: playing?.seekable ?: false)
                        setTracks(player?.currentTracks ?: Tracks.EMPTY)
                    }
                }.build()
            })
            .setCurrentMediaItemIndex(index)
            .setContentPositionMs { positionMs() }
            .setContentBufferedPositionMs { player?.bufferedPosition ?: positionMs() }
            .build()
    }

    override fun handleSetMediaItems(mediaItems: MutableList<MediaItem>, startIndex: Int, startPositionMs: Long): ListenableFuture<*> {
        items = mediaItems.toList()
        uids = items.map { Any() }
        index = if (startIndex == C.INDEX_UNSET) 0 else startIndex
        startMs = if (startPositionMs == C.TIME_UNSET) 0L else startPositionMs
        PlaybackStatus.audioTrack = 0
        if (prepared) route() else releaseBackend()
        return Futures.immediateVoidFuture()
    }

    override fun handlePrepare(): ListenableFuture<*> {
        prepared = true
        if (exo == null && engine == null && routing == null) route()
        return Futures.immediateVoidFuture()
    }

    override fun handleSetPlayWhenReady(playWhenReady: Boolean): ListenableFuture<*> {
        this.playWhenReady = playWhenReady
        exo?.playWhenReady = playWhenReady
        engine?.let { if (playWhenReady) it.resume() else it.pause() }
        return Futures.immediateVoidFuture()
    }

    override fun handleSeek(mediaItemIndex: Int, positionMs: Long, seekCommand: Int): ListenableFuture<*> {
        val target = if (positionMs == C.TIME_UNSET) 0L else positionMs
        val player = exo
        if (mediaItemIndex == index && player != null) {
            player.seekTo(target)
        } else {
            // The engines seek by starting again at the position; another item is routed anew.
            if (mediaItemIndex in items.indices) index = mediaItemIndex
            startMs = target
            if (prepared) route() else releaseBackend()
        }
        return Futures.immediateVoidFuture()
    }

    override fun handleStop(): ListenableFuture<*> {
        // The position stays, so a prepare after the stop starts where playback was.
        startMs = positionMs()
        releaseBackend()
        prepared = false
        return Futures.immediateVoidFuture()
    }

    override fun handleRelease(): ListenableFuture<*> {
        releaseBackend()
        return Futures.immediateVoidFuture()
    }

    override fun handleSetVideoOutput(videoOutput: Any): ListenableFuture<*> {
        this.videoOutput = videoOutput
        (videoOutput as? Surface)?.let { exo?.setVideoSurface(it) }
        return Futures.immediateVoidFuture()
    }

    override fun handleClearVideoOutput(videoOutput: Any?): ListenableFuture<*> {
        if (videoOutput == null || videoOutput === this.videoOutput) {
            this.videoOutput = null
            exo?.clearVideoSurface()
        }
        return Futures.immediateVoidFuture()
    }

    private fun positionMs(): Long = exo?.currentPosition
        ?: engine?.let { e ->
            // An engine's clock may run on past the end while its output drains.
            val position = (e.positionMs - (route?.offsetMs ?: 0L)).coerceAtLeast(0L)
            engineDurationMs().takeIf { it != C.TIME_UNSET }?.let { position.coerceAtMost(it) } ?: position
        }
        ?: startMs

    /** A clipped item's part of the engine's (or, unknown there, the source's) duration. */
    private fun engineDurationMs(): Long {
        val playing = engine ?: return C.TIME_UNSET
        val current = route ?: return C.TIME_UNSET
        return (minOf(playbackDurationMs(playing.durationMs, current.sourceMs), current.endMs) - current.offsetMs)
            .takeIf { it > 0 } ?: C.TIME_UNSET
    }

    private fun ended(playing: Playback): Boolean {
        val end = route?.endMs ?: Long.MAX_VALUE
        return playing.isEnded || (end != Long.MAX_VALUE && playing.positionMs >= end)
    }

    private fun audioGroups() = exo?.currentTracks?.groups?.filter { it.type == C.TRACK_TYPE_AUDIO }.orEmpty()

    /** Stops whatever plays the current item; engines stop and descriptors close on the worker. */
    private fun releaseBackend() {
        generation++
        routing?.cancel(false)
        routing = null
        exo?.release()
        exo = null
        gainProcessor = null
        val stopped = engine
        val closed = route
        engine = null
        route = null
        failure = null
        main.removeCallbacks(tick)
        if (stopped != null || closed != null) {
            worker.execute { stopped?.stop(); runCatching { closed?.pfd?.close() } }
        }
    }

    /** Opens the current item on the worker and hands the result to the main thread. */
    private fun route() {
        releaseBackend()
        val item = items.getOrNull(index) ?: return
        val current = generation
        val position = startMs
        val track = PlaybackStatus.audioTrack
        val paused = !playWhenReady
        lateinit var task: FutureTask<Unit>
        task = FutureTask {
            val result = runCatching { open(item, position, track, paused, task) }
            main.post { apply(current, item, result) }
        }
        routing = task
        worker.execute(task)
        invalidateState()
    }

    private fun apply(routed: Int, item: MediaItem, result: Result<Route>) {
        val opened = result.getOrNull()
        if (routed != generation) {
            // A newer route or a stop came first; what this one started is let go.
            opened?.let { worker.execute { it.engine?.stop(); runCatching { it.pfd?.close() } } }
            return
        }
        routing = null
        route = opened
        val error = result.exceptionOrNull()
        when {
            error != null -> failure = error as? PlaybackException
                ?: PlaybackException("galnoRix: ${error.message}", error, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
            // Start texts read "ERROR: reason"; the message takes the form of the engines' own errors.
            opened?.failure != null -> failure = PlaybackException(
                "galnoRix: ${opened.failure.removePrefix("ERROR: ")}", null, PlaybackException.ERROR_CODE_DECODER_INIT_FAILED)
            opened?.engine != null -> {
                engine = opened.engine.also { if (playWhenReady) it.resume() else it.pause() }
                main.post(tick)
            }
            opened != null -> exo = exoPlayer(opened, item)
        }
        publish()
        invalidateState()
    }

    /** Follows an engine: its state reaches the session, its end moves on to the next item. */
    private val tick = object : Runnable {
        override fun run() {
            val playing = engine ?: return
            if (ended(playing) && index + 1 < items.size) {
                advance()
                return
            }
            publish()
            invalidateState()
            // An engine that ended or failed has nothing more to report until the next route.
            if (!ended(playing) && playing.error == null) main.postDelayed(this, 250)
        }
    }

    private fun advance() {
        index++
        startMs = 0L
        route()
    }

    private fun exoPlayer(opened: Route, item: MediaItem): ExoPlayer {
        val processor = NormalizationProcessor(opened.gain).also { gainProcessor = it }
        val renderers = object : DefaultRenderersFactory(context) {
            override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean): AudioSink =
                DefaultAudioSink.Builder(context).setAudioProcessors(arrayOf(processor)).build()
        }
        val parts = opened.uri.getQueryParameters("cue_part")
        // A CUE album plays its parts, clipped, as one timeline; any other item plays its (chosen) URI.
        val sources = (if (parts.isEmpty()) listOf(item.buildUpon().setUri(opened.uri).build()) else CueSheet.albumItems(opened.uri))
            .map { part ->
                val uri = part.localConfiguration!!.uri
                DefaultMediaSourceFactory(dataSources(context, uri, opened.pfd?.takeIf { uri == sourceOf(opened.uri) }))
                    .createMediaSource(part)
            }
        return ExoPlayer.Builder(context, renderers).build().apply {
            setMediaSource(sources.singleOrNull()
                ?: ConcatenatingMediaSource2.Builder().setMediaItem(item).apply { sources.forEach { add(it) } }.build(), startMs)
            (videoOutput as? Surface)?.let { setVideoSurface(it) }
            addListener(object : Player.Listener {
                override fun onEvents(player: Player, events: Player.Events) {
                    if (player.playbackState == Player.STATE_ENDED && index + 1 < items.size) {
                        // Moved on after the callback, so this player is not released inside its own listener.
                        val routed = generation
                        main.post { if (routed == generation) advance() }
                        return
                    }
                    publish()
                    invalidateState()
                }
            })
            playWhenReady = this@GalnorixPlayer.playWhenReady
            prepare()
        }
    }

    /** Writes what the footer, the chips and the sound menu show. */
    private fun publish() {
        val current = route ?: return
        val player = exo
        val groups = audioGroups()
        val decoded = groups.firstOrNull { it.isSelected }?.getTrackFormat(0)
        val output = engine?.format ?: decoded?.let {
            val codec = if (it.sampleMimeType == "audio/raw") "PCM" else it.sampleMimeType.orEmpty().substringAfter('/').uppercase()
            listOf(codec, rateLabel(it.sampleRate), channelLabel(it.channelCount)).joinToString(" ")
        }.orEmpty()
        PlaybackStatus.chain = listOf(current.label, output).filter(String::isNotEmpty).joinToString(" -> ")
        PlaybackStatus.video = player?.currentTracks?.isTypeSelected(C.TRACK_TYPE_VIDEO) == true
        val itemUri = items.getOrNull(index)?.localConfiguration?.uri
        val programmes = itemUri?.getQueryParameter("audio_variant") != null
        val labels = if (programmes) DiscAlbum.labels(itemUri!!)
            else audioTrackLabels(current.tracks, PlaybackStatus.audioTrack, current.info?.atmos == true)
        PlaybackStatus.audioLabels = labels
        PlaybackStatus.audioTracks = labels.ifEmpty {
            groups.mapIndexed { i, group ->
                group.getTrackFormat(0).let { it.label ?: it.language ?: "Дорожка ${i + 1}" }
            }.takeIf { it.size > 1 }.orEmpty()
        }
        if (player != null && !programmes) groups.indexOfFirst { it.isSelected }.takeIf { it >= 0 }?.let { PlaybackStatus.audioTrack = it }
    }

    /** Runs on the worker: opens and sniffs the source, measures its loudness and starts the engine that takes it. */
    private fun open(item: MediaItem, positionMs: Long, track: Int, paused: Boolean, task: Future<*>): Route {
        val itemUri = checkNotNull(item.localConfiguration) { "no source" }.uri
        // Disc albums play the chosen programme; CUE albums are read from their first part.
        val uri = DiscAlbum.selected(itemUri, track)
        val source = sourceOf(uri)
        val name = (if (source.authority == IsoFiles.AUTHORITY) source.getQueryParameter("name")
            else source.getQueryParameter("path")?.replace('\\', '/') ?: source.path).orEmpty().substringAfterLast('/')
        val extension = name.substringAfterLast('.', "").lowercase()
        val clip = item.clippingConfiguration
        val offsetMs = clip.startPositionMs
        val endMs = if (clip.endPositionMs == C.TIME_END_OF_SOURCE) Long.MAX_VALUE else clip.endPositionMs
        val fromMs = offsetMs + positionMs
        val pfd = runCatching { context.contentResolver.openFileDescriptor(source, "r") }.getOrNull()
        val fd = pfd?.fd ?: -1
        val info = pfd?.let { AudioTrackProbe.sniff(it, name) }
        val codec = info?.codec ?: "unknown"
        val tracks = runCatching {
            when (extension) {
                "mkv", "mka" -> GalnorixNative.matroskaAudioTracks(fd).orEmpty()
                "ts", "m2ts", "mts" -> GalnorixNative.tsAudioTracks(fd)
                else -> ""
            }
        }.getOrDefault("")
        val hasVideo = pfd != null && runCatching { GalnorixNative.videoProbe(fd) }.getOrDefault(false)
        val session = Normalization.Session(context, uri, track, offsetMs, endMs, task, hasVideo)
        Normalization.current = session
        val sourceMs = uri.getQueryParameter("duration")?.toLongOrNull()
            ?: if (extension in setOf("dsf", "dff")) runCatching { TagProbe.durationMs(context, source, name) }.getOrDefault(0L) else 0L
        val label = listOfNotNull(
            extension.uppercase().ifEmpty { null },
            info?.channels?.takeIf { it > 0 }?.let(::channelLabel),
            info?.rate?.takeIf { it > 0 }?.let(::rateLabel),
        ).joinToString(" ")
        fun done(engine: Playback? = null, failure: String? = null, gain: Float = 1f) =
            Route(uri, pfd, info, engine, failure, gain, offsetMs, endMs, sourceMs, label, tracks)
        if (pfd == null || info == null) return done()

        // DSD: the native decoder turns it into PCM.
        if (extension in setOf("dsf", "dff", "sacd", "2ch")) {
            val raw = extension == "sacd"
            val first = uri.getQueryParameter("start_frame")?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
            val frames = sourceMs * 75 / 1000
            val channels = uri.getQueryParameter("channels")?.toIntOrNull() ?: 2
            val sector = uri.getQueryParameter("sector_size")?.toIntOrNull() ?: 2048
            val end = if (endMs == Long.MAX_VALUE) sourceMs else endMs
            if (extension == "dsf") Dsf.header(pfd)
            val gain = session.gain(fd, "pcm", "dsd") {
                GalnorixNative.loudnessDsd(fd, offsetMs, raw, first, frames, channels, sector, end, extension == "dsf")
            }
            val meta = GalnorixNative.dsdOpen(fd, fromMs, raw, first, frames, channels, sector, end, extension == "dsf")
            if (!meta.startsWith("OK")) return done(failure = meta)
            val pcm = ShortArray(8192)
            return done(NativePcm(meta, 88_200, channels, false, gain, "DSD → PCM", fromMs, { buffer ->
                val n = GalnorixNative.dsdReadPcm(pcm)
                // 0 is the end of the stream here.
                if (n > 0) { buffer.asShortBuffer().put(pcm, 0, n); n * 2 } else if (n == 0) -1 else n
            }, { true }, { "DSD decode failed" }, { GalnorixNative.dsdClose() }, task), gain = gain)
        }

        // Immersive sources on headphones: the native binaural renderer.
        if (binauralActive(context)) {
            val startSample = playbackSeekFrames(fromMs, 1000, info.rate.coerceAtLeast(1))
            val meta = when {
                codec == "ac4" -> GalnorixNative.binauralAc4Start(fd, info.container, true)
                info.mpegh -> GalnorixNative.binauralMpeghStart(fd)
                info.auroCx -> GalnorixNative.binauralAuroCxStart(fd)
                info.dtsx -> GalnorixNative.binauralDtsxStart(fd, info.container)
                info.isDts && info.auro -> GalnorixNative.binauralDtsAuroStart(fd, info.container)
                !info.atmos && !info.auro -> null
                codec == "truehd" -> GalnorixNative.binauralTruehdStart(fd)
                info.isDolby && info.container == "raw" -> GalnorixNative.binauralDolbyRawStart(fd, codec)
                info.isDolby -> GalnorixNative.binauralDolbyStart(fd, info.container)
                info.container == "mp4" -> GalnorixNative.binauralAuroMp4Start(fd)
                codec == "flac" -> GalnorixNative.binauralGenericFlacStart(fd, startSample)
                else -> GalnorixNative.binauralGenericWavStart(fd)
            }
            if (meta != null) {
                if (!meta.startsWith("OK")) return done(failure = meta)
                val gain = session.gain(fd, if (info.isDts) "dts" else if (info.mpegh) "mpegh" else "pcm", info.container)
                // FLAC starts at its sample; the other renderers start at 0 and skip to the position.
                val skipMs = if (codec == "flac") 0L else fromMs
                return done(NativePcm(meta, 48_000, 2, true, gain, "Бинауральный", fromMs, { buffer ->
                    GalnorixNative.binauralReadPcm(buffer, buffer.capacity(), 200)
                }, { GalnorixNative.binauralIsEof() }, { GalnorixNative.binauralError() }, { GalnorixNative.binauralStop() }, task, skipMs), gain = gain)
            }
        }

        // Dolby bitstreams go out as they are when the output takes the encoding.
        if ((codec in DOLBY && info.container in setOf("raw", "ts")) || (codec == "unknown" && extension in DOLBY_FILES)) {
            val pid = tracks.lineSequence().filter { it.startsWith("audio=") }.elementAtOrNull(track)
                ?.substringAfter(" pid=", "")?.substringBefore(' ')?.toIntOrNull() ?: 0
            val raw = RawPlayer()
            val text = raw.start(pfd, extension, info.probe, fromMs, task, pid)
            if (text.startsWith("OK")) return done(raw)
            // An output that refuses the encoding leaves the source to the decoders below.
            if (!text.endsWith("passthrough")) return done(failure = text)
        }

        // Sources that JocPlayer decodes and re-encodes for the receiver.
        jocSource(info)?.let { jocSource ->
            val truehd = prefs.getString("output_mode", "pcm") == "truehd" || prefs.getString("audio_out", "auto") == "truehd"
            val output = if (truehd && !prefs.getBoolean("prefer_ddplus", false)) "truehd" else "joc"
            val maxRate = if (!truehd) 96_000 else if (prefs.getBoolean("truehd_48k", false)) 48_000 else 192_000
            val joc = JocPlayer(task, paused)
            val text = joc.start(
                fd, "auto", if (output == "truehd") 0 else 768_000, output,
                playbackSeekFrames(fromMs, 1000, info.rate.takeIf { it > 0 } ?: 48_000),
                source = jocSource, container = info.container, maxRate = maxRate, preparation = task,
            )
            if (text.startsWith("OK")) return done(joc)
            // An output that takes neither E-AC-3 JOC nor TrueHD leaves the source to the decoders below.
            if (!text.endsWith("passthrough")) return done(failure = text)
        }

        // What ExoPlayer does not read, and what the engines above left: a native decoder gives PCM.
        pcmSource(extension, info)?.let { pcm ->
            // WavPack and MLP are not sniffed; their own probes give the rate the start counts in.
            val probe = when (pcm) {
                "wavpack" -> GalnorixNative.wavpackProbe(fd)
                "mlp" -> GalnorixNative.mlpProbe(fd, 8)
                else -> ""
            }
            val rate = info.rate.takeIf { it > 0 } ?: field(probe, "rate")?.toIntOrNull() ?: 48_000
            val startSample = playbackSeekFrames(fromMs, 1000, rate)
            val mqa = pcm.startsWith("mqa")
            val gain = session.gain(fd, if (pcm == "dts") "dts" else "pcm", info.container)
            val meta = when (pcm) {
                "wavpack" -> GalnorixNative.wavpackStart(fd, startSample, rate)
                "mlp" -> GalnorixNative.mlpStart(fd, startSample)
                "dts" -> GalnorixNative.dtsPcmStart(fd, info.container, startSample)
                // An AudioTrack takes PCM up to 192 kHz.
                "mqa" -> GalnorixNative.mqaStart(fd, startSample, 192_000)
                else -> GalnorixNative.alacStart(fd, startSample, rate, mqa, task)
            }
            if (!meta.startsWith("OK")) return done(failure = meta)
            val name = when (pcm) { "wavpack" -> "WavPack"; "mqa_alac" -> "MQA"; else -> pcm.uppercase() }
            return done(NativePcm(meta, rate, info.channels.takeIf { it > 0 } ?: 2, true, gain, "$name → PCM", fromMs, { buffer ->
                GalnorixNative.readPcm(buffer, buffer.capacity(), 200)
            }, { GalnorixNative.isEof() }, { GalnorixNative.liveError() }, { GalnorixNative.stop() }, task, mqa = mqa), gain = gain)
        }

        // Everything else plays in ExoPlayer, with the measured gain in its audio sink.
        return done(gain = session.gain(fd, "pcm", info.container))
    }

    private fun sourceOf(uri: Uri): Uri = uri.getQueryParameters("cue_part").firstOrNull()?.let(Uri::parse) ?: uri

    /**
     * Plays the PCM that a native engine (the binaural renderer, the DSD or a PCM decoder) produces
     * through an AudioTrack. read fills the buffer and answers its byte count, 0 when nothing is
     * ready yet, -1 at the end, another negative value on failure.
     */
    private class NativePcm(
        meta: String,
        defaultRate: Int,
        defaultChannels: Int,
        private val float: Boolean,
        private val gain: Float,
        private val name: String,
        private val baseMs: Long,
        private val read: (ByteBuffer) -> Int,
        private val ended: () -> Boolean,
        private val failure: () -> String?,
        private val close: () -> Unit,
        preparation: Future<*>,
        skipMs: Long = 0L,
        // An MQA route reports the decoder's late MQA rate, as JocPlayer does.
        private val mqa: Boolean = false,
    ) : Playback {
        private val rate = field(meta, "rate")?.toIntOrNull() ?: defaultRate
        private val channels = field(meta, "channels")?.toIntOrNull() ?: defaultChannels
        private val frameBytes = channels * if (float) 4 else 2
        private val gainDb = if (gain == 1f) 0f else 20f * log10(gain)
        private val totalMs = field(meta, "duration_ms")?.toLongOrNull() ?: 0L
        private val buffer = ByteBuffer.allocateDirect(8192 * frameBytes).order(ByteOrder.nativeOrder())
        private val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            .setAudioFormat(AudioFormat.Builder()
                .setEncoding(if (float) AudioFormat.ENCODING_PCM_FLOAT else AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(rate).setChannelIndexMask((1 shl channels) - 1).build())
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        @Volatile private var running = true
        @Volatile private var eof = false
        @Volatile private var written = 0L
        @Volatile override var error: PlaybackException? = null
            private set
        private val pump: Thread

        init {
            // Renderers without a start position decode from 0 and drop the frames before it.
            if (skipMs > 0) discardPlaybackFrames(playbackSeekFrames(skipMs, 1000, rate), { frames ->
                buffer.clear().limit(minOf(frames * frameBytes, buffer.capacity()))
                val n = read(buffer)
                if (n < 0 && ended()) 0 else n / frameBytes
            }, ended, { preparation.isCancelled })
            track.play()
            pump = Thread { pump() }.apply { name = "galnorix-pcm"; start() }
        }

        private fun pump() {
            while (running) {
                buffer.clear()
                val n = read(buffer)
                if (n == -1 || n == 0 && ended()) { eof = true; break }
                if (n < 0) {
                    error = PlaybackException("galnoRix: ${failure()}", null, PlaybackException.ERROR_CODE_DECODING_FAILED)
                    break
                }
                if (n == 0) continue
                buffer.position(0).limit(n)
                if (gainDb != 0f) {
                    if (float) GalnorixNative.normalizeFloat(buffer, channels, gainDb)
                    else {
                        val samples = buffer.asShortBuffer()
                        for (i in 0 until samples.limit()) samples.put(i, (samples.get(i) * gain).toInt().coerceIn(-32768, 32767).toShort())
                    }
                }
                while (running && buffer.hasRemaining()) {
                    if (track.write(buffer, buffer.remaining(), AudioTrack.WRITE_BLOCKING) < 0) { running = false; break }
                }
                written += n / frameBytes
            }
        }

        private fun head() = runCatching { track.playbackHeadPosition.toLong() and 0xffff_ffffL }.getOrDefault(written)

        override val sourceRate get() = rate
        override val isActive get() = running
        override val isPaused get() = track.playState == AudioTrack.PLAYSTATE_PAUSED
        override val isEnded get() = eof && head() >= written
        override val positionMs get() = baseMs + head() * 1000L / rate
        override val durationMs get() = totalMs
        override val format get() = "$name ${channelLabel(channels)} ${rateLabel(rate)}"
        override val normalizationDb get() = gainDb.takeIf { it != 0f && written > 0 }
        override val lateMqaRate get() = if (mqa) GalnorixNative.lateMqaRate(true) else 0
        override fun pause() = track.pause()
        override fun resume() = track.play()
        override fun stop() {
            running = false
            runCatching { track.pause(); track.flush() }
            pump.join(1000)
            close()
            track.release()
        }
        override fun describe() = "state=${if (eof) "eof" else if (running) "playing" else "stopped"} pcm=$name ${positionMs / 1000}s"
    }

    internal companion object {
        /**
         * file:// and content:// go through DefaultDataSource and members of local images (iso=) are
         * read from the image by IsoDataSource; another content source (LAN, images of documents)
         * that is already open as a descriptor is read through it rather than opened again. .m2ts
         * names drop their packet prefixes on top of any of them.
         */
        fun dataSources(context: Context, uri: Uri, descriptor: ParcelFileDescriptor?): DataSource.Factory = DataSource.Factory {
            val open = descriptor?.takeIf { uri.scheme == "content" && uri.getQueryParameter("iso") == null }
            M2tsDataSource(open?.let { DescriptorDataSource(it) } ?: IsoDataSource(DefaultDataSource(context, false)))
        }

        /** The value of a "name=value" line of a native answer, null when it has none. */
        private fun field(text: String, name: String) =
            text.lineSequence().firstOrNull { it.startsWith("$name=") }?.substringAfter('=')

        private val DOLBY = setOf("ac3", "eac3", "truehd", "ac4")
        private val DOLBY_FILES = setOf("ac3", "eac3", "ec3", "truehd", "thd", "ac4")
        private val COMMANDS: Player.Commands = Player.Commands.Builder().addAll(
            Player.COMMAND_PLAY_PAUSE, Player.COMMAND_PREPARE, Player.COMMAND_STOP, Player.COMMAND_RELEASE,
            Player.COMMAND_SEEK_TO_DEFAULT_POSITION, Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM,
            Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM, Player.COMMAND_SEEK_TO_PREVIOUS,
            Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM, Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_MEDIA_ITEM,
            Player.COMMAND_GET_CURRENT_MEDIA_ITEM, Player.COMMAND_GET_TIMELINE, Player.COMMAND_GET_METADATA,
            Player.COMMAND_SET_MEDIA_ITEM, Player.COMMAND_CHANGE_MEDIA_ITEMS, Player.COMMAND_GET_TRACKS,
            Player.COMMAND_SET_VIDEO_SURFACE,
        ).build()

        /** The JocPlayer source for what the probe found, null when JocPlayer does not take it. */
        fun jocSource(info: AudioTrackProbe.Info): String? = when {
            info.mqa && info.codec == "alac" -> "mqa_alac"
            info.mqa -> "mqa"
            info.codec == "pcm" && info.channels == 16 -> "wav916"
            info.mpegh -> "mpegh"
            info.codec == "ac4" -> "ac4"
            info.auroCx -> "aurocx"
            info.codec == "pcm" && info.auro -> "auro_wav"
            info.isDts && info.auro -> "dts_auro"
            info.dtsx -> "dtsx"
            info.isDolby && info.container in setOf("mp4", "mkv") -> "dolby"
            info.auro -> "auro"
            else -> null
        }

        /** The native PCM decoder for a source that ExoPlayer does not read, null when ExoPlayer plays it. */
        fun pcmSource(extension: String, info: AudioTrackProbe.Info): String? = when {
            extension == "wv" -> "wavpack"
            extension == "aob" -> "mlp"
            info.mqa && info.codec == "alac" -> "mqa_alac"
            info.mqa -> "mqa"
            info.codec == "alac" -> "alac"
            // DTS:X and DTS with Auro go to JocPlayer.
            info.isDts && !info.dtsx && !info.auro -> "dts"
            else -> null
        }
    }
}
