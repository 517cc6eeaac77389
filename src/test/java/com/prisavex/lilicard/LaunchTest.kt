/*
 * Checks the launch sequence. MainActivity first shows splash.html, and the page's LilicardSplash
 * bridge call moves the WebView to the home page only once. The handover also starts the update
 * check against a local VersionEndpoint that publishes 1.0.2 with minimum 1.0.0, which must yield
 * one dialog offering both Later and Download. An activity rebuilt from saved state, as after a
 * rotation, must still hand over from its splash.
 */
package com.prisavex.lilicard

import android.os.Bundle
import android.view.View
import com.prisavex.lilicard.ui.MainActivity
import com.prisavex.lilicard.ui.SplashBridge
import example.cardapp.VersionEndpoint
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun splashHandsOverToHomeOnceAndStartsTheUpdateCheck() {
        VersionEndpoint(latest = "1.0.2", minimum = "1.0.0", updateUrl = "https://cafebazaar.ir/app/com.prisavex.lilicard").use {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val web = shadowOf(activity.webView)
            assertEquals(SPLASH_URL, web.lastLoadedUrl)

            // What splash.html does after its pause, twice: only the first call moves on.
            val splash = web.getJavascriptInterface("LilicardSplash") as SplashBridge
            splash.onComplete()
            // The handover shows only after the main looper runs, hence idleMain after each
            // onComplete.
            idleMain()
            assertEquals(HOME_URL, web.lastLoadedUrl)
            // Loading another page first makes the second onComplete observable: had it handed
            // over again, lastLoadedUrl would read HOME_URL.
            activity.webView.loadUrl("https://app.webcards.example/cards.php")
            splash.onComplete()
            idleMain()
            assertEquals("https://app.webcards.example/cards.php", web.lastLoadedUrl)

            // Waits for the background check thread and then runs the dialog it posted. One dialog
            // in all, despite two onComplete calls.
            finishVersionChecks()
            assertEquals(1, ShadowDialog.getShownDialogs().size)
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.btnUpdateLater)!!.visibility)
            assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.btnUpdateDownload)!!.visibility)

            // Turned while the splash shows: the splash that comes back still hands over.
            val saved = Bundle().also { Robolectric.buildActivity(MainActivity::class.java).setup().saveInstanceState(it) }
            val turned = shadowOf(Robolectric.buildActivity(MainActivity::class.java).setup(saved).get().webView)
            (turned.getJavascriptInterface("LilicardSplash") as SplashBridge).onComplete()
            idleMain()
            assertEquals(HOME_URL, turned.lastLoadedUrl)
            // Drains the check that this second handover started before use closes the endpoint.
            finishVersionChecks()
        }
    }
}
