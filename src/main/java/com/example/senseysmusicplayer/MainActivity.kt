/*
 * Hosts the player screen. The activity connects a MediaController to MusicService and loads the
 * song list off the main thread, and the two run in parallel, so each ends by matching the current
 * media item against the list. Player state is mirrored into Compose state holders that MainScreen
 * reads, so any change recomposes the screen. UI controls call the activity's public methods,
 * which mostly act on the controller alone.
 */
package com.example.senseysmusicplayer

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.util.LruCache
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.example.senseysmusicplayer.service.MusicService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    /**
     * Its order is the playback order, since playSong queues the whole list.
     */
    val songs = mutableStateOf<List<Song>>(emptyList())
    /**
     * Null shows only the list; otherwise it is the entry whose id matches the current media item.
     */
    val currentSong = mutableStateOf<Song?>(null)
    val isPlaying = mutableStateOf(false)
    val shuffleMode = mutableStateOf(false)
    val repeatMode = mutableIntStateOf(Player.REPEAT_MODE_OFF)
    val duration = mutableLongStateOf(0L)
    val currentPosition = mutableLongStateOf(0L)
    val sleepTimerMillis = mutableLongStateOf(0L)
    /**
     * Null until the asynchronous connection completes, and each control method does nothing while
     * it is null.
     */
    var controller: MediaController? = null
    private val scope = MainScope()
    private val prefs: SharedPreferences by lazy { getSharedPreferences("SenseysMusicPrefs", MODE_PRIVATE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The request is not awaited: the list loads below either way and loads again once access
        // is granted.
        if (checkSelfPermission(AUDIO_PERMISSION) != PackageManager.PERMISSION_GRANTED) requestPermissions(arrayOf(AUDIO_PERMISSION), REQUEST_AUDIO)
        // A sleep timer that still runs in the service shows its time left.
        sleepTimerMillis.longValue = (prefs.getLong("sleep_timer_end", 0L) - System.currentTimeMillis()).coerceAtLeast(0L)
        val future = MediaController.Builder(this, SessionToken(this, ComponentName(this, MusicService::class.java))).buildAsync()
        // The listener runs on mainExecutor, which keeps controller and state access on the main
        // thread.
        future.addListener({ onControllerConnected(future.get()) }, mainExecutor)
        scope.launch { listSongs() }
        setContent { MainScreen(this) }
    }

    /**
     * The listener only reports later changes, so the current values are copied once after it is
     * registered.
     */
    private fun onControllerConnected(mediaController: MediaController) {
        controller = mediaController
        mediaController.addListener(MainScreenPlayerListener(isPlaying, shuffleMode, repeatMode, songs, currentSong, mediaController, duration, currentPosition))
        isPlaying.value = mediaController.isPlaying
        shuffleMode.value = mediaController.shuffleModeEnabled
        repeatMode.intValue = mediaController.repeatMode
        duration.longValue = mediaController.duration
        currentPosition.longValue = mediaController.currentPosition
        showCurrentSong()
    }

    private fun showCurrentSong() {
        // toMediaItem set the media id from Song.id. The result is null when there is no
        // controller, nothing is queued, or the playing id is not in this list, and a null hides
        // both players.
        currentSong.value = songs.value.find { it.id == controller?.currentMediaItem?.mediaId }
    }

    private suspend fun listSongs() {
        // The scan runs on the IO dispatcher, and MainScope brings the assignment back to the main
        // thread.
        songs.value = withContext(Dispatchers.IO) { loadMainScreenSongs(this@MainActivity, prefs) }
        showCurrentSong()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, as only one permission is ever requested; a denial
        // keeps the list already loaded.
        if (requestCode == REQUEST_AUDIO && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) scope.launch { listSongs() }
    }

    fun pickFolder() = startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_FOLDER)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled picker or a result without data changes neither the list nor the saved
        // folder.
        if (requestCode == REQUEST_FOLDER && resultCode == RESULT_OK && uri != null) scope.launch { onFolderPicked(this@MainActivity, uri, prefs, songs) }
    }

    fun playSong(song: Song) {
        val mediaController = controller ?: return
        // The whole list becomes the queue, starting at the tapped song from 0: for [One, Two] and
        // a tap on Two, 2 items are queued and index 1 plays.
        mediaController.setMediaItems(songs.value.map { it.toMediaItem() }, songs.value.indexOf(song), 0L)
        mediaController.prepare()
        mediaController.play()
    }

    /**
     * The choice comes from the controller's own isPlaying, not the state copy, so a stale UI
     * value cannot invert the toggle.
     */
    fun playPause() { controller?.run { if (isPlaying) pause() else play() } }
    fun next() { controller?.seekToNext() }
    fun previous() { controller?.seekToPrevious() }
    fun seek(positionMs: Long) { controller?.seekTo(positionMs) }
    fun toggleShuffle() { controller?.run { shuffleModeEnabled = !shuffleModeEnabled } }
    // Off, one, all, off: the same cycle as the service's ACTION_REPEAT.
    fun cycleRepeat() { controller?.run { repeatMode = (repeatMode + 1) % 3 } }

    /**
     * Pausing alone would keep the mini player. Clearing currentSong hides it, while the queue
     * stays in the controller.
     */
    fun dismissPlayer() {
        controller?.pause()
        currentSong.value = null
    }

    fun setSleepTimer(minutes: Int) {
        startService(Intent(this, MusicService::class.java).setAction("ACTION_SET_SLEEP_TIMER").putExtra("minutes", minutes))
        // Set at once so the label updates without waiting: 15 minutes gives 900_000 ms, and 0
        // hides the countdown.
        sleepTimerMillis.longValue = minutes * 60_000L
    }

    override fun onDestroy() {
        // Cancelling the scope drops any song load still running.
        controller?.release()
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val REQUEST_AUDIO = 1
        private const val REQUEST_FOLDER = 2
        /**
         * READ_MEDIA_AUDIO from TIRAMISU on, and the general storage permission before that.
         */
        val AUDIO_PERMISSION = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE
    }
}

