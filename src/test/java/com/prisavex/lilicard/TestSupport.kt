/*
 * Helpers the tests share: the fixed home and splash URLs, reflective reads of MainActivity's
 * private views, running the main looper, waiting for update-check threads, a WebResourceRequest
 * to feed the WebView client, and a WebView shadow that records every evaluated script.
 */
package com.prisavex.lilicard

import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.prisavex.lilicard.ui.MainActivity
import com.prisavex.lilicard.ui.VersionCheckTask
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

const val HOME_URL = "https://app.webcards.example/index.php?source=app"
const val SPLASH_URL = "file:///android_asset/splash.html"

/** Reads one of MainActivity's private views, as the test plays the page's and the WebView's part. */
@Suppress("UNCHECKED_CAST")
fun <T> MainActivity.field(name: String): T =
    MainActivity::class.java.getDeclaredField(name).run { isAccessible = true; get(this@field) } as T

val MainActivity.webView: WebView get() = field("webView")

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Waits for the update checks that are under way, then runs what they posted to the UI thread. */
fun finishVersionChecks() {
    // Finds the check threads by type among live threads, so one not yet started is missed. Each
    // join waits at most 20 seconds, after which the test goes on without that result.
    Thread.getAllStackTraces().keys.filterIsInstance<VersionCheckTask>().forEach { it.join(20_000) }
    idleMain()
}

/**
 * Defaults to a main-frame GET with a user gesture; pass mainFrame = false to stand for a
 * subresource such as an image.
 */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Keeps every script that reaches the WebView, where ShadowWebView keeps the last. */
@Implements(WebView::class)
class ScriptRecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Records before delegating, so ShadowWebView still keeps its own last script and handles
        // the callback as before.
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}
