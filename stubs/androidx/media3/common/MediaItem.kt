// Stand-in for androidx.media3.common.MediaItem, MediaMetadata, AudioAttributes and C (Google's Maven
// repository is out of reach): the members this app calls.
package androidx.media3.common

import android.net.Uri

class MediaItem(val mediaId: String, val localConfiguration: LocalConfiguration?, val mediaMetadata: MediaMetadata) {
    class LocalConfiguration(val uri: Uri)

    class Builder {
        private var mediaId = ""
        private var uri: Uri? = null
        private var metadata = MediaMetadata(null, null)
        fun setMediaId(mediaId: String) = apply { this.mediaId = mediaId }
        fun setUri(uri: Uri) = apply { this.uri = uri }
        fun setMediaMetadata(mediaMetadata: MediaMetadata) = apply { metadata = mediaMetadata }
        fun build() = MediaItem(mediaId, uri?.let { LocalConfiguration(it) }, metadata)
    }
}

class MediaMetadata(val title: CharSequence?, val artist: CharSequence?) {
    val artworkUri: Uri? = null

    class Builder {
        private var title: CharSequence? = null
        private var artist: CharSequence? = null
        fun setTitle(title: CharSequence?) = apply { this.title = title }
        fun setArtist(artist: CharSequence?) = apply { this.artist = artist }
        fun build() = MediaMetadata(title, artist)
    }
}

class AudioAttributes private constructor() {
    class Builder {
        fun setUsage(usage: Int) = this
        fun setContentType(contentType: Int) = this
        fun build() = AudioAttributes()
    }
}

object C {
    const val TIME_UNSET = Long.MIN_VALUE + 1
    const val USAGE_MEDIA = 1
    const val AUDIO_CONTENT_TYPE_MUSIC = 2
    const val WAKE_MODE_LOCAL = 1
}