/**
 * Minutes are not wrapped into hours and seconds are truncated: 65_000 gives 1:05, 3_600_000 gives
 * 60:00, 1_999 gives 0:01, and negative input gives 0:00.
 */
fun formatTime(ms: Long): String {
    val seconds = ms.coerceAtLeast(0L) / 1000
    return "%d:%02d".format(seconds / 60, seconds % 60)
}

@Composable
fun MainScreen(activity: MainActivity) {
    // Reading the state values here subscribes this composable, so controller and list updates
    // recompose it.
    val song = activity.currentSong.value
    val isPlaying = activity.isPlaying.value
    var expanded by remember { mutableStateOf(false) }
    var sleepMenu by remember { mutableStateOf(false) }
    // Holds at most 20 bitmaps, counted per entry because no size function is given. It is
    // remembered, so cached art outlives recomposition.
    val albumArtCache = remember { LruCache<String, Bitmap>(20) }
    // The player's callbacks do not report steady progress, so the position is polled while playing.
    LaunchedEffect(isPlaying) {
        // The loop reads the key captured at launch. A change of isPlaying cancels it and starts a
        // new effect. There is one poll per second, so 2000 ms of play shows 0:02.
        while (isPlaying) {
            activity.currentPosition.longValue = activity.controller?.currentPosition ?: 0L
            delay(1000)
        }
    }
    // The key is a boolean, so the effect restarts only when the timer goes between zero and
    // nonzero, not on each tick or when 30 becomes 15 minutes. The state object itself is passed,
    // so the effect sees later values.
    LaunchedEffect(activity.sleepTimerMillis.longValue > 0) { runSleepTimerAndReset(activity.sleepTimerMillis) }
    val sleepLeft = activity.sleepTimerMillis.longValue

    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().padding(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Senseys Music", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                    TextButton(onClick = activity::pickFolder) { Text("Folder") }
                    // A running timer puts its time left in the label, so 90_500 ms reads Sleep
                    // 1:30.
                    TextButton(onClick = { sleepMenu = !sleepMenu }) { Text(if (sleepLeft > 0) "Sleep ${formatTime(sleepLeft)}" else "Sleep") }
                }
                if (sleepMenu) Row {
                    listOf(15, 30, 60, 0).forEach { minutes ->
                        TextButton(onClick = { activity.setSleepTimer(minutes); sleepMenu = false }) { Text(if (minutes > 0) "$minutes min" else "Off") }
                    }
                }
                // With no song the list shows, even if expanded is still true.
                if (song != null && expanded) {
                    // Title taps go to playSong, which restarts that song from 0; Back only clears
                    // expanded.
                    FullPlayerContent(song, isPlaying, activity.shuffleMode.value, activity.repeatMode.intValue, activity.currentPosition.longValue,
                        activity.duration.longValue, albumArtCache, sleepLeft, activity::playPause, activity::next, activity::previous, activity::toggleShuffle,
                        activity::cycleRepeat, { expanded = false }, activity::seek, activity::playSong, 0, 0).invoke(currentComposer, 0)
                } else {
                    // The list takes the height left over, which keeps the mini player at the
                    // bottom.
                    LazyColumn(Modifier.weight(1f)) {
                        items(activity.songs.value) { item ->
                            Column(Modifier.fillMaxWidth().clickable { activity.playSong(item) }.padding(8.dp)) {
                                Text(item.title)
                                Text(item.artist, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                    if (song != null) {
                        MiniPlayerContent(song, isPlaying, activity.shuffleMode.value, activity.currentPosition.longValue, activity.duration.longValue,
                            albumArtCache, activity.repeatMode.intValue, activity::playPause, activity::next, activity::previous, activity::toggleShuffle,
                            activity::cycleRepeat, { expanded = true }, activity::dismissPlayer, activity::seek, 0, 0).invoke(currentComposer, 0)
                    }
                }
            }
        }
    }
}

/** The mini player under the song list, as MiniPlayerContent calls it. */
fun miniPlayer(
    song: Song, isPlaying: Boolean, shuffleMode: Boolean, currentPosition: Long, duration: Long, albumArtCache: LruCache<String, Bitmap>, repeatMode: Int,
    onPlayPause: () -> Unit, onNext: () -> Unit, onPrevious: () -> Unit, onShuffleToggle: () -> Unit, onRepeatToggle: () -> Unit,
    onExpand: () -> Unit, onDismiss: () -> Unit, onSeek: (Long) -> Unit, changed: Int, default: Int, composer: Composer, changedFlags: Int
): Any? {
    // Title and artist take the row's spare width, leaving Expand and Close at its end.
    val content: @Composable () -> Unit = {
        Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.secondaryContainer).padding(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(song.title)
                    Text(song.artist, style = MaterialTheme.typography.bodySmall)
                }
                TextButton(onClick = onExpand) { Text("Expand") }
                TextButton(onClick = onDismiss) { Text("Close") }
            }
            PlayerControls(isPlaying, shuffleMode, repeatMode, currentPosition, duration, onPlayPause, onNext, onPrevious, onShuffleToggle, onRepeatToggle, onSeek)
        }
    }
    @Suppress("UNCHECKED_CAST")
    return (content as (Composer, Int) -> Any?)(composer, changedFlags)
}

