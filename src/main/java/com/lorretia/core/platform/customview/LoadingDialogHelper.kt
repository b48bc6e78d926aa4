/*
 * Shows and hides one non-cancelable loading dialog that is built once and reused across show
 * calls. show builds the dialog lazily with a transparent window, starts an animation on its
 * image, then displays it. dismiss hides it only if it is showing. clearDialog drops the reference
 * so the next show builds a new dialog with the context passed then. Both methods cast the context
 * to Activity and return early once that activity is finishing or destroyed.
 */
package com.lorretia.core.platform.customview

import android.app.Activity
import android.content.Context
import android.view.animation.AnimationUtils
import android.widget.ImageView
import com.lorretia.R
import com.lorretia.ResourceIds
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView

class LoadingDialogHelper {

    private var loadingDialog: MaterialDialog? = null

    fun dismiss(context: Context) {
        val activity = (context as Activity)
        if (activity.isFinishing || activity.isDestroyed) return
        loadingDialog?.let { if (it.isShowing) it.dismiss() }
    }

    fun clearDialog() { loadingDialog = null }

    fun show(context: Context) {
        val activity = (context as Activity)
        if (activity.isFinishing || activity.isDestroyed) return
        if (loadingDialog == null) {
            loadingDialog = MaterialDialog(context).apply {
                customView(R.layout.view_loading)
                cancelable(false)
            }.also { dialog ->
                dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
                // The animation starts only when the dialog is built, so later shows reuse the
                // view as it is.
                dialog.getCustomView()?.apply {
                    findViewById<ImageView>(ResourceIds.loading_ship).startAnimation(AnimationUtils.loadAnimation(context, R.anim.wobblefast))
                }
            }
        }
        loadingDialog?.show()
    }
}
