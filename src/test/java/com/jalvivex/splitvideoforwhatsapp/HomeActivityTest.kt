/*
 * Checks HomeActivity under Robolectric on real files: ffmpeg makes clips in a temporary folder,
 * Device answers the pick or recording, and ffprobe measures the parts the app writes to the
 * external cache's WhatsappSplit folder. Each test builds a fresh HomeActivity; tests that split
 * then follow it to ResultActivity and read the part names from its list. ffmpeg and ffprobe must
 * be on the PATH.
 */
package com.jalvivex.splitvideoforwhatsapp

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import com.jalvivex.splitvideoforwhatsapp.activities.HomeActivity
import com.jalvivex.splitvideoforwhatsapp.activities.ResultActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    /**
     * A new folder for each test, deleted afterwards; newFile throws if the name exists, so clip,
     * which always writes clip.mp4, can run only once per test.
     */
    @get:Rule val folder = TemporaryFolder()

    /**
     * setup runs create, start and resume, so onCreate's work is done before a test looks.
     */
    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /** A clip of [seconds] with a tiny frame and a keyframe each second, made by ffmpeg. */
    private fun clip(seconds: Int) = folder.newFile("clip.mp4").also {
        // A 32x32 test pattern at 5 frames a second; with -g 5 a keyframe comes at least every 5
        // frames, that is once a second.
        val ffmpeg = ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i",
            "testsrc=size=32x32:rate=5:duration=$seconds", "-g", "5", "-pix_fmt", "yuv420p", it.path)
        // A failing ffmpeg fails the test here, not later as a part that is missing.
        assertEquals(0, ffmpeg.inheritIO().start().waitFor())
    }

    @Test
    fun startDeletesOldPartsAndShowsFacebookBannerInPlaceOfFailedGoogleOne() {
        // A part left from an earlier run, in the folder where the app writes its parts.
        val old = File(Device.app.externalCacheDir, "WhatsappSplit/Video Part 1.mp4")
        old.parentFile!!.mkdirs()
        old.writeText("earlier run")

        val banner = home().findViewById<LinearLayout>(R.id.adViewHomeContainer)
        assertFalse(old.exists())
        // The stub's Google banner reports failure on a posted task that runs during setup; the
        // test expects only a Facebook AdView in the container afterwards.
        assertEquals(1, banner.childCount)
        assertTrue(banner.getChildAt(0) is com.facebook.ads.AdView)
    }

    @Test
    fun galleryAndCameraAskForAVideoAndACancelChangesNothing() {
        val home = home()
        home.findViewById<View>(R.id.tv_gallery).performClick()
        // Popped, so the next read gives the camera request and not this one.
        val pick = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        assertEquals("video/*", pick.type)

        home.findViewById<View>(R.id.tv_camera).performClick()
        val record = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.action)

        // The capture intent also stays on the started list; clearing it keeps the null check
        // below about new starts only.
        shadowOf(home).clearNextStartedActivities()
        // A cancel carries no data: the app must show no dialog and start nothing.
        shadowOf(home).receiveResult(record, Activity.RESULT_CANCELED, null)
        // Three seconds, as long as Device.answer idles, so a dialog or start posted by the cancel
        // would show.
        Device.idle(3000)
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(shadowOf(home).nextStartedActivity)
    }

    /** The names of the rows on [result], after checking that each part has about the given length. */
    private fun parts(result: Activity, vararg seconds: Double): List<Any> {
        val rows = result.findViewById<ListView>(R.id.lv_parts).adapter
        // The adapter's items are the names that ResultActivity listed.
        val names = (0 until rows.count).map { rows.getItem(it) }
        // Each name is found in the app's WhatsappSplit folder; !! fails the test where ffprobe
        // reads no duration.
        val durations = names.map { Device.seconds(File(result.externalCacheDir, "WhatsappSplit/$it"))!! }
        // zip stops at the shorter list, so callers check the count; each part passes within 1 s,
        // e.g. 30.4 against 30.0.
        seconds.zip(durations).forEach { (expected, actual) -> assertEquals(expected, actual, 1.0) }
        return names
    }

    @Test
    fun sixtyFiveSecondsSplitIntoThreePartsOnOneResultScreen() {
        val home = home()
        home.findViewById<View>(R.id.tv_gallery).performClick()
        // A 65 s clip in 30 s parts: 30, 30 and 5.
        val splitThreads = Device.answer(home, clip(65), 65000)
        // Exactly one new non-daemon thread, which answer has already joined.
        assertEquals("FFmpeg runs off the main thread", 1, splitThreads.size)

        val result = Device.follow(home)!!
        assertTrue(result is ResultActivity)
        // Only one screen started: a second start would appear here.
        assertNull(shadowOf(home).nextStartedActivity)
        assertTrue(home.isFinishing)
        val names = parts(result, 30.0, 30.0, 5.0)
        assertEquals(listOf("Video Part 1.mp4", "Video Part 2.mp4", "Video Part 3.mp4"), names)
    }

    @Test
    fun recordingWithoutAFilePathIsReadThroughTheContentResolver() {
        val home = home()
        home.findViewById<View>(R.id.tv_camera).performClick()
        // The row carries only DISPLAY_NAME, so the app has no path and gets the bytes through the
        // resolver.
        Device.answer(home, clip(35), 35000, withPath = false)
        // 35 s gives a 30 s part and a 5 s part.
        assertEquals(2, parts(Device.follow(home)!!, 30.0, 5.0).size)
    }

    @Test
    fun clipThatFfmpegCannotReadClosesTheDialogAndStartsNothingAndTheNextClipSplitsFromTheStart() {
        val home = home()
        home.findViewById<View>(R.id.tv_gallery).performClick()
        // Text under a .mp4 name, which ffmpeg fails to read and exits nonzero on.
        val bad = folder.newFile("bad.mp4").apply { writeText("not a video") }
        Device.answer(home, bad, 65000)

        // The progress dialog was shown and then closed.
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed())
        assertNull(shadowOf(home).nextStartedActivity)

        // Same HomeActivity after the failure: the next clip must still give all three parts, so
        // nothing from the bad run carries over.
        home.findViewById<View>(R.id.tv_gallery).performClick()
        Device.answer(home, clip(65), 65000)
        assertEquals(3, parts(Device.follow(home)!!, 30.0, 30.0, 5.0).size)
    }

    @Suppress("DEPRECATION")
    @Test
    fun backAsksAgainAndASecondBackWithinTwoSecondsExits() {
        val home = home()
        // The first press only warns.
        home.onBackPressed()
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(home.isFinishing)

        // Two seconds pass, so the next press counts as a first one again and only warns.
        Device.idle(2000)
        home.onBackPressed()
        assertFalse(home.isFinishing)
        // The second press within two seconds finishes home.
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }
}
