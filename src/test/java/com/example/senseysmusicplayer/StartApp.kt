package com.example.senseysmusicplayer

import java.io.File
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start: the app on a folder of audio files, -Dmusic.dir=DIR. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val folder = File(System.getProperty("music.dir") ?: error("give the folder of audio files as -Dmusic.dir=DIR"))
        val screen = Host.start(folder.absoluteFile)
        val shown = screen.shown()
        println("Senseys Music lists:")
        screen.songs.value.filter { it.title in shown }.forEach { println("  ${it.title} - ${it.artist}") }
        val png = File("target/main-screen.png")
        png.writeBytes(screen.scene!!.render().encodeToData(EncodedImageFormat.PNG)!!.bytes)
        println("Screen saved as ${png.absolutePath}")
    }
}
