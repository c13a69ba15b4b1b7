/*
 * Plays the system's part around the app under Robolectric: it starts activities from their
 * intents, answers permission requests and video picks, serves a one-row media store and gives
 * MediaPlayer a duration. Tests chain it as launch, answerPermissions on the splash, follow to
 * home, a click, answer, and follow again to the result screen. Each answering helper reads what
 * the activity asked for and then clears the shadow's started intents, so the next follow finds
 * only what the answer caused. seconds needs ffprobe on the PATH.
 */
package com.jalvivex.splitvideoforwhatsapp

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.time.Duration

/** The device's part around the app, for the tests and the start example: launcher, gallery, decoder. */
object Device {
    /**
     * A getter, so each use gives the application of the test that is running.
     */
    val app get() = RuntimeEnvironment.getApplication()

    /** Builds and shows the activity that an intent names, as the system would. */
    fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
            .setup().get()

    /**
     * The launcher intent names the manifest's main activity, which start then builds by class
     * name.
     */
    fun launch() = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /** The activity that [from] started last, if any. */
    fun follow(from: Activity) = shadowOf(from).nextStartedActivity?.let { start(it) }

    /** As the permission dialog: answers [activity]'s last request with [result] for each permission. */
    fun answerPermissions(activity: Activity, result: Int) {
        // Read before the clear, so the answer goes to the request the activity actually made.
        val request = shadowOf(activity).lastRequestedPermission
        // Cleared first, so after the callback the only started intent is the one the answer
        // caused, such as HomeActivity on a grant.
        shadowOf(activity).clearNextStartedActivities()
        // The shadow application holds the grant too, so later permission checks agree with this
        // answer; a denial grants nothing.
        if (result == PERMISSION_GRANTED) shadowOf(app).grantPermissions(*request.requestedPermissions)
        // Every permission gets the same result: a request for READ and WRITE answered with
        // PERMISSION_DENIED gets {-1, -1}.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
    }

    /**
     * Answers the pick or recording that [home] asked for with a media store row for [video] (with its
     * file path in DATA, or [withPath] false for none), gives MediaPlayer its duration, runs the main
     * looper through the countdown and waits for the split. Returns the threads that the split ran on.
     */
    fun answer(home: Activity, video: File, durationMs: Int, withPath: Boolean = true): List<Thread> {
        // Popped so that its intent, and with it the request code, goes back with the result.
        val request = shadowOf(home).nextStartedActivityForResult
        // Clears the pick or capture intent from the started list, so follow afterwards does not
        // start it.
        shadowOf(home).clearNextStartedActivities()
        // The app's query on the content URI lands here and gets MediaStoreRow's single row,
        // whatever id the URI carries.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, MediaStoreRow(video, withPath))
        // Every source MediaPlayer opens reports durationMs, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(durationMs, 0) }
        val uri = Uri.parse("content://media/external/video/media/1")
        // With no path in the row, the resolver hands out the clip's bytes for this URI instead.
        if (!withPath) shadowOf(app.contentResolver).registerInputStream(uri, video.inputStream())
        // The threads alive now; the difference taken afterwards names the ones the split started.
        val before = Thread.getAllStackTraces().keys
        // Delivers RESULT_OK with the URI to onActivityResult, as the picker or camera would.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Three seconds of main-looper time, enough for the countdown to finish.
        idle(3000)
        // The new non-daemon threads are taken as the split's and joined; the main looper then
        // runs what they posted, before follow looks for a started screen.
        return (Thread.getAllStackTraces().keys - before).filter { !it.isDaemon }.onEach { it.join() }
            .also { shadowOf(Looper.getMainLooper()).idle() }
    }

    /**
     * Moves the paused main looper's clock forward by ms and runs each task due by then; tasks due
     * later stay queued.
     */
    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The duration in seconds that ffprobe reads, or null where it reads none. */
    fun seconds(video: File) =
        ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", video.path)
            .start().inputStream.bufferedReader().readText().trim().toDoubleOrNull()

    /** The media store's row for one video: its DATA column holds the file's path, unless [withPath] is false. */
    private class MediaStoreRow(val video: File, val withPath: Boolean) : ContentProvider() {
        // Ignores the URI, projection and selection: one column, DATA holding the path, or with
        // withPath false DISPLAY_NAME holding the file name, so no DATA column is found.
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(if (withPath) MediaStore.MediaColumns.DATA else MediaStore.MediaColumns.DISPLAY_NAME))
                .apply { addRow(arrayOf(if (withPath) video.path else video.name)) }
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        // The row is read-only: inserts, deletes and updates change nothing and report null or 0.
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
