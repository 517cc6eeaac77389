package com.prisavex.lilicard.ui

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import com.google.android.material.button.MaterialButton
import com.prisavex.lilicard.BuildConfig
import com.prisavex.lilicard.R
import com.prisavex.lilicard.billing.BillingBridge
import com.prisavex.lilicard.webapp.NetworkMonitor

/**
 * Hosts the single WebView that renders the Lilicard web application.
 *
 * Responsibilities:
 *  - Show the bundled splash page on launch and move on to the home page afterwards.
 *  - Configure WebView security + appearance + cache settings.
 *  - Bridge Billing calls to [BillingBridge].
 *  - Handle file chooser (for image uploads on web pages).
 *  - Show native "no internet" screen and support network monitoring.
 *  - Handle external deep links / URL scheme opening.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var container: FrameLayout
    private lateinit var webView: WebView
    private lateinit var loadingContainer: LinearLayout
    private lateinit var errorContainer: LinearLayout
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    private var splashBridge: SplashBridge? = null
    private var splashActive = false

    private val homeUrl = "https://app.webcards.example/index.php?source=app"
    private val splashUrl = "file:///android_asset/splash.html"

    private val billingBridge: BillingBridge by lazy {
        BillingBridge(this, activityResultRegistry)
    }

    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Several chosen files arrive in result.data's clipData, a single one in result.data. A
     * cancelled chooser, or a result without data, delivers null, which the page sees as "no file
     * chosen".
     */
    private val fileChooserLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val uris =
                result.data?.clipData?.let { clip -> Array(clip.itemCount) { clip.getItemAt(it).uri } }
                    ?: result.data
                    ?.data
                    ?.let { arrayOf(it) }
            filePathCallback?.onReceiveValue(uris)
            filePathCallback = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate so the window is created with it.
        setTheme(R.style.Theme_Lilicard)
        super.onCreate(savedInstanceState)
        // Force RTL layout for the whole window.
        window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL

        container = FrameLayout(this)
        setContentView(container)

        // SwipeRefreshLayout wraps the WebView for pull-to-refresh.
        swipeRefreshLayout = SwipeRefreshLayout(this).apply {
            id = View.generateViewId()
        }

        swipeRefreshLayout.setColorSchemeColors(
            getColor(R.color.brand_primary),
            getColor(R.color.brand_primary_dark),
            getColor(R.color.brand_accent),
        )
        swipeRefreshLayout.setOnRefreshListener {
            webView.reload()
        }

        webView = WebView(this).apply {
            id = View.generateViewId()
        }

        swipeRefreshLayout.addView(
            webView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        )
        container.addView(
            swipeRefreshLayout,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        )

        // Loading overlay (native, drawn on top of WebView)
        loadingContainer = buildLoadingOverlay().apply {
            visibility = View.GONE
        }
        // Error overlay (shown when no internet)
        errorContainer = buildErrorOverlay().apply {
            visibility = View.GONE
        }
        container.addView(loadingContainer)
        container.addView(errorContainer)

        setupWebView()
        setupBackPressHandler()

        // Register network change monitoring
        NetworkMonitor.register(this)

        // After a restore, splashActive comes back with the page, so a restored splash still hands
        // over to the home page.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
            splashActive = savedInstanceState.getBoolean("splashActive")
        } else {
            val deepUrl = resolveDeepLinkUrl(intent)
            if (deepUrl != null) {
                // External deep link (own https domain or lilicard://<host>?<query>):
                // skip the internal splash and load the requested URL immediately.
                webView.loadUrl(deepUrl)
            } else {
                // Start with the local HTML splash page.
                webView.loadUrl(splashUrl)
                splashActive = true
            }
        }
    }

    /**
     * Handles VIEW intents that arrive while the Activity is already alive and forwards
     * any deep link URL to the WebView immediately.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updates getIntent(), so later reads see this intent and not the one that launched the
        // Activity.
        setIntent(intent)
        val url = resolveDeepLinkUrl(intent)
        if (url != null) {
            // The overlay covers the old page until onPageFinished hides it.
            if (::loadingContainer.isInitialized) loadingContainer.visibility = View.VISIBLE
            webView.loadUrl(url)
        }
    }

    /**
     * Determines whether [intent] carries a deep link that should be opened directly in the
     * WebView (instead of showing the internal splash first).
     *
     * Supported forms:
     *   - `https://` URLs on the app's own domain (or any of its sub-domains)
     *   - `lilicard://payment?<query>`
     *
     * Returns the full `https://` URL to load, or null when no applicable deep link is found.
     */
    private fun resolveDeepLinkUrl(intent: Intent?): String? {
        val uri = intent?.data ?: return null
        val scheme = uri.scheme?.lowercase() ?: return null
        val fullUri = uri.toString()
        Log.i(
            "Lilicard/DeepLink",
            "resolveDeepLinkUrl: scheme=$scheme, fullUri=$fullUri, host=${uri.host}, query=${uri.query}, path=${uri.path}",
        )
        return when (scheme) {
            "https" -> {
                val host = uri.host ?: return null
                // The leading dot keeps look-alike hosts out: "sub.webcards.example" matches,
                // "evilwebcards.example" does not.
                if (host == "app.webcards.example" || host.endsWith(".webcards.example")) fullUri else null
            }
            "lilicard" -> {
                // lilicard://<host>?<query>
                // The host is the page name (e.g. "payment"), the query carries the parameters.
                // Falls back to parsing the raw string when Uri can't provide them.
                val dataHost = uri.host?.lowercase()
                val host = dataHost
                    ?: fullUri.substringAfter("lilicard://").substringBefore("/").substringBefore("?").lowercase()
                Log.i("Lilicard/DeepLink", "lilicard host: data.host=$dataHost, extracted=$host")
                if (host != "payment") return null
                val queryString = uri.query ?: run {
                    val qi = fullUri.indexOf('?')
                    if (qi >= 0 && qi < fullUri.length - 1) fullUri.substring(qi + 1) else ""
                }
                Log.i("Lilicard/DeepLink", "lilicard query: data.query=${uri.query}, extracted=${queryString}")
                // The query is passed on verbatim. Unlike homeUrl, the result never carries
                // source=app.
                if (queryString.isBlank()) {
                    "https://app.webcards.example/index.php"
                } else {
                    "https://app.webcards.example/index.php?$queryString"
                }
            }
            else -> null
        }
    }

    @Suppress("DEPRECATION")
    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = false
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
            userAgentString = "$userAgentString LilicardWebView/${BuildConfig.VERSION_NAME}"
            useWideViewPort = true
            loadWithOverviewMode = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Together with the next line, pages cannot open separate windows or pop-ups.
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            defaultTextEncodingName = "UTF-8"
        }

        // Mark this WebView as running inside the app.
        runCatching {
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            cookieManager.setAcceptThirdPartyCookies(webView, true)
            // Max-Age 31536000 is 365 days. Secure means it is sent only over https. A failure
            // here is swallowed and pages load without the cookie.
            cookieManager.setCookie(
                "https://app.webcards.example/",
                "is_app=true; Path=/; Secure; SameSite=None; Max-Age=31536000"
            )
        }

        // Register JS bridges so the web content can call native billing + control splash flow
        webView.addJavascriptInterface(billingBridge, "LilicardBilling")
        // The reference is kept so the same object stays registered under "LilicardSplash" until
        // onDestroy removes it.
        splashBridge = SplashBridge(this)
        webView.addJavascriptInterface(splashBridge!!, "LilicardSplash")

        webView.webViewClient = object : WebViewClient() {

            // This runs for every top-level load, including retries, so it is the place that
            // undoes showNetworkError.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                loadingContainer.visibility = View.VISIBLE
                if (::swipeRefreshLayout.isInitialized) {
                    swipeRefreshLayout.visibility = View.VISIBLE
                }
                errorContainer.visibility = View.GONE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                loadingContainer.visibility = View.GONE
                // A failed load finishes too; its error screen stays while showNetworkError keeps
                // the page hidden.
                if (swipeRefreshLayout.visibility == View.VISIBLE) {
                    errorContainer.visibility = View.GONE
                }
                if (swipeRefreshLayout.isRefreshing) {
                    swipeRefreshLayout.isRefreshing = false
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Sub-resource failures such as images or scripts are ignored. Only a failed
                // top-level page switches to the error screen.
                if (request?.isForMainFrame == true) {
                    showNetworkError()
                    if (swipeRefreshLayout.isRefreshing) {
                        swipeRefreshLayout.isRefreshing = false
                    }
                }
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // Cancel on SSL errors — never ignore
                handler?.cancel()
                showNetworkError()
                if (swipeRefreshLayout.isRefreshing) {
                    swipeRefreshLayout.isRefreshing = false
                }
            }

            // Returning false keeps the navigation in this WebView; returning true hands it to
            // another app. URLs with no host stay in the WebView.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url ?: return false
                val host = url.host ?: return false
                val path = url.path ?: ""

                // Allow only the app's own domains to load inside the WebView
                if (host == "app.webcards.example" || host.endsWith(".webcards.example")) {
                    // Open Zibal redirect pages in the system browser
                    if (path.startsWith("/zibal_verify.php") || path.startsWith("/zibal_request.php")) {
                        val browserIntent = Intent(Intent.ACTION_VIEW, url).apply {
                            addCategory(Intent.CATEGORY_BROWSABLE)
                        }
                        // With no app to open the link, it is dropped and the page stays.
                        try { startActivity(browserIntent) } catch (ignored: ActivityNotFoundException) { }
                        return true
                    }
                    return false
                }

                // Open all external URLs in the system browser
                val browserIntent = Intent(Intent.ACTION_VIEW, url).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                }
                try { startActivity(browserIntent) } catch (ignored: ActivityNotFoundException) { }
                return true
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                cb: ValueCallback<Array<Uri>>?,
                fileParams: FileChooserParams?
            ): Boolean {
                // An unanswered callback is resolved with null before it is replaced, so the
                // earlier chooser request is not left pending.
                filePathCallback?.onReceiveValue(null)
                filePathCallback = cb

                val intent = fileParams?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                    type = "image/*"
                    addCategory(Intent.CATEGORY_OPENABLE)
                }

                // If the launch throws, the page gets null at once instead of waiting for a result
                // that will never arrive.
                runCatching {
                    fileChooserLauncher.launch(intent)
                }.onFailure {
                    cb?.onReceiveValue(null)
                    filePathCallback = null
                }
                // Returning true means this code owns cb and must call it exactly once: from the
                // launcher result or from the failure branch above.
                return true
            }

            // Camera, microphone and other web permission requests therefore always fail in page
            // content.
            override fun onPermissionRequest(request: PermissionRequest?) {
                // Deny every permission request from web content.
                request?.deny()
            }
        }

        // SafeBrowsing — block known-malicious URLs
        runCatching {
            // The compat call is made only when the installed WebView reports support for it.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.SAFE_BROWSING_ENABLE)) {
                WebSettingsCompat.setSafeBrowsingEnabled(webView.settings, true)
            }
        }
    }

    /**
     * Execute JavaScript in the WebView context on the UI thread.
     */
    fun evaluateJs(script: String) {
        // Safe to call from any thread: the script is posted to the main thread, where WebView
        // calls must run.
        runOnUiThread {
            // Guards calls that arrive before onCreate has created the WebView.
            if (::webView.isInitialized) {
                webView.evaluateJavascript(script, null)
            }
        }
    }

    // -------------------------------------------------------------------------
    // Network error UI
    // -------------------------------------------------------------------------

    private fun showNetworkError() {
        // The swipe layout is hidden as well, so the WebView cannot show through the error screen.
        // onPageStarted makes it visible again.
        loadingContainer.visibility = View.GONE
        if (::swipeRefreshLayout.isInitialized) {
            swipeRefreshLayout.visibility = View.GONE
            swipeRefreshLayout.isRefreshing = false
        }
        errorContainer.visibility = View.VISIBLE
    }

    private fun buildLoadingOverlay(): LinearLayout {
        val overlay = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            visibility = View.GONE
            setBackgroundColor(Color.WHITE)
        }

        val progressBar = ProgressBar(this).apply {
            isIndeterminate = true
            // 48dp converted to pixels. For example, a density of 2.625 gives 126px.
            val size = (48 * resources.displayMetrics.density).toInt()
            layoutParams = LinearLayout.LayoutParams(size, size).apply {
                gravity = Gravity.CENTER
            }
        }

        overlay.addView(progressBar)
        return overlay
    }

    // -------------------------------------------------------------------------
    // Back press handling with exit confirmation
    // -------------------------------------------------------------------------

    private fun setupBackPressHandler() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back walks the WebView history first. The exit dialog appears only when no
                // earlier page is left.
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    showExitDialog()
                }
            }
        })
    }

    private fun showExitDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_exit)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)

        dialog.findViewById<TextView>(R.id.exitDialogTitle)?.text = "خروج از لیلی‌کارت"
        dialog.findViewById<TextView>(R.id.exitDialogMessage)?.text = "آیا می‌خواهید از لیلی‌کارت خارج شوید؟"

        dialog.findViewById<Button>(R.id.btnExit)?.apply {
            text = "خروج"
            setOnClickListener {
                dialog.dismiss()
                // Finishes this Activity and every activity below it in the task with the same
                // affinity.
                finishAffinity()
            }
        }

        dialog.findViewById<Button>(R.id.btnStay)?.apply {
            text = "ماندن در برنامه"
            setOnClickListener {
                dialog.dismiss()
            }
        }

        // setLayout is called after show() so the width applies to the created window. For
        // example, a 1080px-wide screen gives 918px.
        dialog.show()

        // Set dialog width to 85% of screen width
        dialog.window?.let { window ->
            val displayMetrics = resources.displayMetrics
            val width = (displayMetrics.widthPixels * 0.85).toInt()
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    override fun onSaveInstanceState(outState: Bundle) {
        // Paired with restoreState in onCreate, this brings back history, the current page and
        // whether the splash is still waiting to hand over, after recreation.
        super.onSaveInstanceState(outState)
        outState.putBoolean("splashActive", splashActive)
        if (::webView.isInitialized) {
            webView.saveState(outState)
        }
    }

    override fun onResume() {
        super.onResume()
        if (::webView.isInitialized) {
            webView.onResume()
        }
    }

    /**
     * The WebView is paused before the Activity's own onPause runs.
     */
    override fun onPause() {
        if (::webView.isInitialized) {
            webView.onPause()
        }
        super.onPause()
    }

    /**
     * Order matters: bridges are removed and the page is blanked before destroy(), which must come
     * last.
     */
    override fun onDestroy() {
        if (::webView.isInitialized) {
            // Clean up WebView to prevent memory leaks
            webView.removeJavascriptInterface("LilicardBilling")
            webView.removeJavascriptInterface("LilicardSplash")
            webView.loadUrl("about:blank")
            webView.clearHistory()
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.destroy()
        }
        super.onDestroy()
    }

    // -------------------------------------------------------------------------
    // Error overlay, update check and splash hand-off
    // -------------------------------------------------------------------------

    private fun buildErrorOverlay(): LinearLayout {
        val overlay = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            // These values are raw pixels and are not scaled by density.
            setPadding(48, 48, 48, 48)
            setBackgroundResource(R.drawable.network_error_bg)
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }

        val titleView = TextView(this).apply {
            text = getString(R.string.error_no_network_title)
            textSize = 26f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        }

        val subtitleView = TextView(this).apply {
            text = getString(R.string.error_no_network_subtitle)
            textSize = 15f
            setTextColor(0xFFDDDDDE.toInt())
            gravity = Gravity.CENTER
        }

        val messageView = TextView(this).apply {
            text = getString(R.string.error_no_network_message)
            textSize = 14f
            setTextColor(0xFFCCCCCC.toInt())
            gravity = Gravity.CENTER
        }

        val retryButton = MaterialButton(this).apply {
            text = getString(R.string.error_no_network_retry)
            setOnClickListener {
                // Retry always goes to homeUrl, not to the URL that failed.
                webView.loadUrl(homeUrl)
            }
        }

        overlay.addView(titleView)
        overlay.addView(subtitleView)
        overlay.addView(messageView)
        overlay.addView(retryButton)

        return overlay
    }

    fun checkAppVersion() {
        // Any failure to start the check is only logged and never reaches the caller.
        runCatching { VersionCheckTask(this).start() }
            .onFailure { it.printStackTrace() }
    }

    /**
     * Runs at most once per splash load: the flag is cleared before loading homeUrl, so repeated
     * calls do not reload the page or start another version check.
     */
    fun proceedAfterSplash() {
        runCatching {
            // This exits only the runCatching lambda, not proceedAfterSplash.
            if (!splashActive) return@runCatching
            splashActive = false
            if (::webView.isInitialized) {
                webView.loadUrl(homeUrl)
                checkAppVersion()
            }
        }.onFailure { it.printStackTrace() }
    }

    fun showUpdateDialog(url: String?, force: Boolean) {
        runCatching {
            val dialog = Dialog(this)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_update)

            // A forced update removes "later" and ignores back and outside taps. The download
            // button never dismisses, so the dialog stays open.
            if (force) {
                dialog.findViewById<View>(R.id.btnUpdateLater)?.visibility = View.GONE
                dialog.setCancelable(false)
            } else {
                dialog.findViewById<View>(R.id.btnUpdateLater)?.setOnClickListener(UpdateDialogDismissListener(dialog))
            }

            dialog.findViewById<View>(R.id.btnUpdateDownload)?.setOnClickListener(UpdateClickListener(this, url))

            dialog.window?.let { window ->
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                window.setLayout(
                    (resources.displayMetrics.widthPixels * 0.85f).toInt(),
                    WindowManager.LayoutParams.WRAP_CONTENT
                )
            }
            dialog.show()
        }.onFailure { it.printStackTrace() }
    }
}
