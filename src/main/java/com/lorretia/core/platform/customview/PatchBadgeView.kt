/*
 * Badge view that inflates its own layout and fills its background and foreground images from the
 * first two styled attributes. It then reflects a nullable count through setup. In the editor the
 * drawables are set directly. At runtime their resource ids go through loadImage, with -1 when an
 * attribute is missing.
 */
package com.lorretia.core.platform.customview

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import app.ext.getColorCompat
import app.ext.loadImage
import com.lorretia.R
import kotlinx.android.synthetic.main.view_patch_badge.view.*

class PatchBadgeView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet?
) : ConstraintLayout(context, attrs) {

    init { initAttributes(attrs) }

    private fun initAttributes(attrs: AttributeSet?) {
        context.theme.obtainStyledAttributes(attrs, R.styleable.PatchBadgeView, 0, 0).apply {
            try {
                // Inflation must come before the synthetic view lookups below, since those search
                // this view's children.
                LayoutInflater.from(context).inflate(R.layout.view_patch_badge, this@PatchBadgeView, true)
                if (isInEditMode) {
                    image_background.setImageDrawable(getDrawable(0))
                    image_foreground.setImageDrawable(getDrawable(1))
                } else {
                    image_background.loadImage(getResourceId(0, -1))
                    image_foreground.loadImage(getResourceId(1, -1))
                }
            } finally {
                recycle()
            }
        }
    }

    // A null state changes nothing. 0 tints the foreground black and disables the view. Any
    // positive value clears the tint and enables the view, and the amount is shown only above 1. A
    // negative value skips both colour branches and only hides the amount, so -3 keeps the
    // previous tint and enabled flag.
    fun setup(state: Int?) {
        state?.let {
            if (it > 0) {
                image_foreground.colorFilter = null
                isEnabled = true
            }
            if (it == 0) {
                image_foreground.setColorFilter(context.getColorCompat(R.color.black), PorterDuff.Mode.SRC_ATOP)
                isEnabled = false
            }
            if (it > 1) {
                text_amount.visibility = View.VISIBLE
                text_amount.text = state.toString()
            } else {
                text_amount.visibility = View.GONE
            }
        }
    }
}
