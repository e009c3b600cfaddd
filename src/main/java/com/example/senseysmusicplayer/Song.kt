/*
 * Describes a playable track and turns it into a Media3 MediaItem whose media id is the song id,
 * which is how playing items are matched back to list entries.
 */
package com.example.senseysmusicplayer

import androidx.core.net.toUri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

data class Song(val id: String, val title: String, val artist: String, val mediaUri: String, val duration: Long)

/** The one way a song becomes a queue item, for the service and the main screen alike. */
fun Song.toMediaItem(): MediaItem =
    MediaItem.Builder().setMediaId(id).setUri(mediaUri.toUri()).setMediaMetadata(
        MediaMetadata.Builder().setTitle(title).setArtist(artist).build()
    ).build()
