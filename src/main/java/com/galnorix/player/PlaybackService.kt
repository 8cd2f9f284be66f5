/*
 * Hosts the media session: on create it builds a GalnorixPlayer, publishes it in PlaybackStatus
 * and wraps it in a session handed to every controller; the exit action or destruction releases
 * both.
 */
package com.galnorix.player

import android.content.Intent
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

class PlaybackService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val player = GalnorixPlayer(this)
        PlaybackStatus.player = player
        session = MediaSession.Builder(this, player).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session

    /**
     * The exit action releases playback, drops the notification and stops the service without
     * restart.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_EXIT) {
            releaseSession()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * The player is released before the session; a repeat call finds session null and only clears
     * the shared reference.
     */
    private fun releaseSession() {
        session?.run {
            player.release()
            release()
        }
        session = null
        PlaybackStatus.player = null
    }

    override fun onDestroy() {
        releaseSession()
        super.onDestroy()
    }

    companion object {
        const val ACTION_EXIT = "com.galnorix.player.EXIT"
    }
}
