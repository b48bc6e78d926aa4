/*
 * Click listener function object that ignores every view it receives.
 */
package com.lorretia.core.platform.customview

import android.view.View

internal object NoOpClickListener : (View) -> Unit {
    override fun invoke(view: View) { onClick(view) }
    fun onClick(view: View) {}
}
