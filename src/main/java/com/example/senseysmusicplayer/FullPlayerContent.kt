/*
 * Holds every argument of the full player and, when invoked with a composer and change flags,
 * passes them all to fullPlayer in one call. MainScreen builds one on each composition while the
 * full player is open and invokes it at once, so nothing is kept between compositions.
 */
package com.example.senseysmusicplayer

import android.graphics.Bitmap
import android.util.LruCache
import androidx.compose.runtime.Composer

/**
 * changed and default are passed through untouched, and MainScreen always gives 0 for both.
 */
class FullPlayerContent(
    val song: Song,
    val isPlaying: Boolean,
    val shuffleMode: Boolean,
    val repeatMode: Int,
    val currentPosition: Long,
    val duration: Long,
    val albumArtCache: LruCache<String, Bitmap>,
    val sleepTimerMillis: Long,
    val onPlayPause: () -> Unit,
    val onNext: () -> Unit,
    val onPrevious: () -> Unit,
    val onShuffleToggle: () -> Unit,
    val onRepeatToggle: () -> Unit,
    val onDismiss: () -> Unit,
    val onSeek: (Long) -> Unit,
    val onSongSelected: (Song) -> Unit,
    val changed: Int,
    val default: Int
) : (Composer, Int) -> Any? {
    /**
     * Captured values go to fullPlayer in the order they were captured, followed by the composer
     * and its change flags, so fullPlayer's parameter order must match exactly.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? {
        return fullPlayer(song, isPlaying, shuffleMode, repeatMode, currentPosition, duration, albumArtCache, sleepTimerMillis, onPlayPause, onNext, onPrevious, onShuffleToggle, onRepeatToggle, onDismiss, onSeek, onSongSelected, changed, default, composer, changedFlags)
    }
}
