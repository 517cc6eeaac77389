/*
 * Click handler that opens the given update URL through an ACTION_VIEW intent started from the
 * host activity; errors are printed, not thrown.
 */
package com.prisavex.lilicard.ui

import android.content.Intent
import android.net.Uri
import android.view.View

class UpdateClickListener(private val host: MainActivity?, private val url: String?) : View.OnClickListener {
    override fun onClick(v: View?) {
        try {
            if (host != null) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                host.startActivity(intent)
            }
        } catch (error: Throwable) {
            error.printStackTrace()
        }
    }
}
