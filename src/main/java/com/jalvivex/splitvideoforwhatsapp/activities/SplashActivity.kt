/*
 * Shows the splash layout, then opens HomeActivity and closes itself. On API 23 and up, onCreate
 * checks the write-storage permission. If it is missing, the activity requests read and write
 * storage and posts nothing, and onRequestPermissionsResult later calls callActivity directly with
 * no delay. Below API 23, or when permission is already held, a Handler posts mRunnable to run
 * after SPLASH_DELAY ms. mDelayHandler is set only on those posting paths, which is why onDestroy
 * checks isInitialized.
 */
package com.jalvivex.splitvideoforwhatsapp.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.jalvivex.splitvideoforwhatsapp.R

class SplashActivity : AppCompatActivity() {
    private val SPLASH_DELAY: Long = 3000 //3 seconds
    private lateinit var mDelayHandler: Handler

    private val PermissionsRequestCode = 123

    /**
     * Set only on API 23 and up; below that it stays false even though the delay is still posted.
     */
    var permission:Boolean = false

    internal val mRunnable: Runnable = Runnable {
            callActivity();
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            permission= checkPermissions()
            if (permission){
                // Handler() takes the looper of the thread running onCreate, the main thread, so
                // callActivity runs on the UI thread.
                mDelayHandler=  Handler()
                mDelayHandler.postDelayed(mRunnable, SPLASH_DELAY)
            }
        }else{
            mDelayHandler=  Handler()
            mDelayHandler.postDelayed(mRunnable, SPLASH_DELAY)
        }
    }
    /**
     * An empty grantResults, as when the request is interrupted, counts as not granted. On denial
     * nothing is posted and the splash stays on screen.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode==PermissionsRequestCode){
            val isPermissionsGranted = grantResults.isNotEmpty() && grantResults
                .all {
                    it == PackageManager.PERMISSION_GRANTED
                }
            if (isPermissionsGranted) {
                // Permissions granted.
                Log.i("grant", "Permissions granted.")
                callActivity()
            } else {
                // Permissions denied.
                Log.i("not", "Permissions denied.")

            }

        }
    }
    /**
     * finish drops the splash from the back stack, so Back from HomeActivity does not return to
     * it.
     */
    private fun callActivity() {
        startActivity(Intent(applicationContext, HomeActivity::class.java))
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A splash closed during the delay, as by Back, does not open the home screen later.
        if (::mDelayHandler.isInitialized) mDelayHandler.removeCallbacks(mRunnable)
    }

    /**
     * Only write permission is checked. A false result means a request has just been started, so
     * onCreate must not post the delay.
     */
    private fun checkPermissions() : Boolean{
        val writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            requestPermissions()
            return false
        } else {
            Log.i("ALREADY", "Permissions already granted.")
            return true
        }
    }

    private fun requestPermissions() {
        val permissions = listOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // Always true when reached from onCreate, since checkPermissions is called only on API 23
        // and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(
                permissions.toTypedArray(),
                PermissionsRequestCode
            )
        }
    }
}
