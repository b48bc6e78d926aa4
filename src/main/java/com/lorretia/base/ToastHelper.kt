/*
 * Shows toasts for any given Context and cancels the toast it showed last, so only its newest
 * message stays visible. A null resource id or a null message shows nothing. Works like
 * BaseFragment's toast methods, but the caller passes the context.
 */
package com.lorretia.base

import android.content.Context
import android.widget.Toast

open class ToastHelper {
    private var currentToast: Toast? = null

    protected fun showToast(context: Context, messageResId: Int?, duration: Int = Toast.LENGTH_SHORT) {
        if (messageResId != null) {
            showToast(context, context.getString(messageResId), duration)
        }
    }

    protected fun showToast(context: Context, message: String?, duration: Int = Toast.LENGTH_SHORT) {
        if (message != null) {
            currentToast?.cancel()
            currentToast = Toast.makeText(context, message, duration)
            currentToast?.show()
        }
    }
}
