/*
 * Lets JavaScript in a WebView report that the splash has finished: onComplete posts a
 * ProceedRunnable to the activity's UI thread, which calls proceedAfterSplash.
 */
package com.prisavex.lilicard.ui

import android.webkit.JavascriptInterface
import java.lang.ref.WeakReference

class SplashBridge(host: MainActivity?) {
    /**
     * Held weakly so the bridge does not keep the activity alive; once it is collected, onComplete
     * does nothing.
     */
    private val hostRef: WeakReference<MainActivity?> = WeakReference(host)

    class ProceedRunnable(private val host: MainActivity?) : Runnable {
        override fun run() {
            try {
                if (host != null) {
                    host.proceedAfterSplash()
                }
            } catch (error: Throwable) {
                error.printStackTrace()
            }
        }
    }

    @JavascriptInterface
    fun onComplete() {
        try {
            val host = hostRef.get()
            if (host != null) {
                host.runOnUiThread(ProceedRunnable(host))
            }
        } catch (error: Throwable) {
            error.printStackTrace()
        }
    }
}
