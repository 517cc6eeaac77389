/*
 * Click handler that dismisses the given dialog, skipping a null dialog and printing any error
 * instead of throwing it.
 */
package com.prisavex.lilicard.ui

import android.app.Dialog
import android.view.View

class UpdateDialogDismissListener(private val dialog: Dialog?) : View.OnClickListener {
    override fun onClick(v: View?) {
        try {
            if (dialog != null) {
                dialog.dismiss()
            }
        } catch (error: Throwable) {
            error.printStackTrace()
        }
    }
}
