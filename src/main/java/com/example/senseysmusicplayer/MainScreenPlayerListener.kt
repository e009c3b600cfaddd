/*
 * Copies Media3 player events into Compose state holders so the UI recomposes when playback
 * changes. Each callback writes one state: playing flag, shuffle, repeat mode, current song,
 * duration, or position after a jump.
 */
package com.example.senseysmusicplayer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController

class MainScreenPlayerListener(
    private val isPlayingState: MutableState<Boolean>,
    private val shuffleModeState: MutableState<Boolean>,
    private val repeatModeState: MutableIntState,
    private val songsState: MutableState<List<Song>>,
    private val currentSongState: MutableState<Song?>,
    private val mediaController: MediaController?,
    private val durationState: MutableLongState,
    private val currentPositionState: MutableLongState
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isPlayingState.value = isPlaying
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
        shuffleModeState.value = shuffleModeEnabled
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
        repeatModeState.intValue = repeatMode
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // The new item is matched to a Song by comparing its mediaId with Song.id. A null item, or
        // an id missing from the list, sets the current song to null.
        currentSongState.value = songsState.value.find { it.id == mediaItem?.mediaId }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY) {
            // Duration is read only when the player reaches READY. A null controller records 0.
            durationState.longValue = mediaController?.duration ?: 0L
        }
    }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {
        // Only discontinuities such as seeks or automatic transitions update the position here, so
        // steady playback progress is not tracked by this listener.
        currentPositionState.longValue = newPosition.positionMs
    }
}
