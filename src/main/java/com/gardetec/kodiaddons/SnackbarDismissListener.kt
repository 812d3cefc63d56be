/*
 * Dismisses the given Snackbar when the view it listens to is clicked.
 */
package com.gardetec.kodiaddons

import android.support.design.widget.Snackbar
import android.view.View

internal class SnackbarDismissListener(private val snackbar: Snackbar) : View.OnClickListener {

    override fun onClick(view: View) {
        snackbar.dismiss()
    }
}
