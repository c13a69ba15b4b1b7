/*
 * Checks SplashActivity's two paths from launch: with WRITE_EXTERNAL_STORAGE already granted it
 * opens HomeActivity after three seconds and finishes, and without it it asks for READ and WRITE
 * and moves on only when the answer grants them.
 */
package com.jalvivex.splitvideoforwhatsapp

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import com.jalvivex.splitvideoforwhatsapp.activities.HomeActivity
import com.jalvivex.splitvideoforwhatsapp.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun withPermissionHeldOpensHomeAfterThreeSecondsAndFinishes() {
        // Granted before launch, so the splash sees it from onCreate.
        shadowOf(Device.app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        val splash = Device.launch()
        assertTrue(splash is SplashActivity)

        // At 2900 ms nothing has started; 200 more make 3100, past the three-second delay.
        Device.idle(2900)
        assertNull(shadowOf(splash).peekNextStartedActivity())
        Device.idle(200)
        assertEquals(HomeActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun withoutPermissionAsksForReadAndWriteAndOpensHomeOnlyOnGrant() {
        val splash = Device.launch()
        val requested = shadowOf(splash).lastRequestedPermission.requestedPermissions.toList()
        assertEquals(listOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), requested)

        // A denial starts nothing, even after 5 s, longer than the granted path's delay.
        Device.answerPermissions(splash, PERMISSION_DENIED)
        Device.idle(5000)
        assertNull(shadowOf(splash).peekNextStartedActivity())
        assertFalse(splash.isFinishing)

        // Answers the same recorded request again; the grant starts HomeActivity at once, without
        // idling the looper.
        Device.answerPermissions(splash, PERMISSION_GRANTED)
        assertEquals(HomeActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
