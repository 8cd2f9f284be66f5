package com.galnorix.player

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

// Host stand-in: Robolectric does not start a service on bindService, so MediaController would
// never reach PlaybackService. This creates the service and hands its session binder to the bind.
object Host {
    private var service: PlaybackService? = null

    fun bindPlaybackService(app: Application): PlaybackService {
        // Session ids are process-wide, so the service of an earlier test goes first.
        service?.onDestroy()
        return Robolectric.buildService(PlaybackService::class.java).create().get().also {
            service = it
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, PlaybackService::class.java),
                it.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
            )
        }
    }
}
