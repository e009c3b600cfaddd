// Stand-in for androidx.media3.exoplayer.ExoPlayer, a renderer this host lacks: it plays no sound. It
// keeps the queue, the current index, a shuffle order, the repeat mode and a play clock on SystemClock,
// reads a WAV file's duration, and tells its listeners of each change inside the call that made it.
package androidx.media3.exoplayer

import android.content.Context
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import device.audioDurationMs

class ExoPlayer private constructor(private val context: Context) : Player {
    class Builder(private val context: Context) {
        fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean) = this
        fun setHandleAudioBecomingNoisy(handleAudioBecomingNoisy: Boolean) = this
        fun setWakeMode(wakeMode: Int) = this
        fun build() = ExoPlayer(context)
    }

    private val listeners = mutableListOf<Player.Listener>()
    private val durations = mutableMapOf<MediaItem?, Long>()
    private var items = listOf<MediaItem>()
    private var order = listOf<Int>()
    private var index = 0
    private var playWhenReady = false
    private var positionMs = 0L
    private var clockStart = 0L
    private var toldState = Player.STATE_IDLE
    private var toldPlaying = false

    override var playbackState = Player.STATE_IDLE
        private set
    override val isPlaying get() = playWhenReady && playbackState == Player.STATE_READY
    override val mediaItemCount get() = items.size
    override val currentMediaItem get() = items.getOrNull(index)
    override val duration: Long
        get() = durations.getOrPut(currentMediaItem) {
            try { context.contentResolver.openInputStream(currentMediaItem!!.localConfiguration!!.uri)!!.use { audioDurationMs(it) } } catch (e: Exception) { C.TIME_UNSET }
        }
    override val currentPosition: Long
        get() {
            if (!isPlaying) return positionMs
            val played = positionMs + SystemClock.elapsedRealtime() - clockStart
            return if (duration > 0) minOf(played, duration) else played
        }
    override var shuffleModeEnabled = false
        set(value) {
            if (field == value) return
            field = value
            shuffle()
            tell { it.onShuffleModeEnabledChanged(value) }
        }
    override var repeatMode = Player.REPEAT_MODE_OFF
        set(value) {
            if (field == value) return
            field = value
            tell { it.onRepeatModeChanged(value) }
        }

    override fun addListener(listener: Player.Listener) { listeners += listener }
    override fun removeListener(listener: Player.Listener) { listeners -= listener }

    override fun setMediaItem(mediaItem: MediaItem) = setMediaItems(listOf(mediaItem))
    override fun setMediaItems(mediaItems: List<MediaItem>) = setMediaItems(mediaItems, 0, 0L)
    override fun setMediaItems(mediaItems: List<MediaItem>, startIndex: Int, startPositionMs: Long) {
        items = mediaItems.toList()
        shuffle()
        index = startIndex
        restartClock(startPositionMs)
        tell { it.onMediaItemTransition(currentMediaItem, Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) }
        rebuffer()
    }

    // A prepared player buffers a new item before it is ready again.
    private fun rebuffer() {
        if (playbackState == Player.STATE_IDLE) return
        playbackState = Player.STATE_BUFFERING
        report()
        prepare()
    }

    override fun prepare() {
        playbackState = if (items.isEmpty()) Player.STATE_ENDED else Player.STATE_READY
        report()
    }

    override fun play() = setPlayWhenReady(true)
    override fun pause() = setPlayWhenReady(false)

    private fun setPlayWhenReady(value: Boolean) {
        restartClock(currentPosition)
        playWhenReady = value
        report()
    }

    override fun seekTo(positionMs: Long) = seekTo(index, positionMs)
    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        val old = Player.PositionInfo(currentPosition)
        val changed = mediaItemIndex != index
        index = mediaItemIndex
        restartClock(positionMs)
        tell { it.onPositionDiscontinuity(old, Player.PositionInfo(positionMs), Player.DISCONTINUITY_REASON_SEEK) }
        if (changed) {
            tell { it.onMediaItemTransition(currentMediaItem, Player.MEDIA_ITEM_TRANSITION_REASON_SEEK) }
            rebuffer()
        }
    }

    // Next and previous follow the play order; repeat-all wraps around, repeat-one moves on as off does.
    override fun seekToNext() { neighbour(1)?.let { seekTo(it, 0L) } }
    override fun seekToPrevious() {
        val previous = neighbour(-1)
        if (previous != null && currentPosition <= 3000) seekTo(previous, 0L) else seekTo(0L)
    }

    override fun release() {
        playWhenReady = false
        playbackState = Player.STATE_IDLE
        listeners.clear()
    }

    private fun neighbour(step: Int): Int? {
        if (items.isEmpty()) return null
        val at = order.indexOf(index) + step
        if (repeatMode == Player.REPEAT_MODE_ALL) return order[(at + order.size) % order.size]
        return order.getOrNull(at)
    }

    private fun shuffle() {
        order = items.indices.toList().let { if (shuffleModeEnabled) it.shuffled() else it }
    }

    private fun restartClock(positionMs: Long) {
        this.positionMs = positionMs
        clockStart = SystemClock.elapsedRealtime()
    }

    private fun tell(event: (Player.Listener) -> Unit) = listeners.toList().forEach(event)

    // Reports state and play changes once each, also when a listener changes the player again meanwhile.
    private fun report() {
        if (toldState != playbackState) {
            toldState = playbackState
            tell { it.onPlaybackStateChanged(toldState) }
        }
        if (toldPlaying != isPlaying) {
            toldPlaying = isPlaying
            tell { it.onIsPlayingChanged(toldPlaying) }
        }
    }
}
