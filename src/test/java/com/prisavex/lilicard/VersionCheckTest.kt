/*
 * Checks the update dialog that follows the splash handover, with a local VersionEndpoint
 * answering the app's version URL. launchPastSplash builds the activity, fires the splash bridge
 * and waits for the check thread, so any dialog is on screen when the test looks. A forced update
 * must hide Later, refuse cancel and open the update URL in a VIEW intent. No newer version, or a
 * 404 on the version URL, must show nothing.
 */
package com.prisavex.lilicard

import android.content.Intent
import android.view.View
import com.prisavex.lilicard.ui.MainActivity
import com.prisavex.lilicard.ui.SplashBridge
import example.cardapp.VersionEndpoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class VersionCheckTest {
    private val storeUrl = "https://cafebazaar.ir/app/com.prisavex.lilicard"

    /** Launches the app and lets the splash page hand over, which starts the update check. */
    private fun launchPastSplash(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        (shadowOf(activity.webView).getJavascriptInterface("LilicardSplash") as SplashBridge).onComplete()
        idleMain()
        finishVersionChecks()
        return activity
    }

    @Test
    fun forcedUpdateHidesLaterCannotBeCanceledAndDownloadOpensTheUrl() {
        // Minimum equals latest, so a build older than 1.1.0 is also below the minimum and the
        // reply sets force_update. The app's version compares at least 1.0.1, since 1.0.1 gives no
        // dialog here, and below 1.0.2, since LaunchTest shows one for 1.0.2.
        VersionEndpoint(latest = "1.1.0", minimum = "1.1.0", updateUrl = storeUrl).use { launchPastSplash() }

        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btnUpdateLater)!!.visibility)
        assertFalse(shadowOf(dialog).isCancelable)
        // Download must start the update URL as a plain VIEW intent, which the application records
        // as its next started activity.
        dialog.findViewById<View>(R.id.btnUpdateDownload)!!.performClick()
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(storeUrl, opened.dataString)
    }

    @Test
    fun noUpdateOrANon200ReplyShowsNoDialog() {
        VersionEndpoint(latest = "1.0.1", minimum = "1.0.0", updateUrl = storeUrl).use { launchPastSplash() }
        // Checked between the two launches, so the second assert is meaningful only because the
        // first showed nothing.
        assertNull(ShadowDialog.getLatestDialog())

        // path moves the endpoint's only handler to /moved.php. The app's request to
        // app_version.php then gets the HTTP server's 404, and no dialog may follow.
        VersionEndpoint(latest = "1.1.0", minimum = "1.0.0", updateUrl = storeUrl, path = "/moved.php").use { launchPastSplash() }
        assertNull(ShadowDialog.getLatestDialog())
    }
}
