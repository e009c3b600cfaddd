/*
 * Test scaffolding under Robolectric. It writes audio files into a temporary folder, registers
 * MediaLibraryProvider for both MediaStore and document queries, creates MusicService and launches
 * MainActivity. The extension functions render the activity's Compose scene, read its semantics
 * tree for shown texts, and fire click and progress actions the way touches would.
 */
package com.example.senseysmusicplayer

import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.senseysmusicplayer.service.MusicService
import device.MediaLibraryProvider
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Duration
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Android's part and no more: the media library over a folder, the service, the launched screen. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * The same preference file the app uses, so tests can seed it and inspect it.
     */
    val prefs get() = app.getSharedPreferences("SenseysMusicPrefs", 0)

    /** Two songs of 5 s and 1:05 and a file that is not audio. */
    fun songs(folder: File) {
        wav(folder, "One.wav", 5)
        wav(folder, "Two.wav", 65)
        File(folder, "cover.txt").writeText("not audio")
    }

    fun library(folder: File) {
        MediaLibraryProvider.folder = folder
        // One provider answers both the MediaStore authority and the documents authority, so both
        // scan paths read the same folder.
        Robolectric.setupContentProvider(MediaLibraryProvider::class.java, MediaStore.AUTHORITY)
        Robolectric.setupContentProvider(MediaLibraryProvider::class.java, MediaLibraryProvider.DOCUMENTS)
    }

    fun service(): MusicService = Robolectric.buildService(MusicService::class.java).create().get()

    fun start(folder: File, grant: Boolean = true): MainActivity {
        library(folder)
        if (grant) shadowOf(app).grantPermissions(MainActivity.AUDIO_PERMISSION)
        service()
        // setup runs the activity through create, start and resume. The wait covers the song load
        // on the IO dispatcher.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { screen -> waitFor { screen.songs.value.isNotEmpty() } }
    }

    /** A silent 8 kHz mono WAV file of [seconds]. */
    fun wav(folder: File, name: String, seconds: Int): File {
        val format = AudioFormat(8000f, 8, 1, true, false)
        // There is one byte per frame at 8 bits mono, so 5 seconds is 40000 bytes.
        val frames = 8000L * seconds
        return File(folder, name).also { AudioSystem.write(AudioInputStream(ByteArrayInputStream(ByteArray(frames.toInt())), format, frames), AudioFileFormat.Type.WAVE, it) }
    }

    /**
     * Advances the main looper's clock by ms and runs whatever falls due; 0 runs only what is
     * pending now.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper until [done], giving work on other threads time to finish. */
    fun waitFor(done: () -> Boolean) {
        // Runs at most 300 rounds with a 10 ms sleep each, about 3 s. A timeout returns quietly
        // and leaves the assertions to fail.
        repeat(300) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
    }
}

private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

private fun MainActivity.nodes(): List<SemanticsNode> {
    // Several idle and render passes let the effects and recompositions set off by each earlier
    // pass settle.
    repeat(3) { Host.idle(); scene!!.render() }
    return scene!!.semanticsOwners.flatMap { it.rootSemanticsNode.all() }
}

/** Every text the screen shows now. */
fun MainActivity.shown(): List<String> = nodes().flatMap { it.texts() }

/** Taps the last control that shows [text], as a user's finger would. */
fun MainActivity.tap(text: String) {
    // Only clickable nodes count. When several show the text, the one last in tree order wins.
    nodes().last { text in it.texts() && SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
    Host.idle()
}

/** Drags the first seek slider on the screen to [positionMs]. */
fun MainActivity.seekSlider(positionMs: Float) {
    // The value is in milliseconds because the slider's range is the song length in ms.
    nodes().first { SemanticsActions.SetProgress in it.config }.config[SemanticsActions.SetProgress].action!!.invoke(positionMs)
    Host.idle()
}
