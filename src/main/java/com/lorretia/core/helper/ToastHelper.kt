/*
 * Shows short toasts from text or string resources, optionally formatted with one argument and
 * placed by gravity. Every path ends in showText, which cancels the toast it last showed before
 * making a new one, so rapid calls replace each other rather than queue. A null resource id or
 * text shows nothing.
 */
package com.lorretia.core.helper

import android.content.Context
import android.view.Gravity
import android.widget.Toast

class ToastHelper(private val context: Context) {
    private var toast: Toast? = null

    fun showResource(resId: Int?, gravity: Int = Gravity.NO_GRAVITY) {
        if (resId != null) {
            showText(context.getString(resId), gravity)
        }
    }

    fun showText(text: String?, gravity: Int = Gravity.NO_GRAVITY) {
        if (text != null) {
            toast?.cancel()
            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT)
            // NO_GRAVITY keeps the system's default placement; any other value pins the toast with
            // zero offsets.
            if (gravity != Gravity.NO_GRAVITY) toast?.setGravity(gravity, 0, 0)
            toast?.show()
        }
    }

    fun showResourceWithNumber(resId: Int?, number: Double, gravity: Int = Gravity.NO_GRAVITY) {
        if (resId != null) {
            showText(String.format(context.getString(resId), number), gravity)
        }
    }

    fun showResourceWithText(resId: Int?, argument: String, gravity: Int = Gravity.NO_GRAVITY) {
        if (resId != null) {
            showText(String.format(context.getString(resId), argument), gravity)
        }
    }
}
