/*
 * Shows a message as a Snackbar at the bottom of the given view's window, in white text set in the
 * windlass font. The Snackbar is made indefinite and then dismissed through runDelayed after
 * duration, so display time is in milliseconds rather than Snackbar's length constants.
 */
package com.lorretia.core.helper

import android.view.Gravity
import android.view.View
import androidx.core.content.res.ResourcesCompat
import app.ext.runDelayed
import com.lorretia.R
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar

class ViewMessenger {

    private fun show(view: View, text: String?, gravity: Int, duration: Long = 2000L) {
        val builder = Snackbar.make(view, "", Snackbar.LENGTH_INDEFINITE)
        (builder.view.layoutParams as? FrameLayout.LayoutParams)?.gravity = gravity
        // -1 is the ARGB int for opaque white.
        builder.setTextColor(-1)
        // A null text is shown as an empty message.
        builder.setText(text.orEmpty())

        val font = ResourcesCompat.getFont(view.context, R.font.windlass)
        builder.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).typeface = font
        val snackbar = builder.apply { show() }
        runDelayed(duration) { snackbar.dismiss() }
    }

    fun showResource(view: View, resId: Int) {
        showMessage(view, view.context.getString(resId))
    }

    fun showMessage(view: View, message: String?) {
        show(view, message, Gravity.BOTTOM)
    }
}
