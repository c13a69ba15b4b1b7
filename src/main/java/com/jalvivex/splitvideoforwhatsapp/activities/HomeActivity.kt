/*
 * Lets the user record or pick a video, cuts it into 30-second MP4 parts with FFmpeg in the app
 * cache, and hands the list of parts on to ResultActivity. onCreate sets up notifications, a
 * banner with a Facebook fallback and two interstitials, clears old parts, and wires the two
 * buttons that open the camera or the picker. onActivityResult shows a full-screen progress dialog
 * and waits two seconds. It then resolves the URI to a file path on a worker thread and calls
 * splitVideo. splitVideo fills videoList with one entry per part; after the last part is written
 * it shows an AdMob or Facebook interstitial if one is loaded, and closing it, or finding none,
 * opens ResultActivity and finishes the task.
 */
package com.jalvivex.splitvideoforwhatsapp.activities

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.Config.RETURN_CODE_CANCEL
import com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS
import com.arthenica.mobileffmpeg.FFmpeg
import com.facebook.ads.Ad
import com.facebook.ads.InterstitialAdListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.onesignal.OneSignal
import com.sasank.roundedhorizontalprogress.RoundedHorizontalProgressBar
import com.jalvivex.splitvideoforwhatsapp.R
import com.jalvivex.splitvideoforwhatsapp.model.Video1
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@Suppress("DEPRECATION")
class HomeActivity : AppCompatActivity() {

    lateinit var bannerAdView: AdView
    /**
     * Path of the WhatsappSplit folder, under the external cache or under the internal cache when
     * there is no external one. It is set in onCreate, before any split can start.
     */
    private lateinit var rootDir: String

    private lateinit var mInterstitialAd: InterstitialAd

    /**
     * Request codes for the camera and the picker. onActivityResult handles both results the same
     * way.
     */
    private val GALLERY = 1
    private val CAMERA = 2
    private lateinit var root: File
    /**
     * startMinute, startSecond and startTime together track the start offset of the next part, and
     * splitVideo resets them for each video.
     */
    private var startMinute = 1
    var doubleBackToExitPressedOnce = false
    private var dialog: Dialog? = null
    lateinit var bannerAdListener: AdListener
    var count = 0;
    /**
     * Number of parts in the current video, so the loop can tell when the final part is done.
     */
    var lastPart = 0
    private var startTime = 0
    private var startSecond = 0
    private lateinit var interstitialAdFaceBook: com.facebook.ads.InterstitialAd
    /**
     * Holds one Video1 per part, with its file name and absolute path, and is passed as the
     * videoList extra to ResultActivity. It is cleared for each new video, because splitVideo only
     * appends.
     */
    val videoList = ArrayList<Video1>()

