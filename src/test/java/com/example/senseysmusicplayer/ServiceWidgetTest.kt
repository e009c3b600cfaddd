package com.example.senseysmusicplayer

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.example.senseysmusicplayer.Host.app
import com.example.senseysmusicplayer.Host.prefs
import com.example.senseysmusicplayer.service.MusicService
import java.io.File
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceWidgetTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var service: MusicService
    private lateinit var player: MediaController

    @Before
    fun library() {
        Host.songs(tmp.root)
        Host.library(tmp.root)
        startService()
    }

    private fun startService() {
        service = Host.service()
        player = MediaController.Builder(app, SessionToken(app, ComponentName(app, MusicService::class.java))).buildAsync().get()
    }

    private fun command(action: String, minutes: Int = 0) {
        service.onStartCommand(Intent(action).putExtra("minutes", minutes), 0, 1)
        Host.idle()
    }

    private fun playing() = player.currentMediaItem?.mediaId.takeIf { player.isPlaying }

    private fun saveLastSong(position: Long) = prefs.edit().putString("last_song_uri", File(tmp.root, "Two.wav").toURI().toString())
        .putString("last_song_id", "2").putLong("last_position", position).commit()

    private fun widget(): View {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        return widgets.getViewFor(widgets.createWidget(MusicWidget::class.java, R.layout.music_widget))
    }

    private fun plug(state: Int) = Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.image(id: Int) = findViewById<ImageView>(id).let { shadowOf(it.drawable).createdFromResId to it.imageAlpha }

    @Test
    fun widgetShowsTheSavedStateThenWhatTheServiceSends() {
        prefs.edit().putString("last_title", "Saved").putString("last_artist", "Someone").putInt("repeat_mode", 2).commit()
        val view = widget()
        assertEquals("Saved Someone", view.text(R.id.widget_song_title) + " " + view.text(R.id.widget_artist_name))
        assertEquals(R.drawable.ic_repeat to 255, view.image(R.id.widget_repeat))

        MusicWidget.updateWidget(app, "Title", "Artist", true, true, 1, null)
        assertEquals("Title", view.text(R.id.widget_song_title))
        assertEquals(listOf(android.R.drawable.ic_media_pause to 255, R.drawable.ic_shuffle to 255, R.drawable.ic_repeat_one to 255, R.drawable.musiclogo to 255),
            listOf(R.id.widget_play_pause, R.id.widget_shuffle, R.id.widget_repeat, R.id.widget_icon).map { view.image(it) })
        MusicWidget.updateWidget(app, "Title", "Artist", false, false, 0, null)
        assertEquals(listOf(android.R.drawable.ic_media_play to 255, R.drawable.ic_shuffle to 70, R.drawable.ic_repeat to 70),
            listOf(R.id.widget_play_pause, R.id.widget_shuffle, R.id.widget_repeat).map { view.image(it) })
    }

    @Test
    fun widgetButtonsStartTheServiceWhichActsOnThem() {
        val view = widget()
        fun press(id: Int) {
            view.findViewById<View>(id).performClick()
            val intent = shadowOf(app).nextStartedService
            assertEquals(MusicService::class.java.name, intent.component!!.className)
            service.onStartCommand(intent, 0, 1)
            Host.waitFor { player.mediaItemCount > 0 }
        }
        press(R.id.widget_play_pause)
        assertEquals("1", playing())
        assertEquals("One", view.text(R.id.widget_song_title))
        press(R.id.widget_next)
        assertEquals("2", playing())
        Host.idle(4000)
        press(R.id.widget_prev)
        assertEquals("2", playing())
        assertEquals(0L, player.currentPosition)
        press(R.id.widget_prev)
        assertEquals("1", playing())
        press(R.id.widget_shuffle)
        assertTrue(player.shuffleModeEnabled && prefs.getBoolean("shuffle_mode", false))
        press(R.id.widget_repeat)
        assertEquals(R.drawable.ic_repeat_one to 255, view.image(R.id.widget_repeat))
        press(R.id.widget_repeat)
        press(R.id.widget_repeat)
        assertEquals(0, player.repeatMode)
        press(R.id.widget_play_pause)
        assertNull(playing())
        assertEquals(android.R.drawable.ic_media_play, view.image(R.id.widget_play_pause).first)
    }

    @Test
    fun mediaButtonWithAnEmptyQueuePlaysTheLastSongFromItsPosition() {
        saveLastSong(1500)
        command(Intent.ACTION_MEDIA_BUTTON)
        Host.waitFor { player.mediaItemCount == 2 }
        assertEquals("2", playing())
        assertEquals(1500L, player.currentPosition)
    }

    @Test
    fun wiredHeadsetResumesOrLoadsTheLastSong() {
        saveLastSong(0)
        service.onDestroy()
        app.sendStickyBroadcast(plug(1))
        startService()
        assertNull(playing())
        command("ACTION_HEADSET_CONNECTED")
        Host.waitFor { player.mediaItemCount == 2 }
        assertEquals("2", playing())

        player.pause()
        app.sendBroadcast(plug(0))
        Host.idle()
        assertNull(playing())
        app.sendBroadcast(plug(1))
        Host.idle()
        assertEquals("2", playing())
    }

    @Test
    fun sleepTimerPausesReplacesCancelsAndOutlivesTheService() {
        command("com.example.senseysmusicplayer.ACTION_PLAY_PAUSE")
        Host.waitFor { player.isPlaying }
        command("ACTION_SET_SLEEP_TIMER", 1)
        command("ACTION_SET_SLEEP_TIMER", 2)
        Host.idle(61_000)
        assertTrue(player.isPlaying)
        Host.idle(60_000)
        assertFalse(player.isPlaying)
        assertEquals(0L, prefs.getLong("sleep_timer_end", -1))

        player.play()
        command("ACTION_SET_SLEEP_TIMER", 1)
        command("ACTION_SET_SLEEP_TIMER", 0)
        Host.idle(61_000)
        assertTrue(player.isPlaying)

        command("ACTION_SET_SLEEP_TIMER", 1)
        service.onDestroy()
        startService()
        command("com.example.senseysmusicplayer.ACTION_PLAY_PAUSE")
        Host.waitFor { player.isPlaying }
        Host.idle(61_000)
        assertFalse(player.isPlaying)
    }

    @Test
    fun songPositionShuffleAndRepeatOutliveTheService() {
        command("com.example.senseysmusicplayer.ACTION_PLAY_PAUSE")
        Host.waitFor { player.isPlaying }
        player.seekToNext()
        player.shuffleModeEnabled = true
        player.repeatMode = 2
        Host.idle(2000)
        service.onTaskRemoved(null)
        assertEquals("2", prefs.getString("last_song_id", null))
        assertEquals(2000L, prefs.getLong("last_position", 0))

        service.onDestroy()
        startService()
        assertTrue(player.shuffleModeEnabled)
        assertEquals(2, player.repeatMode)
        command("com.example.senseysmusicplayer.ACTION_PLAY_PAUSE")
        Host.waitFor { player.isPlaying }
        assertEquals("2", playing())
        assertEquals(2000L, player.currentPosition)
    }

    @Test
    fun playStateIsBroadcastAndThePlaceholderNotificationGoesOnceItPlays() {
        prefs.edit().putString("last_title", "Saved").putString("last_artist", "Someone").commit()
        command("com.example.senseysmusicplayer.ACTION_SHUFFLE")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals("Saved", notifications.getNotification(2002).extras.getString("android.title"))

        command("com.example.senseysmusicplayer.ACTION_PLAY_PAUSE")
        Host.waitFor { player.isPlaying }
        val sent = shadowOf(app).broadcastIntents.last { it.action == "com.example.surusraporu.GROOVE_PLAYBACK" }
        assertEquals("com.example.surusraporu", sent.`package`)
        assertTrue(sent.getBooleanExtra("is_playing", false))
        Host.idle(700)
        assertNull(notifications.getNotification(2002))
    }
}
