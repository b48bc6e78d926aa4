package com.lorretia.core.helper

import android.view.Gravity
import android.view.View
import androidx.core.content.res.ResourcesCompat
import app.ext.runDelayed
import com.lorretia.R
import e.j.g_2

class ViewMessenger {

    /**
     * duration is passed to runDelayed; showMessage always uses the default 2000 and
     * Gravity.BOTTOM.
     */
    private fun show(view: View, text: String?, gravity: Int, duration: Long = 2000L) {
        val builder = g_2.i_2(view)
        builder.I(gravity)
        builder.H(-1)
        builder.J(text)

        // The font is loaded again on every call.
        val font = ResourcesCompat.getFont(view.context, R.font.windlass)
        builder.K(font)
        val snackbar = builder.L()
        runDelayed(duration) { snackbar.o() }
    }

    fun showResource(view: View, resId: Int) {
        showMessage(view, view.context.getString(resId))
    }

    fun showMessage(view: View, message: String?) {
        show(view, message, Gravity.BOTTOM)
    }
}
