/*
 * Saves a folder the user picked and loads its songs. It keeps read access to the folder's URI
 * across restarts, stores the URI in preferences, and then puts the folder's songs into Compose
 * state.
 */
package com.example.senseysmusicplayer

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun onFolderPicked(
    context: Context,
    uri: Uri,
    sharedPrefs: SharedPreferences,
    songsState: MutableState<List<Song>>
) {
    try {
        val takeFlags: Int = Intent.FLAG_GRANT_READ_URI_PERMISSION
        context.contentResolver.takePersistableUriPermission(uri, takeFlags)
        sharedPrefs.edit().putString("selected_folder_uri", uri.toString()).apply()
        // The folder scan runs on the IO dispatcher, and the result is assigned back on the
        // caller's context.
        val fetchedSongs = withContext(Dispatchers.IO) {
            fetchSongsFromFolder(context, uri)
        }
        songsState.value = fetchedSongs
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
