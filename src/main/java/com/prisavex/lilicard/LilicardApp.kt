package com.prisavex.lilicard

import android.app.Application
import com.prisavex.lilicard.billing.BillingManager

/**
 * Application entry point. The Cafe Bazaar billing client is instantiated
 * once for the whole process here.
 */
class LilicardApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Application.onCreate runs before any activity, so the billing client exists before UI
        // code asks for it.
        BillingManager.init(this)
    }
}
