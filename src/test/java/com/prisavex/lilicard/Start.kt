/*
 * Chooses the launch intent from the link property: absent or empty gives a launcher MAIN intent,
 * anything else a VIEW intent with that URI. Without the latest property no endpoint is made, and
 * use on the null value just runs the block. The splash handover is played only when the splash is
 * what loaded first. Version checks are then drained before the latest dialog, if any, is printed.
 */
package com.prisavex.lilicard

import android.content.Intent
import android.net.Uri
import android.widget.Button
import com.prisavex.lilicard.ui.MainActivity
import com.prisavex.lilicard.ui.SplashBridge
import example.cardapp.VersionEndpoint
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The start (README): launches the app under Robolectric as Android would, from the launcher or with
 * the deep link in -Dlink, plays splash.html's part and prints what the WebView shows. With -Dlatest
 * the version endpoint's stand-in publishes that version, and a shown update dialog is printed too.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val link = System.getProperty("link")
        val intent = if (link.isNullOrEmpty()) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(link))
        }
        // A minimum of 0 means no version is older than it: 1.0.0 against 0 compares 1 with 0 and
        // returns false. So only latest decides, and the dialog is never forced here.
        val endpoint = System.getProperty("latest")?.let { VersionEndpoint(it, "0", "https://cafebazaar.ir/app/com.prisavex.lilicard") }
        endpoint.use {
            val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            val web = shadowOf(activity.webView)
            println("WebView shows: ${web.lastLoadedUrl}")
            // A deep link to an own page loads directly and skips the splash, so there is nothing
            // to hand over then.
            if (web.lastLoadedUrl == SPLASH_URL) {
                (web.getJavascriptInterface("LilicardSplash") as SplashBridge).onComplete()
                idleMain()
                println("WebView shows: ${web.lastLoadedUrl}")
            }
            finishVersionChecks()
            // getLatestDialog is null when no dialog was shown. A button missing from the dialog
            // prints as null in the list.
            ShadowDialog.getLatestDialog()?.let { dialog ->
                val buttons = listOf(R.id.btnUpdateDownload, R.id.btnUpdateLater).map { dialog.findViewById<Button>(it)?.text }
                println("Update dialog shows: $buttons")
            }
        }
    }
}
