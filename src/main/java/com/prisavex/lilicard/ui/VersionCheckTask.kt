/*
 * Background thread that asks a version endpoint whether an update exists and, if so, has the
 * activity show an update dialog. run sends a GET with the app's version name in a header, reads
 * the body as UTF-8 JSON, and passes update_url and force_update to showResult, which posts a
 * ShowRunnable to the UI thread. The activity is held weakly so a slow request does not keep it
 * alive.
 */
package com.prisavex.lilicard.ui

import com.prisavex.lilicard.BuildConfig
import java.io.BufferedReader
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

open class VersionCheckTask(host: MainActivity?) : Thread() {
    private val hostRef: WeakReference<MainActivity?> = WeakReference(host)

    class ShowRunnable(private val host: MainActivity?, private val url: String?, private val force: Boolean) : Runnable {
        override fun run() {
            try {
                if (host != null) {
                    host.showUpdateDialog(url, force)
                }
            } catch (error: Throwable) {
                error.printStackTrace()
            }
        }
    }

    override fun run() {
        try {
            val url = URL("https://app.cardapp.example/app_version.php")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // Both timeouts are 10 seconds, so a stalled server ends the check rather than
            // blocking this thread.
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.setRequestProperty("X-App-Version", BuildConfig.VERSION_NAME)
            connection.connect()

            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val reader = BufferedReader(InputStreamReader(connection.inputStream, "UTF-8"))
                val response = StringBuilder()

                while (true) {
                    val line = reader.readLine()
                    if (line == null) {
                        break
                    }

                    response.append(line).append('\n')
                }

                reader.close()
                val responseText = response.toString()
                connection.disconnect()

                val jsonResponse = JSONObject(responseText)

                // A missing update_available key counts as false; a non-200 status or any network
                // or parse error is swallowed, so the check fails silently.
                if (jsonResponse.optBoolean("update_available", false)) {
                    val forceUpdate = jsonResponse.optBoolean("force_update", false)
                    // A fixed store link is used when update_url is absent.
                    val updateUrl = jsonResponse.optString("update_url", "https://cafebazaar.ir/app/com.example.cardapp")
                    showResult(updateUrl, forceUpdate)
                }
            } else {
                connection.disconnect()
            }
        } catch (ignored: Throwable) {
        }
    }

    fun showResult(url: String?, force: Boolean) {
        try {
            val host = hostRef.get()
            if (host != null) {
                // Dialog work has to run on the main thread, so it is posted there from this
                // worker thread.
                host.runOnUiThread(ShowRunnable(host, url, force))
            }
        } catch (error: Throwable) {
            error.printStackTrace()
        }
    }
}