/** The full player, as FullPlayerContent calls it. */
fun fullPlayer(
    song: Song, isPlaying: Boolean, shuffleMode: Boolean, repeatMode: Int, currentPosition: Long, duration: Long, albumArtCache: LruCache<String, Bitmap>,
    sleepTimerMillis: Long, onPlayPause: () -> Unit, onNext: () -> Unit, onPrevious: () -> Unit, onShuffleToggle: () -> Unit, onRepeatToggle: () -> Unit,
    onDismiss: () -> Unit, onSeek: (Long) -> Unit, onSongSelected: (Song) -> Unit, changed: Int, default: Int, composer: Composer, changedFlags: Int
): Any? {
    // Art state is keyed on song.id, so a new song starts from its cache entry, or from null on a
    // miss.
    val content: @Composable () -> Unit = {
        val context = LocalContext.current
        var art by remember(song.id) { mutableStateOf(albumArtCache.get(song.id)) }
        LaunchedEffect(song.id) {
            // Only a miss loads, and it loads on IO. A non-null bitmap is cached for later opens
            // of this song. A null one leaves the placeholder and is not cached, so the next open
            // tries again.
            if (art == null) art = withContext(Dispatchers.IO) { loadFullPlayerAlbumArt(context, song) }?.also { albumArtCache.put(song.id, it) }
        }
        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.Start)) { Text("Back") }
            // A local copy lets the delegated var be smart-cast after the null check.
            val picture = art
            // The conversion is remembered per bitmap, and the placeholder has the same 240 dp
            // size.
            if (picture != null) Image(remember(picture) { picture.asImageBitmap() }, "Album art", Modifier.size(240.dp))
            else Box(Modifier.size(240.dp).background(MaterialTheme.colorScheme.primaryContainer))
            Text(song.title, Modifier.clickable { onSongSelected(song) }.padding(8.dp), style = MaterialTheme.typography.headlineSmall)
            Text(song.artist)
            PlayerControls(isPlaying, shuffleMode, repeatMode, currentPosition, duration, onPlayPause, onNext, onPrevious, onShuffleToggle, onRepeatToggle, onSeek)
            if (sleepTimerMillis > 0) Text("Sleep timer ${formatTime(sleepTimerMillis)}")
        }
    }
    @Suppress("UNCHECKED_CAST")
    return (content as (Composer, Int) -> Any?)(composer, changedFlags)
}

@Composable
private fun PlayerControls(
    isPlaying: Boolean, shuffleMode: Boolean, repeatMode: Int, currentPosition: Long, duration: Long, onPlayPause: () -> Unit, onNext: () -> Unit,
    onPrevious: () -> Unit, onShuffleToggle: () -> Unit, onRepeatToggle: () -> Unit, onSeek: (Long) -> Unit
) {
    // The range end is at least 1 ms, so a zero or negative duration still gives a valid slider
    // range.
    val end = duration.coerceAtLeast(1L)
    // Clamping draws 6000 at the end of a 5000 ms song. The float value is truncated to ms, so
    // 3000f seeks to 3000.
    Slider(currentPosition.coerceIn(0L, end).toFloat(), { onSeek(it.toLong()) }, valueRange = 0f..end.toFloat())
    Text("${formatTime(currentPosition)} / ${formatTime(duration)}")
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onShuffleToggle) { Text(if (shuffleMode) "Shuffle on" else "Shuffle off") }
        TextButton(onClick = onPrevious) { Text("Prev") }
        Button(onClick = onPlayPause) { Text(if (isPlaying) "Pause" else "Play") }
        TextButton(onClick = onNext) { Text("Next") }
        TextButton(onClick = onRepeatToggle) {
            // Any value besides one or all shows Repeat off.
            Text(when (repeatMode) { Player.REPEAT_MODE_ONE -> "Repeat one"; Player.REPEAT_MODE_ALL -> "Repeat all"; else -> "Repeat off" })
        }
    }
}
