/*
 * Volatile fields let any thread read current playback state; PlaybackService sets player on
 * create and clears it on release.
 */
package com.galnorix.player

object PlaybackStatus {
    @Volatile var chain: String = ""
    @Volatile var video: Boolean = false
    @Volatile var videoAdvanceMs: Int = 0
    @Volatile var audioTrack: Int = 0
    @Volatile var audioTracks: List<String> = emptyList()
    @Volatile var audioLabels: List<String> = emptyList()
    @Volatile var player: GalnorixPlayer? = null
}
