/*
 * Logs when the device's default network becomes available or is lost, through one
 * ConnectivityManager callback per application context. Every activity creation may call register
 * again; it returns early once the same application context already holds the callback.
 */
package com.prisavex.lilicard.webapp

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log

/**
 * Process-wide watcher of connectivity changes.
 *
 * Registered from [com.prisavex.lilicard.ui.MainActivity.onCreate]; a recreated activity adds no
 * second callback.
 */
object NetworkMonitor {

    private const val TAG = "Lilicard/Network"

    /** The application context that the callback was registered with. */
    @Volatile
    private var registeredWith: Context? = null

    fun register(context: Context) {
        // Comparing the application context rather than the passed one makes every activity of the
        // process, including a recreated one, map to one registration.
        val appContext = context.applicationContext
        if (registeredWith === appContext) return
        registeredWith = appContext

        val connectivityManager = appContext.getSystemService(ConnectivityManager::class.java)
        connectivityManager?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.i(TAG, "Network available")
            }

            override fun onLost(network: Network) {
                Log.w(TAG, "Network lost")
            }
        })
    }
}
