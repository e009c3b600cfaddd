// Stand-in for androidx.media3.session's MediaSession, MediaSessionService, SessionToken and
// MediaController (Google's Maven repository is out of reach). A controller reaches the session's player
// in-process through the running service that its token names.
package androidx.media3.session

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.media3.common.Player
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture

class MediaSession private constructor(val player: Player) {
    interface Callback
    class ControllerInfo

    class Builder(private val context: Context, private val player: Player) {
        fun setCallback(callback: Callback) = this
        fun build() = MediaSession(player)
    }

    fun release() {}
}

abstract class MediaSessionService : Service() {
    abstract fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession?

    override fun onCreate() {
        super.onCreate()
        running[javaClass.name] = this
    }

    override fun onDestroy() {
        running.remove(javaClass.name)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    internal companion object {
        val running = mutableMapOf<String, MediaSessionService>()
    }
}

class SessionToken(context: Context, val componentName: ComponentName)

class MediaController private constructor(private val player: Player) : Player by player {
    private val added = mutableListOf<Player.Listener>()

    class Builder(private val context: Context, private val token: SessionToken) {
        fun buildAsync(): ListenableFuture<MediaController> = SettableFuture.create<MediaController>().apply {
            val session = MediaSessionService.running[token.componentName.className]?.onGetSession(MediaSession.ControllerInfo())
            if (session != null) set(MediaController(session.player)) else setException(IllegalStateException("no session at ${token.componentName}"))
        }
    }

    override fun addListener(listener: Player.Listener) {
        added += listener
        player.addListener(listener)
    }

    // Releasing a controller leaves the session's player alone and only drops this controller's listeners.
    override fun release() = added.forEach(player::removeListener)
}
