/*
 * Draws the home-screen player widget, either from saved preferences or from values the caller
 * passes, and points each button at MusicService with an action name. onUpdate is the platform's
 * entry point. updateWidget can also be called directly, and it always redraws every widget
 * instance with the same views.
 */
package com.example.senseysmusicplayer

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.widget.RemoteViews
import com.example.senseysmusicplayer.service.MusicService

class MusicWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Drawn from the state the service saved last; the service refreshes it while it runs.
        val prefs = context.getSharedPreferences("SenseysMusicPrefs", Context.MODE_PRIVATE)
        // Missing keys fall back to the default texts, paused, shuffle off and repeat 0. No bitmap
        // is saved, so the app logo is drawn.
        updateWidget(context, prefs.getString("last_title", null) ?: "Şarkı Seçilmedi", prefs.getString("last_artist", null) ?: "Sanatçı",
            prefs.getBoolean("is_playing", false), prefs.getBoolean("shuffle_mode", false), prefs.getInt("repeat_mode", 0), null)
    }

    companion object {
        /**
         * These are image alpha values on the 0 to 255 scale: 255 is fully opaque for an active
         * toggle, and 70 dims an inactive one.
         */
        private const val ON = 255
        private const val OFF = 70

        /** Draws every widget of the app; [repeatMode] is 0 off, 1 one, 2 all. */
        fun updateWidget(context: Context, title: String, artist: String, isPlaying: Boolean, shuffle: Boolean, repeatMode: Int, bitmap: Bitmap?) {
            val views = RemoteViews(context.packageName, R.layout.music_widget)
            views.setTextViewText(R.id.widget_song_title, title)
            views.setTextViewText(R.id.widget_artist_name, artist)
            if (bitmap != null) views.setImageViewBitmap(R.id.widget_icon, bitmap) else views.setImageViewResource(R.id.widget_icon, R.drawable.musiclogo)
            views.setImageViewResource(R.id.widget_play_pause, if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
            views.setInt(R.id.widget_shuffle, "setImageAlpha", if (shuffle) ON else OFF)
            // Only repeat one has its own icon. Off and all share the plain icon and differ by
            // alpha, so 2 gives the plain icon at full alpha.
            views.setImageViewResource(R.id.widget_repeat, if (repeatMode == 1) R.drawable.ic_repeat_one else R.drawable.ic_repeat)
            views.setInt(R.id.widget_repeat, "setImageAlpha", if (repeatMode == 0) OFF else ON)
            mapOf(
                R.id.widget_play_pause to "ACTION_PLAY_PAUSE", R.id.widget_next to "ACTION_NEXT", R.id.widget_prev to "ACTION_PREV",
                R.id.widget_shuffle to "ACTION_SHUFFLE", R.id.widget_repeat to "ACTION_REPEAT"
            ).forEach { (id, action) ->
                val intent = Intent(context, MusicService::class.java).setAction("com.example.senseysmusicplayer.$action")
                // The view id serves as the request code, which gives each button its own
                // PendingIntent. FLAG_IMMUTABLE keeps the sender from filling in the intent.
                views.setOnClickPendingIntent(id, PendingIntent.getForegroundService(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            }
            val manager = AppWidgetManager.getInstance(context)
            manager.updateAppWidget(manager.getAppWidgetIds(ComponentName(context, MusicWidget::class.java)), views)
        }
    }
}
