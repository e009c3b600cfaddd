/*
 * Builds the song list from one of two sources and reads cover art. loadSongs chooses by the saved
 * folder preference. The MediaStore query gives store ids and file URIs, while the folder scan
 * gives document ids and document URIs under the picked tree. Both scanners catch their own
 * failures, so a failure yields a short or empty list rather than an exception.
 */
package com.example.senseysmusicplayer

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import androidx.core.net.toUri
import java.io.File

/** The main screen's and the service's song list: the saved folder's songs, or all songs. */
fun loadSongs(context: Context, prefs: SharedPreferences): List<Song> {
    // A missing key reads as all.
    val uri = prefs.getString("selected_folder_uri", "all")
    // "all", null or empty reads the whole MediaStore. An exception escaping the
    // folder scan falls back to all songs.
    return if (uri == "all" || uri.isNullOrEmpty()) fetchAllSongs(context) else try { fetchSongsFromFolder(context, uri.toUri()) } catch (_: Exception) { fetchAllSongs(context) }
}

fun fetchAllSongs(context: Context): List<Song> {
    val list = mutableListOf<Song>()
    val proj = arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION)
    // No selection or sort order is given, so every audio row comes back in the provider's order.
    try { context.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, null, null, null)?.use { c ->
        val idCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
        val titleCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
        val artistCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
        val dataCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
        val durCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
        while (c.moveToNext()) {
            // Rows without an id or a file path cannot be played and are skipped.
            val id = c.getString(idCol) ?: continue
            val title = c.getString(titleCol) ?: "Bilinmeyen Şarkı"
            val artist = c.getString(artistCol) ?: "Bilinmeyen Sanatçı"
            val path = c.getString(dataCol) ?: continue
            val uri = File(path).toUri().toString()
            val duration = c.getLong(durCol)
            list.add(Song(id, title, artist, uri, duration))
        }
    } } catch (e: Exception) { e.printStackTrace() }
    return list
}

fun fetchSongsFromFolder(context: Context, folderUri: Uri): List<Song> {
    val list = mutableListOf<Song>()
    try {
        // folderUri must be a tree URI. Any failure here is caught below, yielding an empty or
        // partial list. Only the direct children of the tree root are listed, not subfolders.
        val docId = DocumentsContract.getTreeDocumentId(folderUri)
        // These are the children of the tree's root document, queried with only id, name and MIME
        // type.
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(folderUri, docId)
        val proj = arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE)
        context.contentResolver.query(children, proj, null, null, null)?.use { c ->
            val idCol = c.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
            val nameCol = c.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
            val mimeCol = c.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_MIME_TYPE)
            // One retriever is reused for every file and released in finally, even if the loop
            // throws.
            val retriever = MediaMetadataRetriever()
            try {
                while (c.moveToNext()) {
                    val mime = c.getString(mimeCol)
                    // Only audio MIME types pass; a text file such as cover.txt, or a row with no
                    // type, is skipped.
                    if (mime != null && mime.startsWith("audio/")) {
                        val id = c.getString(idCol) ?: continue
                        val fileName = c.getString(nameCol) ?: "Bilinmeyen"
                        // Built under the tree, so access granted to the tree covers each file.
                        val uri = DocumentsContract.buildDocumentUriUsingTree(folderUri, id)
                        // Suffix removal is case-sensitive and applies in this order, so
                        // "a.mp3" gives "a" but "a.MP3" is kept as is.
                        var title = fileName.removeSuffix(".mp3").removeSuffix(".wav").removeSuffix(".m4a")
                        var artist = "Bilinmeyen Sanatçı"
                        var duration = 0L
                        // Tag reading is best effort. A file that cannot be opened keeps the
                        // file-name title, the default artist and a duration of 0.
                        try { context.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
                            retriever.setDataSource(pfd.fileDescriptor)
                            // Each missing tag keeps the earlier value. An unparsable duration
                            // throws inside the try after title and artist are already set, so
                            // only the duration stays 0.
                            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) ?: title
                            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) ?: artist
                            // The duration tag is in milliseconds.
                            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L
                        } } catch (_: Exception) {}
                        // The id is the document id, not a MediaStore id.
                        list.add(Song(id, title, artist, uri.toString(), duration))
                    }
                }
            } finally { retriever.release() }
        }
    } catch (e: Exception) { e.printStackTrace() }
    return list
}

/** The picture embedded in the audio file at [uri], or null when it has none or cannot be read. */
fun getAlbumArtFromUri(context: Context, uri: Uri): Bitmap? {
    val retriever = MediaMetadataRetriever()
    return try {
        // Content URIs are opened through the resolver. Others, such as the file URIs from
        // fetchAllSongs, go straight to the retriever.
        if (uri.scheme != "content") retriever.setDataSource(context, uri)
        else context.contentResolver.openFileDescriptor(uri, "r")?.use { pfd -> retriever.setDataSource(pfd.fileDescriptor) }
        val art = retriever.embeddedPicture
        // BitmapFactory gives null for undecodable bytes, the same result as having no picture.
        if (art != null) android.graphics.BitmapFactory.decodeByteArray(art, 0, art.size) else null
    } catch (e: Exception) {
        Log.e("GROOVE", "Album art error: ${e.message}"); null
    } finally {
        // An error while releasing is ignored, so it cannot replace the result.
        try { retriever.release() } catch (_: Exception) {}
    }
}
