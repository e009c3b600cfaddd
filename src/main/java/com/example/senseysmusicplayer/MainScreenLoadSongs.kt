/*
 * Loads the main screen's songs through loadSongs. A null preferences argument throws a
 * NullPointerException.
 */
package com.example.senseysmusicplayer

import android.content.Context
import android.content.SharedPreferences

suspend fun loadMainScreenSongs(context: Context, sharedPrefs: SharedPreferences?): List<Song> {
    return loadSongs(context, sharedPrefs!!)
}
