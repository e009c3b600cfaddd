/*
 * Exercises the main screen end to end under Robolectric. Each test gets two silent WAV songs and
 * a non-audio file in a temporary folder and starts through Host. It drives the Compose UI by its
 * visible texts and checks the controller, the saved preferences and what is shown.
 */
package com.example.senseysmusicplayer

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.example.senseysmusicplayer.Host.app
import com.example.senseysmusicplayer.Host.prefs
import device.MediaLibraryProvider
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule val tmp = TemporaryFolder()
    private val folder get() = tmp.root

    @Before
    fun songs() = Host.songs(folder)

    /**
     * Gives the playing item's title, or null while paused.
     */
    private fun MainActivity.playing() = controller!!.currentMediaItem?.mediaMetadata?.title.takeIf { controller!!.isPlaying }

    @Test
    fun startListsAllAudioAndListsAgainOnceReadingIsGranted() {
        val screen = Host.start(folder, grant = false)
        assertEquals(listOf("One", "Two"), screen.songs.value.map { it.title })
        assertTrue(screen.shown().containsAll(listOf("One", "Two", "Bilinmeyen Sanatçı")))
        assertEquals(MainActivity.AUDIO_PERMISSION, shadowOf(screen).lastRequestedPermission.requestedPermissions.single())

        // Three.wav appears only after the first load, so finding it proves the reload on grant.
        // Request code 1 is the activity's audio request.
        Host.wav(folder, "Three.wav", 1)
        screen.onRequestPermissionsResult(1, arrayOf(MainActivity.AUDIO_PERMISSION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        Host.waitFor { screen.songs.value.size == 3 }
        assertTrue("Three" in screen.shown())
    }

    @Test
    fun emptySavedFolderListsAllSongsAndAnUnreadableOneNothing() {
        Host.library(folder)
        // An empty saved folder counts as all, which gives the store ids 1 and 2. An unreadable
        // tree gives an empty list rather than the MediaStore fallback, because the folder scan
        // catches its own failure.
        prefs.edit().putString("selected_folder_uri", "").commit()
        assertEquals(listOf("1", "2"), loadSongs(app, prefs).map { it.id })
        prefs.edit().putString("selected_folder_uri", "content://device.documents/nothing").commit()
        assertEquals(emptyList<Song>(), loadSongs(app, prefs))
    }

    @Test
    fun pickedFolderIsSavedAndListed() {
        val screen = Host.start(folder)
        screen.tap("Folder")
        val picker = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        shadowOf(screen).receiveResult(picker, Activity.RESULT_CANCELED, null)
        // A condition that never holds makes this a fixed wait of about 3 s, which gives any
        // wrongly started load time to change the list.
        Host.waitFor { false }
        assertEquals(listOf("1", "2"), screen.songs.value.map { it.id })
        assertFalse(prefs.contains("selected_folder_uri"))

        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, Intent().setData(MediaLibraryProvider.treeUri()))
        // Folder songs carry document ids such as One.wav, which sets them apart from the
        // MediaStore ids 1 and 2.
        Host.waitFor { screen.songs.value.firstOrNull()?.id == "One.wav" }
        assertEquals(listOf("One.wav", "Two.wav"), screen.songs.value.map { it.id })
        assertEquals(MediaLibraryProvider.treeUri().toString(), prefs.getString("selected_folder_uri", null))
        assertEquals(MediaLibraryProvider.treeUri(), app.contentResolver.persistedUriPermissions.single().uri)
    }

    @Test
    fun tapPlaysTheSongInTheListAndPollsThePosition() {
        val screen = Host.start(folder)
        // Tapping the row for Two queues both songs and starts at index 1.
        screen.tap("Two")
        assertEquals("Two", screen.playing())
        assertEquals(2, screen.controller!!.mediaItemCount)
        // Two seconds of the fake clock give two polls, hence 0:02 of the 65 second song.
        Host.idle(2000)
        assertTrue(screen.shown().containsAll(listOf("Pause", "0:02 / 1:05")))
    }

    @Test
    fun miniPlayerControlsThePlayer() {
        val screen = Host.start(folder)
        screen.tap("One")
        screen.tap("Next")
        assertEquals("Two", screen.playing())
        screen.tap("Prev")
        assertEquals("One", screen.playing())
        screen.tap("Shuffle off")
        assertTrue(screen.controller!!.shuffleModeEnabled && "Shuffle on" in screen.shown())
        // Three taps cycle from off through one and all and back to off, which is 0.
        for (label in listOf("Repeat off", "Repeat one", "Repeat all")) screen.tap(label)
        assertEquals(0, screen.controller!!.repeatMode)
        screen.tap("Pause")
        assertFalse(screen.controller!!.isPlaying)
        assertTrue("Play" in screen.shown())

        // Seeking to 3000 ms in the 5 s song shows 0:03 / 0:05 while paused.
        screen.seekSlider(3000f)
        assertEquals(3000L, screen.controller!!.currentPosition)
        assertTrue("0:03 / 0:05" in screen.shown())

        screen.tap("Play")
        // Close pauses and hides the mini player, so its Expand button disappears.
        screen.tap("Close")
        assertFalse(screen.controller!!.isPlaying)
        assertFalse("Expand" in screen.shown())
    }

    @Test
    fun fullPlayerShowsTheSongAndRestartsItOnTap() {
        val screen = Host.start(folder)
        screen.tap("One")
        screen.tap("Expand")
        Host.idle(2000)
        var shown = screen.shown()
        assertTrue(shown.containsAll(listOf("Back", "One", "0:02 / 0:05", "Pause")))
        // The list is not drawn while the full player is open.
        assertFalse("Two" in shown)

        // Tapping the title in the full player restarts One at 0.
        screen.tap("One")
        assertEquals(0L, screen.controller!!.currentPosition)
        screen.tap("Next")
        assertTrue(screen.shown().containsAll(listOf("Two", "0:00 / 1:05")))
        screen.tap("Back")
        shown = screen.shown()
        assertTrue(shown.containsAll(listOf("One", "Two", "Expand")))
    }

    @Test
    fun sleepTimerIsSentToTheServiceAndCountsDown() {
        // The end is set 90_500 ms ahead, and a little time passes before drawing, so the label
        // shows 1:30.
        prefs.edit().putLong("sleep_timer_end", System.currentTimeMillis() + 90_500).commit()
        val screen = Host.start(folder)
        assertTrue("Sleep 1:30" in screen.shown())

        screen.tap("Sleep 1:30")
        screen.tap("15 min")
        val sent = shadowOf(app).nextStartedService
        assertEquals("ACTION_SET_SLEEP_TIMER", sent.action)
        assertEquals(15, sent.getIntExtra("minutes", 0))
        // Setting 15 minutes gives 900_000 ms, and two seconds later 898_000 ms reads 14:58.
        Host.idle(2000)
        assertTrue("Sleep 14:58" in screen.shown())

        screen.tap("Sleep 14:58")
        screen.tap("Off")
        // Off sends 0 minutes, and the label drops back to plain Sleep.
        assertEquals(0, shadowOf(app).nextStartedService.getIntExtra("minutes", -1))
        assertTrue("Sleep" in screen.shown())
    }
}
