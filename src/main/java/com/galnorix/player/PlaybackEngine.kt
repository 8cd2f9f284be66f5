package com.galnorix.player

import androidx.media3.common.PlaybackException

/**
 * An engine of the app that plays a source itself (RawPlayer, JocPlayer, the native PCM engines)
 * while GalnorixPlayer reports its state to the session.
 */
interface Playback {
    val sourceRate: Int
    // A restart at a position is how every engine seeks.
    val seekable: Boolean get() = true
    val isActive: Boolean
    val isPaused: Boolean
    val isEnded: Boolean
    val positionMs: Long
    val durationMs: Long
    val format: String
    val error: PlaybackException? get() = null
    val normalizationDb: Float? get() = null
    // An engine that writes from its start is ready as soon as it runs.
    val readyToPlay: Boolean get() = isActive
    val buffering: Boolean get() = false
    val lateMqaRate: Int get() = 0
    fun pause()
    fun resume()
    fun stop()
    fun describe(): String
}
