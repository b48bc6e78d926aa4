/*
 * Custom view that shows a boost icon and a caption over a fixed background and can pulse. The
 * constructor inflates the layout and takes the icon from the BoostView styled attributes. In the
 * layout editor resources are set directly; at runtime the loadImage and setBackgroundRes
 * extensions are used. startPulse and stopPulse share one animator.
 */
package com.lorretia.core.platform.customview

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import app.ext.loadImage
import app.ext.pulseAnimator
import app.ext.setBackgroundRes
import com.lorretia.R
import kotlinx.android.synthetic.main.view_boost.view.*

class BoostView : ConstraintLayout {

    // Null until the first startPulse call, then reused.
    private var animator: ObjectAnimator? = null

    // Writes through to the caption view, which exists only after the constructor has inflated the
    // layout.
    var text: String = ""
        set(value) {
            text_boost.text = value
            field = value
        }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyAttributes(attrs)
    }

    private fun applyAttributes(attrs: AttributeSet?) {
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.BoostView, 0, 0)
        try {
            LayoutInflater.from(context).inflate(R.layout.view_boost, this, true)
            if (isInEditMode) {
                image_background.setImageResource(R.drawable.button_background)
                text_boost.setBackgroundResource(R.drawable.background_booster_time)
                val drawable = typedArray.getDrawable(1)
                image_boost.setImageDrawable(drawable)
            } else {
                image_background.loadImage(R.drawable.button_background)
                text_boost.setBackgroundRes(R.drawable.background_booster_time)
                val resId =
                    typedArray.getResourceId(1, -1)
                image_boost.loadImage(resId)
            }
        } finally {
            // Runs even if inflation throws, so the pooled TypedArray is always returned.
            typedArray.recycle()
        }
    }

    // The first call builds the animator through pulseAnimator; later calls restart the stored
    // one.
    fun startPulse() {
        if (animator == null) {
            animator = pulseAnimator(500L)
        } else {
            animator?.start()
        }
    }

    fun stopPulse() {
        animator?.cancel()
    }
}
