/*
 * Loads a song's album art for the full player by parsing its stored media URI string and passing
 * it to getAlbumArtFromUri.
 */
package com.example.senseysmusicplayer

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

suspend fun loadFullPlayerAlbumArt(context: Context, song: Song): Bitmap? {
    return getAlbumArtFromUri(context, Uri.parse(song.mediaUri))
}