    private var progressBar: RoundedHorizontalProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE)
        OneSignal.startInit(this)
            .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification).unsubscribeWhenNotificationsAreDisabled(true)
            .init()
        val adRequest = AdRequest.Builder().build()
        bannerAdView = AdView(this)
        bannerAdView.adUnitId = getString(R.string.banner_id)
        bannerAdView.setAdSize(AdSize.SMART_BANNER)
        bannerAdView.loadAd(adRequest)
        findViewById<LinearLayout>(R.id.adViewHomeContainer).addView(bannerAdView)

        // If the AdMob banner fails, the container is emptied and a Facebook banner 50 dp high
        // takes its place.
        bannerAdListener = object : AdListener() {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                super.onAdFailedToLoad(loadAdError)
                findViewById<LinearLayout>(R.id.adViewHomeContainer).removeAllViews()
                val adView = com.facebook.ads.AdView(this@HomeActivity, getString(R.string.facebookBannerAdtest), com.facebook.ads.AdSize.BANNER_HEIGHT_50)
                adView.loadAd();
                findViewById<LinearLayout>(R.id.adViewHomeContainer).addView(adView);
            }
        }

        bannerAdView.adListener = bannerAdListener


        // This ad is only loaded after the AdMob interstitial fails to load, and splitVideo checks
        // isAdLoaded before showing it.
        interstitialAdFaceBook =
            com.facebook.ads.InterstitialAd(this, getString(R.string.facebookInterAdTestId));

        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.interstitial_ad_id)
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                super.onAdClosed()

                // Closing the ad is what moves on to the results. finishAffinity closes this
                // activity and any activity below it in the task.
                var intent = Intent(this@HomeActivity, ResultActivity::class.java)
                intent.putExtra("videoList", videoList);
                startActivity(intent)
                finishAffinity()

                // Reloads the ad so a later show call finds one ready.
                mInterstitialAd.loadAd(AdRequest.Builder().build())
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                super.onAdFailedToLoad(loadAdError)
                val interstitialListener = object : InterstitialAdListener {
                    override fun onInterstitialDismissed(ad: Ad) {
                        var intent = Intent(this@HomeActivity, ResultActivity::class.java)
                        intent.putExtra("videoList", videoList);
                        startActivity(intent)
                        finishAffinity()

                        interstitialAdFaceBook.loadAd(interstitialAdFaceBook.buildLoadAdConfig().build());
                    }

                    // An error only shows a toast. If this ad never loads, splitVideo goes
                    // straight to ResultActivity instead.
                    override fun onError(ad: Ad?, adError: com.facebook.ads.AdError?) {
                        Toast.makeText(
                            this@HomeActivity,
                            "facebook error " + adError?.errorCode + " " + adError?.errorMessage.toString(),
                            Toast.LENGTH_LONG
                        ).show()
                    }

                    override fun onAdLoaded(ad: Ad) {
                    }

                    override fun onAdClicked(ad: Ad) {
                    }

                    override fun onLoggingImpression(ad: Ad) {
                    }

                    override fun onInterstitialDisplayed(ad: Ad) {
                    }
                }

                interstitialAdFaceBook.loadAd(
                    interstitialAdFaceBook.buildLoadAdConfig()
                        .withAdListener(interstitialListener)
                        .build()
                );
            }
        }

        val cacheFolder = externalCacheDir ?: cacheDir
        rootDir = cacheFolder.absolutePath + "/WhatsappSplit"

        root = File(rootDir)
        // Parts left by an earlier run are removed at each launch, so names such as Video Part
        // 1.mp4 can be reused.
        deleteRecursive(root)

        findViewById<TextView>(R.id.tv_camera).setOnClickListener {
            var intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            startActivityForResult(intent, CAMERA)
        }

        findViewById<TextView>(R.id.tv_gallery).setOnClickListener {
            var intent = Intent(
                Intent.ACTION_PICK,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            )
            intent.type = "video/*"
            startActivityForResult(intent, GALLERY)
        }

    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled camera or picker returns nothing to split. requestCode is not checked, since
        // both paths return a video URI.
        if (resultCode == Activity.RESULT_CANCELED) {
            return
        }
        if (data != null) {
            // The result must carry a URI; without one the non-null assertion throws.
            val contentURI = data.data!!

            // Entries from a previous split are dropped before the new parts are appended.
            videoList.clear()

            dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog!!.setContentView(R.layout.process_dialog)
            var adViewProcessDialog = dialog!!.findViewById<LinearLayout>(R.id.adViewProcessDialog)
            var bannerAdView = AdView(this@HomeActivity)
            bannerAdView.adUnitId = getString(R.string.banner_id)
            bannerAdView.setAdSize(AdSize.SMART_BANNER)
            bannerAdView.loadAd(AdRequest.Builder().build())
            adViewProcessDialog.addView(bannerAdView)
            bannerAdView.adListener = object : AdListener() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    super.onAdFailedToLoad(loadAdError)
                    adViewProcessDialog.removeAllViews()
                    val adView = com.facebook.ads.AdView(this@HomeActivity, getString(R.string.facebookBannerAdtest), com.facebook.ads.AdSize.BANNER_HEIGHT_50)
                    adView.loadAd();
                    adViewProcessDialog.addView(adView);
                }
            }
            progressBar = dialog!!.findViewById(R.id.progress)
            // The bar animates over 2200 ms, just past the 2000 ms countdown. It is driven by time
            // and does not follow FFmpeg's progress.
            progressBar!!.animateProgress(2200, 0, 100);
            // With a 2000 ms span and a 1000 ms interval, onTick first runs as the timer starts,
            // so the dialog appears at once.
            var timer = object : CountDownTimer(
                2000,
                1000
            ) {
                override fun onTick(millisUntilFinished: Long) {
                    Log.i("millis", millisUntilFinished.div(1000).toString())
                    if (count == 0) {
                        // Showing is skipped while the activity is finishing, because a dialog
                        // cannot be shown over an activity that is going away.
                        if (!isFinishing) {
                            dialog!!.show()
                        }
                    }
                }

                override fun onFinish() {
                    // Splitting starts only after the two-second countdown, once the dialog is up. It runs
                    // on its own thread, with the path lookup and any copy of the video, so the blocking
                    // file and FFmpeg work does not freeze the screen.
                    thread {
                        val selectedVideoPath = getRealPathFromUri(contentURI)
                        Log.i("path", selectedVideoPath)
                        splitVideo(selectedVideoPath)
                    }

                }
            }
            timer.start()

        }
    }

    private lateinit var command: Array<String>
    /**
     * Runs on the worker thread started in onActivityResult, because each FFmpeg.execute call
     * blocks until its part is written.
     */
    fun splitVideo(path: String) {
        // MediaPlayer is used only to read the duration in milliseconds and is released right
        // away.
        var mediaPlayer = MediaPlayer.create(this, Uri.fromFile(File(path)));

        val duration = mediaPlayer.duration
        mediaPlayer.release()

        Log.i("Duration", duration.toString())

        val seconds = (duration / 1000) % 60
        val minutes = duration.div(1000) / 60 % 60
        // Only the minutes and seconds fields of the duration are summed. For example, 95000 ms
        // gives seconds 35, minutes 1 and totalSeconds 95. The parts are counted from the same span
        // in milliseconds, rounded up: 95000 ms yields 4 parts, and exactly 60000 ms yields 2.
        val totalSeconds = (seconds + TimeUnit.MINUTES.toSeconds(minutes.toLong())).toInt()
        // These three values are only logged; the part count below is worked out from duration
        // directly.
        Log.i("Min", minutes.toString())
        Log.i("Sec", seconds.toString())
        Log.i("Tym", totalSeconds.toString())


        Log.i("ROOT_PATH", rootDir)

        // The folder may have been deleted in onCreate, so it is created again before any part is
        // written.
        if (!root.exists()) {
            root.mkdirs()
        }
        // Start offsets of a new video begin at 0 again.
        startTime = 0
        startMinute = 1
        startSecond = 0
        // The duration is first reduced modulo one hour, then divided by 30000 and rounded up. A
        // duration of 0 gives −1 / 30000 = 0 by truncating division, so the count is still 1.
        val parts = (duration % TimeUnit.HOURS.toMillis(1).toInt() - 1) / 30000 + 1
        lastPart = parts
        // Cut the video into 30-second parts with FFmpeg
        for (count in 1..parts) {
            val file = File(root, "Video Part $count.mp4")
            Log.i("VALL152", file.name)
            // The entry is added before FFmpeg runs, so a part whose command fails still appears
            // in the list.
            videoList.add(Video1(file.name, file.absolutePath))
            // Start offsets step by 30 s. Below 60 s they are written as 00:00:startTime. From 60 s
            // on they are written as 00:startMinute:startSecond, with startMinute starting at 1 and
            // startSecond wrapping from 60 back to 0. The starts run 0, 30, 1:0, 1:30, 2:0 and so on.
            if (startTime >= 60) {
                // With -ss before -i the input is seeked first, and -to then counts from that
                // point, so each part lasts up to 30 s. -c copy copies the streams without
                // re-encoding them.
                command = arrayOf(
                    "-ss",
                    "00:$startMinute:$startSecond" + ".000",
                    "-i",
                    path,
                    "-to",
                    "00:00:30.000",
                    "-c",
                    "copy",
                    file.absolutePath
                )
                startSecond += 30
            } else {
                command = arrayOf(
                    "-ss",
                    "00:00:$startTime" + ".000",
                    "-i",
                    path,
                    "-to",
                    "00:00:30.000",
                    "-c",
                    "copy",
                    file.absolutePath
                )
            }
            // After the 1:30 part, startSecond reaches 60, so the next start becomes 2:0.
            if (startSecond >= 60) {
                startMinute++
                startSecond = 0
            }
            startTime += 30

            // This call blocks this thread until FFmpeg exits. Each part is written before the next
            // start offset is used. What touches the screen runs on the main thread.
            val rc = FFmpeg.execute(command)
            if (rc == RETURN_CODE_SUCCESS) {
                Log.i(Config.TAG, "Command execution completed successfully.")
                // lastPart is the number of the last part, so the result screen (or the
                // interstitial) is handed on once, after the last part is written.
                if(count ==lastPart) runOnUiThread {
                    // The AdMob interstitial is tried first and the Facebook one second. If
                    // neither is loaded, ResultActivity opens directly.
                    if(mInterstitialAd.isLoaded){
                        mInterstitialAd.show()
                    }else{
                        if(interstitialAdFaceBook.isAdLoaded()){
                            interstitialAdFaceBook.show()
                        }else{
                            var intent = Intent(this@HomeActivity, ResultActivity::class.java)
                            intent.putExtra("videoList", videoList);
                            startActivity(intent)
                            finishAffinity()

                            // Reloads the AdMob interstitial for a later split.
                            mInterstitialAd.loadAd(AdRequest.Builder().build())


                            Log.i("TAG", "The interstitial wasn't loaded yet.")
                        }
                    }
                }
            } else if (rc == RETURN_CODE_CANCEL) {
                // The toast is posted to the main thread, since this code runs on the worker
                // thread.
                runOnUiThread { Toast.makeText(this@HomeActivity,"Command execution cancelled by user", Toast.LENGTH_SHORT)
                    .show() }
                Log.i(Config.TAG, "Command execution cancelled by user.")
            } else {
                // A failed part only dismisses the dialog; the loop still goes on with the
                // remaining parts.
                if(dialog!= null) runOnUiThread {
                    if (dialog!!.isShowing) {
                        dialog!!.dismiss()
                    }
                }
                Log.i(
                    Config.TAG, String.format(
                        "Command execution failed with rc=%d and the output below.",
                        rc
                    )
                )
            }
        }
    }

    fun getRealPathFromUri(contentUri: Uri?): String {
        // The URI must resolve through the content resolver to a row. The first row's DATA column
        // gives the file path for FFmpeg and MediaPlayer, which take a file path. Where there is
        // none, as from some camera and picker apps, the video is copied into the cache instead.
        val cursor = contentResolver.query(contentUri!!, null, null, null, null)
        // Only the first row is read.
        cursor!!.moveToFirst()
        // MediaStore.Images.ImageColumns.DATA names the same _data column that video rows carry.
        val idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
        val filePath = if (idx >= 0) cursor.getString(idx) else null
        cursor.close()
        // picked.mp4 is overwritten on every pick that needs a copy, and the copy is done before
        // the path is returned.
        if (filePath == null) return File(cacheDir, "picked.mp4").also { file ->
            contentResolver.openInputStream(contentUri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        }.absolutePath
        Log.i("GET_NAMEE", filePath)
        return filePath
    }


    /**
     * Children are deleted first because File.delete only removes an empty directory. A plain file
     * is deleted directly.
     */
    private fun deleteRecursive(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory)
            for (child in fileOrDirectory.listFiles()) {
                deleteRecursive(child)
            }

        fileOrDirectory.delete()
    }

    /**
     * A first press only arms the exit and shows a toast. A second press within two seconds closes
     * the whole task.
     */
    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            finishAffinity()
            return
        }
        this.doubleBackToExitPressedOnce = true
        Toast.makeText(this@HomeActivity, "Please click BACK again to exit", Toast.LENGTH_SHORT)
            .show()
        // The flag is cleared after 2000 ms, so a later single press asks again.
        Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The dialog is dismissed so its window is not left attached to a destroyed activity.
        if(dialog!= null){
            if (dialog!!.isShowing) {
                dialog!!.dismiss()
            }
        }
    }
}
