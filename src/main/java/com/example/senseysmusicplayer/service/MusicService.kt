/*
 * Runs music playback in a background media session built around one ExoPlayer and keeps that
 * player, the home-screen widget and the shared preferences file "SenseysMusicPrefs" in step.
 * Player listener callbacks save the current song, position, shuffle, repeat and play state, then
 * push a widget refresh. On an empty queue, a headset plug-in, a media button or a widget action
 * first loads the saved song alone, then swaps in the full library, keeping the current item. A
 * sleep timer, a placeholder foreground notification and a playback broadcast to another package
 * complete the flow, all run on the main thread.
 */
package com.example.senseysmusicplayer.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.net.toUri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

import com.example.senseysmusicplayer.MusicWidget
import com.example.senseysmusicplayer.R
import com.example.senseysmusicplayer.getAlbumArtFromUri
import com.example.senseysmusicplayer.loadSongs
import com.example.senseysmusicplayer.toMediaItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MusicService : MediaSessionService() {

    private lateinit var exoPlayer: ExoPlayer
    private var mediaSession: MediaSession? = null
    /**
     * True only after ensureForeground has posted the placeholder notification through
     * startForeground; cleared once playback actually starts, so a later start command can post it
     * again.
     */
    private var foregroundEnsured = false
    /**
     * A play request waiting for the player; consumed either by onPlaybackStateChanged on
     * STATE_READY or by loadFullPlaylist right after prepare, whichever comes first.
     */
    private var pendingPlayOnReady = false
    private var sleepTimerRunnable: Runnable? = null
    /**
     * Wall-clock end time in milliseconds from System.currentTimeMillis, 0 meaning no timer;
     * mirrored to "sleep_timer_end" so restoreSleepTimer can reschedule it when the service is
     * created again.
     */
    private var sleepTimerEndTime = 0L
    /**
     * Main-looper handler for the widget refresh loop, the sleep timer and the delayed placeholder
     * cancel, so these touch exoPlayer on the thread that built it in onCreate.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope; the scope is cancelled
     * in onDestroy so a pending playlist load cannot touch a released player.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private val wiredHeadsetReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The plug broadcast sends state 1 on connect and 0 on unplug. Only connect is handled
            // here; unplug pausing is left to setHandleAudioBecomingNoisy. The sticky copy given on
            // registration is no plugging in.
            if (intent.getIntExtra("state", 0) == 1 && !isInitialStickyBroadcast) {
                onHeadsetConnected()
            }
        }
    }

    /**
     * Reposts itself every 1000 ms while playing; started when isPlaying turns true and removed
     * when it turns false or the service is destroyed.
     */
    private val updateWidgetRunnable = object : Runnable {
        override fun run() {
            notifyWidget()
            handler.postDelayed(this, 1000) // 1 saniyelik pürüzsüz senkronizasyon
        }
    }

    override fun onCreate() {
        super.onCreate()

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()

        // Passing true to setAudioAttributes lets the player manage audio focus itself, and
        // WAKE_MODE_LOCAL keeps the CPU awake during playback.
        exoPlayer = ExoPlayer.Builder(this)
            .setAudioAttributes(audioAttributes, true)
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_LOCAL)
            .build()

        exoPlayer.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // saveLastSong ignores a null item, so the stored song survives a transition to no
                // item.
                saveLastSong(mediaItem)
                // Şarkı değiştiğinde kaydedilen pozisyonu sıfırla ki bir sonraki şarkı 0'dan gelsin
                getSharedPreferences("SenseysMusicPrefs", Context.MODE_PRIVATE).edit().putLong("last_position", 0L).apply()
                notifyWidget()
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) {
                    handler.post(updateWidgetRunnable) 
                    // The placeholder posted by ensureForeground is still showing; it is cancelled
                    // by its id, and the flag is reset at once rather than after the 700 ms delay.
                    if (foregroundEnsured) {
                        // Yer tutucu bildirimi kısa bir gecikmeyle kapat
                        handler.postDelayed({
                            try {
                                val nm = getSystemService(NotificationManager::class.java)
                                nm.cancel(PLACEHOLDER_NOTIFICATION_ID)
                            } catch (_: Exception) {}
                        }, 700)
                        foregroundEnsured = false
                    }
                } else {
                    handler.removeCallbacks(updateWidgetRunnable)
                    // The stored position is what quickLoadLastSong and loadFullPlaylist seek to
                    // when the queue is rebuilt.
                    savePlaybackPosition()
                }
                getSharedPreferences("SenseysMusicPrefs", Context.MODE_PRIVATE).edit().putBoolean("is_playing", isPlaying).apply()
                notifyWidget()

                // Sent on every play or pause change, paired with the "is_playing" preference
                // written above.
                notifyDrivingApp(isPlaying)
            }

            override fun onShuffleModeEnabledChanged(enabled: Boolean) {
                saveShuffleMode(enabled); notifyWidget()
            }

            override fun onRepeatModeChanged(repeatMode: Int) {
                saveRepeatMode(repeatMode); notifyWidget()
            }

            override fun onPlaybackStateChanged(state: Int) {
                // Completes a play requested while the player was still buffering or preparing.
                if (state == Player.STATE_READY && pendingPlayOnReady) {
                    exoPlayer.play()
                    pendingPlayOnReady = false
                }
                notifyWidget()
            }
        })

        // A callback with no overrides keeps the library's default handling for every controller
        // request.
        mediaSession = MediaSession.Builder(this, exoPlayer)
            .setCallback(object : MediaSession.Callback {})
            .build()

        // The listener is already attached, so restoring these values also writes them back
        // through saveShuffleMode and saveRepeatMode.
        exoPlayer.shuffleModeEnabled = loadShuffleMode()
        exoPlayer.repeatMode = loadRepeatMode()

        restoreSleepTimer()

        // With RECEIVER_NOT_EXPORTED the receiver still gets system broadcasts such as the headset
        // plug event.
        val filter = IntentFilter(Intent.ACTION_HEADSET_PLUG)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(wiredHeadsetReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(wiredHeadsetReceiver, filter)
        }
    }

    /**
     * With an empty queue it asks for playback, quick-loads the saved song so it can start before
     * the library scan ends, then loads the full list; loadFullPlaylist runs in both outcomes.
     * With a queue it resumes only when paused: an idle player is prepared, and if it is not yet
     * ready the play waits in pendingPlayOnReady. If already playing, nothing changes.
     */
    private fun onHeadsetConnected() {
        Log.d("GROOVE", "Headset connected, reclaiming media session priority")
        
        if (exoPlayer.mediaItemCount == 0) {
            pendingPlayOnReady = true
            if (!quickLoadLastSong()) {
                loadFullPlaylist()
                return
            }
            loadFullPlaylist()
        } else {
            if (!exoPlayer.isPlaying) {
                // Player idle durumundaysa hazırla
                if (exoPlayer.playbackState == Player.STATE_IDLE) {
                    exoPlayer.prepare()
                }
                
                // Eğer zaten hazırsa doğrudan başlat, değilse hazır olunca onReady tetikleyecek
                if (exoPlayer.playbackState == Player.STATE_READY) {
                    exoPlayer.play()
                } else {
                    pendingPlayOnReady = true
                }
            }
        }
    }

    /**
     * Returns false when no song URI is saved or when building and setting the item throws. The
     * media id falls back to the URI string, and loadFullPlaylist later matches this id against
     * the library to keep the same song.
     */
    private fun quickLoadLastSong(): Boolean {
        val prefs = getSharedPreferences("SenseysMusicPrefs", Context.MODE_PRIVATE)
        val uriStr = prefs.getString("last_song_uri", null) ?: return false
        val title = prefs.getString("last_title", null) ?: "Bilinmeyen"
        val artist = prefs.getString("last_artist", null) ?: "Bilinmeyen"
        val id = prefs.getString("last_song_id", uriStr) ?: uriStr
        val pos = prefs.getLong("last_position", 0L)

        return try {
            val item = MediaItem.Builder().setMediaId(id).setUri(uriStr.toUri()).setMediaMetadata(
                MediaMetadata.Builder().setTitle(title).setArtist(artist).build()
            ).build()
            exoPlayer.setMediaItem(item)
            // Position 0 needs no seek; a saved 42000 resumes 42 s in.
            if (pos > 0) exoPlayer.seekTo(pos)
            exoPlayer.prepare()
            true
        } catch (e: Exception) { 
            Log.e("GROOVE", "quickLoadLastSong failed: ${e.message}")
            false
        }
    }

    /**
     * Acts only when no placeholder is up and nothing plays. Failure is logged and leaves
     * foregroundEnsured false, so the next onStartCommand tries again.
     */
    private fun ensureForeground() {
        if (!foregroundEnsured && !exoPlayer.isPlaying) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val nm = getSystemService(NotificationManager::class.java)
                    // Notification channels exist only from API 26; the null check skips creating
                    // one that already exists.
                    if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Müzik Çalar", NotificationManager.IMPORTANCE_LOW))
                    }
                }
                val prefs = getSharedPreferences("SenseysMusicPrefs", Context.MODE_PRIVATE)
                val lastTitle = prefs.getString("last_title", null) ?: "Senseys Music"
                val lastArtist = prefs.getString("last_artist", null) ?: ""

                val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.musiclogo)
                    .setContentTitle(lastTitle)
                    .setContentText(lastArtist)
                    .setOngoing(true)
                    .build()

                // The three-argument startForeground with a service type exists only from API 29,
                // so older devices use the two-argument form.
                val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else 0
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(PLACEHOLDER_NOTIFICATION_ID, notification, type) else startForeground(PLACEHOLDER_NOTIFICATION_ID, notification)
                foregroundEnsured = true
            } catch (e: Exception) {
                Log.e("GROOVE", "ensureForeground failed: ${e.message}")
            }
        }
    }

    /**
     * setPackage makes the broadcast explicit, so only the named package's receivers get it;
     * failures are printed and ignored.
     */
    private fun notifyDrivingApp(isPlaying: Boolean) {
        try {
            Log.d("GROOVE", "Broadcasting playback state: isPlaying=$isPlaying")
            val intent = Intent("com.example.surusraporu.GROOVE_PLAYBACK").apply {
                setPackage("com.example.surusraporu")
                putExtra("is_playing", isPlaying)
            }
            sendBroadcast(intent)
        } catch (e: Exception) { e.printStackTrace() }
    }

    private fun saveShuffleMode(enabled: Boolean) {
        getSharedPreferences("SenseysMusicPrefs", Context.MODE_PRIVATE).edit().putBoolean("shuffle_mode", enabled).apply()
    }

    private fun loadShuffleMode(): Boolean {
        return getSharedPreferences("SenseysMusicPrefs", Context.MODE_PRIVATE).getBoolean("shuffle_mode", false)
    }

    private fun saveRepeatMode(mode: Int) {
        getSharedPreferences("SenseysMusicPrefs", Context.MODE_PRIVATE).edit().putInt("repeat_mode", mode).apply()
    }

    /**
     * With nothing stored, repeat starts as REPEAT_MODE_OFF, and shuffle above as off.
     */
    private fun loadRepeatMode(): Int {
        return getSharedPreferences("SenseysMusicPrefs", Context.MODE_PRIVATE).getInt("repeat_mode", Player.REPEAT_MODE_OFF)
    }

    /**
     * Reschedules only a timer still in the future: with end 600000 ms after now, the pause fires
     * in 600000 ms. A past or 0 end gives remaining of 0 or less, so nothing is scheduled and the
     * stored value is left alone.
     */
    private fun restoreSleepTimer() {
        val endTime = getSharedPreferences("SenseysMusicPrefs", Context.MODE_PRIVATE).getLong("sleep_timer_end", 0L)
        val remaining = endTime - System.currentTimeMillis()
        if (remaining > 0) {
            sleepTimerEndTime = endTime
            sleepTimerRunnable = Runnable {
                // Pauses only if still playing, then clears the timer and its preference either
                // way.
                if (exoPlayer.isPlaying) exoPlayer.pause()
                stopSleepTimer()
            }
            handler.postDelayed(sleepTimerRunnable!!, remaining)
        }
    }

    /**
     * Any earlier timer is cancelled first; minutes of 0 or less only clear it. Example: 15
     * minutes gives 15 * 60 = 900, then times 1000L gives 900000 ms as a Long.
     */
    private fun startSleepTimer(minutes: Int) {
        stopSleepTimer()
        if (minutes > 0) {
            val duration = minutes * 60 * 1000L
            sleepTimerEndTime = System.currentTimeMillis() + duration
            sleepTimerRunnable = Runnable {
                if (exoPlayer.isPlaying) exoPlayer.pause()
                stopSleepTimer()
            }
            handler.postDelayed(sleepTimerRunnable!!, duration)
        } else {
            sleepTimerEndTime = 0L
        }
        updateSleepTimerPref()
    }

    /**
     * Used by both timer runnables and by startSleepTimer, so the preference always ends at 0 once
     * a timer stops.
     */
    private fun stopSleepTimer() {
        sleepTimerRunnable?.let { handler.removeCallbacks(it) }
        sleepTimerRunnable = null
        sleepTimerEndTime = 0L
        updateSleepTimerPref()
    }

    private fun updateSleepTimerPref() {
        getSharedPreferences("SenseysMusicPrefs", Context.MODE_PRIVATE).edit().putLong("sleep_timer_end", sleepTimerEndTime).apply()
    }

    /**
     * All five keys go in one apply; a null value passed to putString removes that key, which is
     * why readers such as quickLoadLastSong and notifyWidget supply their own defaults.
     */
    private fun saveLastSong(mediaItem: MediaItem?) {
        mediaItem?.let {
            getSharedPreferences("SenseysMusicPrefs", Context.MODE_PRIVATE).edit().apply {
                putString("last_song_uri", it.localConfiguration?.uri?.toString())
                putString("last_title", it.mediaMetadata.title?.toString())
                putString("last_artist", it.mediaMetadata.artist?.toString())
                putString("last_image", it.mediaMetadata.artworkUri?.toString())
                putString("last_song_id", it.mediaId)
                apply()
            }
        }
    }

    /**
     * Any error is swallowed, so a failed read or write simply leaves the old stored position.
     */
    private fun savePlaybackPosition() {
        try { 
            getSharedPreferences("SenseysMusicPrefs", Context.MODE_PRIVATE).edit().putLong("last_position", exoPlayer.currentPosition).apply() 
        } catch (_: Exception) {}
    }

    /**
     * The saved id and position are read before the coroutine starts; the library loads on the IO
     * dispatcher and the player is changed back on Main. If the current item, for example one from
     * quickLoadLastSong, is in the list, it stays current at its live position; otherwise the
     * saved song or the first song is chosen. An empty library changes nothing and leaves
     * pendingPlayOnReady set.
     */
    private fun loadFullPlaylist() {
        val prefs = getSharedPreferences("SenseysMusicPrefs", Context.MODE_PRIVATE)
        val lastId = prefs.getString("last_song_id", null)
        val lastPosition = prefs.getLong("last_position", 0L)
        
        serviceScope.launch {
            val songs = withContext(Dispatchers.IO) { loadSongs(this@MusicService, prefs) }
            if (songs.isNotEmpty()) {
                val items = songs.map { it.toMediaItem() }
                val currentId = exoPlayer.currentMediaItem?.mediaId
                val currentIdx = if (currentId != null) songs.indexOfFirst { it.id == currentId } else -1

                if (currentIdx >= 0) {
                    val currentPos = exoPlayer.currentPosition
                    exoPlayer.setMediaItems(items, currentIdx, currentPos)
                } else {
                    exoPlayer.setMediaItems(items)
                    val index = songs.indexOfFirst { it.id == lastId }
                    val pos = if (index >= 0) lastPosition else 0L
                    // A saved id missing from the library gives index -1, so this seeks to item 0
                    // at position 0.
                    exoPlayer.seekTo(index.coerceAtLeast(0), pos)
                }
                
                exoPlayer.prepare()
                if (pendingPlayOnReady) { exoPlayer.play(); pendingPlayOnReady = false }
            }
        }
    }

    /**
     * Holds a single URI and its bitmap; a null bitmap is cached as well, so a song without art is
     * not looked up again until the URI changes.
     */
    private var cachedBitmapUri: Uri? = null
    private var cachedBitmap: android.graphics.Bitmap? = null

    /**
     * Sadece URI değiştiyse Bitmap'i yeniden yükler.
     * Widget her güncellendiğinde MediaMetadataRetriever çağırmayı önler.
     */
    private fun getWidgetBitmap(uri: Uri): android.graphics.Bitmap? {
        if (uri == cachedBitmapUri) return cachedBitmap
        cachedBitmapUri = uri
        return getAlbumArtFromUri(this, uri).also { cachedBitmap = it }
    }

    /**
     * Falls back to the stored title and artist when the player has no item; the bitmap is then
     * null. Repeat modes map to the widget's numbers: ALL to 2, ONE to 1, OFF to 0. Errors are
     * printed so one failed refresh does not stop the one-second loop.
     */
    private fun notifyWidget() {
        try {
            val currentItem = exoPlayer.currentMediaItem
            val prefs = getSharedPreferences("SenseysMusicPrefs", Context.MODE_PRIVATE)
            // currentItem null ise SharedPrefs'ten oku
            val title = currentItem?.mediaMetadata?.title?.toString()
                ?: prefs.getString("last_title", "Şarkı Seçilmedi")?: "Şarkı Seçilmedi"
            val artist = currentItem?.mediaMetadata?.artist?.toString()
                ?: prefs.getString("last_artist", "Sanatçı")?: "Sanatçı"
            val bitmap = currentItem?.localConfiguration?.uri?.let { getWidgetBitmap(it) }
            val repeatMode = when (exoPlayer.repeatMode) {
                Player.REPEAT_MODE_ALL -> 2
                Player.REPEAT_MODE_ONE -> 1
                else -> 0
            }
            MusicWidget.updateWidget(this, title, artist,
                exoPlayer.isPlaying, exoPlayer.shuffleModeEnabled, repeatMode, bitmap)
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Every controller gets the same session, which is null only until onCreate builds it.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureForeground()
        
        // A media button on an empty queue follows the same quick-load-then-full-list path as a
        // headset plug-in; whether the quick load worked is not checked.
        if (intent?.action == Intent.ACTION_MEDIA_BUTTON) {
            if (exoPlayer.mediaItemCount == 0) {
                pendingPlayOnReady = true
                quickLoadLastSong()
                loadFullPlaylist()
            }
        }
        
        // Runs after the media-button check, with the widget and timer actions handled here.
        when (intent?.action) {
            "com.example.senseysmusicplayer.ACTION_PLAY_PAUSE" -> {
                if (exoPlayer.mediaItemCount == 0) loadFullPlaylist()
                if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play()
            }
            "com.example.senseysmusicplayer.ACTION_NEXT" -> {
                if (exoPlayer.mediaItemCount == 0) loadFullPlaylist()
                exoPlayer.seekToNext()
            }
            "com.example.senseysmusicplayer.ACTION_PREV" -> {
                if (exoPlayer.mediaItemCount == 0) loadFullPlaylist()
                // Past 3000 ms the current song restarts: at 5000 ms it seeks to 0, while at 2000
                // ms it moves to the previous item.
                if (exoPlayer.currentPosition > 3000) exoPlayer.seekTo(0L) else exoPlayer.seekToPrevious()
            }
            "com.example.senseysmusicplayer.ACTION_SHUFFLE" -> {
                // The player listener also saves the new mode and refreshes the widget on this
                // change.
                exoPlayer.shuffleModeEnabled = !exoPlayer.shuffleModeEnabled
                notifyWidget()
            }
            "com.example.senseysmusicplayer.ACTION_REPEAT" -> {
                // Cycles OFF to ONE to ALL and back to OFF.
                exoPlayer.repeatMode = when (exoPlayer.repeatMode) {
                    Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ONE
                    Player.REPEAT_MODE_ONE -> Player.REPEAT_MODE_ALL
                    else -> Player.REPEAT_MODE_OFF
                }
                notifyWidget()
            }
            "ACTION_HEADSET_CONNECTED" -> onHeadsetConnected()
            "ACTION_SET_SLEEP_TIMER" -> {
                // A missing extra gives 0, which cancels any running timer.
                val minutes = intent?.getIntExtra("minutes", 0) ?: 0
                startSleepTimer(minutes)
            }
        }
        // The return value and any further start handling come from MediaSessionService.
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * When the app's task is swiped away, the position is saved before pausing and the service
     * stops itself.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        savePlaybackPosition(); exoPlayer.pause(); stopSelf()
    }

    /**
     * The position is saved while the player still exists, and every handler callback is removed
     * before release so no runnable touches the released player.
     */
    override fun onDestroy() {
        savePlaybackPosition(); serviceScope.cancel(); unregisterReceiver(wiredHeadsetReceiver)
        handler.removeCallbacks(updateWidgetRunnable); sleepTimerRunnable?.let { handler.removeCallbacks(it) }; exoPlayer.release(); mediaSession?.release(); super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "default_channel_id"
        /**
         * Used both to post the placeholder in ensureForeground and to cancel it once playback
         * starts.
         */
        private const val PLACEHOLDER_NOTIFICATION_ID = 2002
    }
}
