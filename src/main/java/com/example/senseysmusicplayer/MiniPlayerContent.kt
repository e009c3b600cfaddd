/*
 * Holds the mini player's arguments and forwards them to miniPlayer, together with the composer
 * and change flags it is invoked with. MainScreen creates and invokes one on each composition in
 * which a song is current and the full player is closed.
 */
package com.example.senseysmusicplayer

import android.graphics.Bitmap
import android.util.LruCache
import androidx.compose.runtime.Composer

/**
 * MainScreen always passes 0 for changed and default.
 */
class MiniPlayerContent(
    val song: Song,
    val isPlaying: Boolean,
    val shuffleMode: Boolean,
    val currentPosition: Long,
    val duration: Long,
    val albumArtCache: LruCache<String, Bitmap>,
    val repeatMode: Int,
    val onPlayPause: () -> Unit,
    val onNext: () -> Unit,
    val onPrevious: () -> Unit,
    val onShuffleToggle: () -> Unit,
    val onRepeatToggle: () -> Unit,
    val onExpand: () -> Unit,
    val onDismiss: () -> Unit,
    val onSeek: (Long) -> Unit,
    val changed: Int,
    val default: Int
) : (Composer, Int) -> Any? {
    /**
     * Here repeatMode follows albumArtCache, and onExpand takes the place of sleepTimerMillis and
     * onSongSelected, as miniPlayer takes them.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? {
        return miniPlayer(song, isPlaying, shuffleMode, currentPosition, duration, albumArtCache, repeatMode, onPlayPause, onNext, onPrevious, onShuffleToggle, onRepeatToggle, onExpand, onDismiss, onSeek, changed, default, composer, changedFlags)
    }
}
