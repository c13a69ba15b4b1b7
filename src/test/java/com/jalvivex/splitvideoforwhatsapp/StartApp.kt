/*
 * Runs one whole session on a real video named on the command line: splash with permissions
 * granted, home, a gallery pick or camera recording, the split and the result screen. For each
 * part it prints the row's name, the file's size and the duration ffprobe reads, asserting only
 * that each step happened.
 */
package com.jalvivex.splitvideoforwhatsapp

import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.view.View
import android.widget.ListView
import com.jalvivex.splitvideoforwhatsapp.model.Video1
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Starts the app under Robolectric and plays the user's and the device's part:
 * mvn -B -q test -Dtest=StartApp -Dvideo=<a video file> [-Dsource=camera]
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Suppress("DEPRECATION", "UNCHECKED_CAST")
    @Test
    fun start() {
        // Without -Dvideo the path is empty, and the check below fails with its message.
        val video = File(System.getProperty("video", ""))
        assertTrue("-Dvideo must name a readable video file, not '$video'", video.isFile && video.canRead())
        val seconds = Device.seconds(video)
        assertNotNull("ffprobe finds no duration in $video", seconds)

        val splash = Device.launch()
        Device.answerPermissions(splash, PERMISSION_GRANTED)

        val home = Device.follow(splash)!!
        // Any other -Dsource value, or none, picks the gallery.
        val choice = if (System.getProperty("source") == "camera") R.id.tv_camera else R.id.tv_gallery
        home.findViewById<View>(choice).performClick()
        // ffprobe's seconds become whole milliseconds for MediaPlayer: 12.3456 s gives 12345.
        Device.answer(home, video, (seconds!! * 1000).toInt())

        val result = Device.follow(home)
        assertNotNull("The split failed: no result screen opened", result)
        val rows = result!!.findViewById<ListView>(R.id.lv_parts).adapter
        // The paths come from the intent's Video1 list, matched to rows by index, since the
        // adapter holds only names.
        val parts = result.intent.getSerializableExtra("videoList") as ArrayList<Video1>
        for (i in 0 until rows.count) {
            val part = File(parts[i].path)
            println("${rows.getItem(i)}  ${part.length()} bytes  ${Device.seconds(part)} s")
        }
    }
}
