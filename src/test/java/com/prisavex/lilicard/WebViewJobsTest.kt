/*
 * Covers the WebView jobs of MainActivity. These are which URL a deep link or a new intent loads,
 * which links leave for the browser, the loading overlay, the error screen and pull-to-refresh,
 * and the page's file chooser and permission requests. They also include back navigation with its
 * exit dialog, the exit dialog's binding, the single network callback, and state restore and
 * teardown. Tests reach private views through field and call the WebView's client and chrome
 * client directly, as the WebView would. They read results from the WebView shadow and the
 * started-activity queue.
 */
package com.prisavex.lilicard

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.prisavex.lilicard.databinding.DialogExitBinding
import com.prisavex.lilicard.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class WebViewJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup drives the activity through creation to a visible state, so onCreate's handling of the
     * intent has run when the URL is read.
     */
    private fun launch(link: String? = null) =
        Robolectric.buildActivity(MainActivity::class.java, link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }).setup()

    private fun shownAt(link: String) = shadowOf(launch(link).get().webView).lastLoadedUrl

    @Test
    fun deepLinksLoadOwnPagesAndPaymentsElseTheSplash() {
        // The manifest hands both kinds of link to the running MainActivity.
        for (link in listOf("https://app.webcards.example/cards.php", "lilicard://payment?a=1")) {
            // BROWSABLE is what a link from a browser carries, so this resolves through the
            // manifest's intent filters. singleTask means a later link reaches the running
            // activity as a new intent.
            val view = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
            val info = app.packageManager.resolveActivity(view, 0)!!.activityInfo
            assertEquals(MainActivity::class.java.name, info.name)
            assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode)
        }
        assertEquals("https://app.webcards.example/cards.php?id=7", shownAt("https://app.webcards.example/cards.php?id=7"))
        // A subdomain of the own domain is accepted as it stands.
        assertEquals("https://shop.webcards.example/", shownAt("https://shop.webcards.example/"))
        assertEquals("https://app.webcards.example/index.php?a=1&b=2", shownAt("lilicard://payment?a=1&b=2"))
        assertEquals("https://app.webcards.example/index.php", shownAt("lilicard://payment"))
        // A host that only ends in the same letters, and plain http to the own host, are refused,
        // and the activity falls back to the splash.
        assertEquals(SPLASH_URL, shownAt("https://evilwebcards.example/"))
        assertEquals(SPLASH_URL, shownAt("http://app.webcards.example/"))

        val controller = launch()
        // A link delivered to the running activity loads at once and brings up the loading
        // overlay.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("lilicard://payment?order=9")))
        assertEquals("https://app.webcards.example/index.php?order=9", shadowOf(controller.get().webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, controller.get().field<View>("loadingContainer").visibility)
    }

    @Test
    fun ownLinksStayAndZibalPagesAndOtherHostsOpenInTheBrowser() {
        val activity = launch().get()
        val client = shadowOf(activity.webView).webViewClient
        // false means the WebView loads the link itself, and no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://app.webcards.example/cards.php")))
        assertNull(shadowOf(app).nextStartedActivity)
        // The Zibal pages, even on the own host, and the gateway host must go to the browser: true
        // stops the WebView, and a VIEW intent carries the exact URL.
        for (url in listOf("https://app.webcards.example/zibal_request.php?id=1",
                "https://app.webcards.example/zibal_verify.php", "https://gateway.zibal.ir/start/1")) {
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(url)))
            val browser = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, browser.action)
            assertEquals(url, browser.dataString)
        }
        // No app on the device takes this link: the page stays and the app runs on.
        shadowOf(app).checkActivities(true)
        // Still true, and the exception from starting an activity that nothing resolves never
        // reaches the test.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("tg://resolve?domain=cards")))
    }

    @Test
    fun loadingOverlayFollowsThePageAndMainFrameOrSslErrorsShowTheErrorScreen() {
        val activity = launch().get()
        val web = activity.webView
        val client = shadowOf(web).webViewClient
        val loading = activity.field<View>("loadingContainer")
        val error = activity.field<LinearLayout>("errorContainer")

        // onPageStarted shows the overlay and onPageFinished hides it.
        client.onPageStarted(web, HOME_URL, null)
        assertEquals(View.VISIBLE, loading.visibility)
        client.onPageFinished(web, HOME_URL)
        assertEquals(View.GONE, loading.visibility)

        // A failed subresource leaves the page alone; the WebResourceError is null in these calls.
        client.onReceivedError(web, request("https://app.webcards.example/logo.png", mainFrame = false), null)
        assertEquals(View.GONE, error.visibility)
        client.onReceivedError(web, request(HOME_URL), null)
        // The failed load still finishes; the error screen stays.
        client.onPageFinished(web, HOME_URL)
        assertEquals(View.VISIBLE, error.visibility)
        // The error screen must hold exactly four TextViews, in order title, subtitle, message and
        // retry. Another child breaks the cast or the list.
        val texts = (0 until error.childCount).map { (error.getChildAt(it) as TextView).text.toString() }
        assertEquals(listOf(R.string.error_no_network_title, R.string.error_no_network_subtitle,
            R.string.error_no_network_message, R.string.error_no_network_retry).map { activity.getString(it) }, texts)

        // A new load hides the error screen again, so the SSL case below must bring it up afresh.
        client.onPageStarted(web, HOME_URL, null)
        assertEquals(View.GONE, error.visibility)
        var canceled = false
        // The handler must receive cancel, and the error screen shows just as for a main-frame
        // failure.
        client.onReceivedSslError(web, object : SslErrorHandler() {
            override fun cancel() { canceled = true }
        }, null)
        assertTrue(canceled)
        assertEquals(View.VISIBLE, error.visibility)

        // Child 3 is the retry text; clicking it loads the home URL.
        error.getChildAt(3).performClick()
        assertEquals(HOME_URL, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun pullToRefreshReloadsAndTheSpinnerStops() {
        val activity = launch().get()
        val web = activity.webView
        val refresh = activity.field<SwipeRefreshLayout>("swipeRefreshLayout")
        // What a pull hands to the layout's listener.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .run { isAccessible = true; get(refresh) } as SwipeRefreshLayout.OnRefreshListener
        // The spinner is set by hand as a pull would set it; only the reload is counted.
        refresh.isRefreshing = true
        listener.onRefresh()
        assertEquals(1, shadowOf(web).reloadInvocations)
        shadowOf(web).webViewClient.onPageFinished(web, HOME_URL)
        assertFalse(refresh.isRefreshing)

        refresh.isRefreshing = true
        // A main-frame error must also stop the spinner, not only a finished page.
        shadowOf(web).webViewClient.onReceivedError(web, request(HOME_URL), null)
        assertFalse(refresh.isRefreshing)
    }

    @Test
    fun fileChooserHandsTheChosenFileOrNullToThePage() {
        val activity = launch().get()
        val chrome = shadowOf(activity.webView).webChromeClient
        val answers = mutableListOf<List<Uri>?>()
        // Records each answer the page gets, null included, in order.
        val page = ValueCallback<Array<Uri>> { answers += it?.toList() }
        val photo = Uri.parse("content://media/external/images/1")

        // Each pick opens the chooser, checks that it started a GET_CONTENT picker for a result,
        // and answers that picker.
        fun pick(resultCode: Int, data: Intent?) {
            chrome.onShowFileChooser(activity.webView, page, null)
            val picker = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
            shadowOf(activity).receiveResult(picker, resultCode, data)
        }
        pick(Activity.RESULT_OK, Intent().setData(photo))
        // A cancel with no data gives the page null, not an empty array.
        pick(Activity.RESULT_CANCELED, null)
        // A new request answers the one still pending.
        chrome.onShowFileChooser(activity.webView, page, null)
        chrome.onShowFileChooser(activity.webView, page, null)
        // Expected: the photo, null for the cancel, then null for the first of the last two
        // requests, which the second one answered. The second request is still unanswered.
        assertEquals(listOf(listOf(photo), null, null), answers)
    }

    @Test
    fun webPermissionRequestsAreDenied() {
        val activity = launch().get()
        var denied = false
        // grant throws, so any grant fails the test; the request asks for the camera.
        shadowOf(activity.webView).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("https://app.webcards.example/")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) = throw AssertionError("granted")
            override fun deny() { denied = true }
        })
        assertTrue(denied)
    }

    @Test
    fun backWalksHistoryThenAsksBeforeExit() {
        val activity = launch().get()
        val web = shadowOf(activity.webView)
        // With two history entries the first back press can go back in the WebView, so it calls
        // goBack and opens no dialog.
        web.pushEntryToHistory(HOME_URL)
        web.pushEntryToHistory("https://app.webcards.example/cards.php")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertNull(ShadowDialog.getLatestDialog())

        // Back at the first page.
        activity.onBackPressedDispatcher.onBackPressed()
        val stay = ShadowDialog.getLatestDialog()
        // The texts are compared literally, so any change to the dialog's strings must be repeated
        // here.
        assertEquals("خروج از لیلی‌کارت", stay.findViewById<TextView>(R.id.exitDialogTitle)!!.text)
        assertEquals("آیا می‌خواهید از لیلی‌کارت خارج شوید؟", stay.findViewById<TextView>(R.id.exitDialogMessage)!!.text)
        // Stay must only dismiss the dialog; the activity keeps running.
        stay.findViewById<Button>(R.id.btnStay)!!.performClick()
        assertFalse(stay.isShowing)
        assertFalse(activity.isFinishing)

        // A third back press opens a fresh dialog, and its Exit finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnExit)!!.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun exitBindingBindsItsLayoutAndNamesAMissingView() {
        val binding = DialogExitBinding.inflate(launch().get().layoutInflater)
        assertEquals(R.id.btnExit, binding.btnExit.id)
        assertEquals(R.id.exitDialogTitle, binding.exitDialogTitle.id)
        // With btnStay removed from the inflated root, bind throws a NullPointerException that
        // names the missing id by its resource name.
        binding.root.removeView(binding.btnStay)
        val error = assertThrows(NullPointerException::class.java) { DialogExitBinding.bind(binding.root) }
        assertEquals("Missing required view with ID: com.prisavex.lilicard:id/btnStay", error.message)
    }

    @Test
    fun oneNetworkCallbackWatchesLossAndReturn() {
        val controller = launch()
        // recreate builds a second activity that registers again; a count of one shows that the
        // second register returned early.
        controller.recreate()
        val callbacks = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        assertEquals(1, callbacks.size)
        val network = ShadowNetwork.newInstance(1)
        // Calls the registered callback directly as the system would, lost then available. The tag
        // read below must match NetworkMonitor's TAG.
        callbacks.single().onLost(network)
        callbacks.single().onAvailable(network)
        assertEquals(listOf("Network lost", "Network available"), ShadowLog.getLogsForTag("Lilicard/Network").map { it.msg })
    }

    @Test
    fun recreationRestoresThePageAndTeardownRemovesTheBridges() {
        val first = launch()
        // The pages that the WebView went through.
        shadowOf(first.get().webView).pushEntryToHistory(HOME_URL)
        shadowOf(first.get().webView).pushEntryToHistory("https://app.webcards.example/cards.php")
        val saved = Bundle()
        // The bundle is all that the second activity gets, so the restored current page and back
        // history show that the WebView state travelled through it.
        first.saveInstanceState(saved)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup(saved)
        val restored = controller.get().webView
        assertEquals("https://app.webcards.example/cards.php", restored.copyBackForwardList().currentItem!!.url)
        assertTrue(restored.canGoBack())
        val web = shadowOf(restored)

        // The WebView must follow the activity's pause and resume.
        controller.pause()
        assertTrue(web.wasOnPauseCalled())
        controller.resume()
        assertTrue(web.wasOnResumeCalled())
        // A full teardown must remove both JavaScript bridges, detach the WebView from its parent
        // and destroy it.
        controller.pause().stop().destroy()
        assertNull(web.getJavascriptInterface("LilicardBilling"))
        assertNull(web.getJavascriptInterface("LilicardSplash"))
        assertNull(restored.parent)
        assertTrue(web.wasDestroyCalled())
    }
}
