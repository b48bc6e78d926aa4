/*
 * Drawer panel that inflates its layout, sets its background and open button, and slides sideways
 * with an eased animation. Slides are relative: slideBy moves by +offset and slideBackBy by
 * -offset, so matching calls bring the view back to where it started. The background view reports
 * slide offsets, first to a DrawerOffsetListener and then to the lambda set by setupSlideListener.
 */
package com.lorretia.core.platform.customview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import app.ext.loadImage
import app.ext.setBackgroundRes
import app.ext.setSlideListener
import com.lorretia.R
import kotlinx.android.synthetic.main.view_items_drawer.view.*

class ItemsDrawerView(context: Context, attrs: AttributeSet?) :
    ConstraintLayout(context, attrs) {

    // Within this class only the slide lambda changes it, and only from true to false.
    var opened = false

    init {
        LayoutInflater.from(context).inflate(R.layout.view_items_drawer, this, true)
        if (isInEditMode) {
            image_background.setBackgroundResource(R.drawable.background_blue_straight)
            button_open.setImageResource(R.drawable.button_drawer)
        } else {
            image_background.setBackgroundRes(R.drawable.background_blue_straight)
            button_open.loadImage(R.drawable.button_drawer)
        }
        image_background.setSlideListener(DrawerOffsetListener(this))
    }

    fun slideBy(offset: Int) {
        translateX(offset.toFloat())
    }

    fun slideBackBy(offset: Int) {
        translateX(-offset.toFloat())
    }

    // translationXBy adds to the current translation: 200 and then -200 ends at 0. A
    // ViewPropertyAnimator starts on its own, so no start() call is needed.
    private fun translateX(distance: Float) {
        animate().setInterpolator(AccelerateDecelerateInterpolator())
            .translationXBy(distance)
    }

    fun setupSlideListener() {
        // Slides only while opened and then marks the drawer closed, so later offsets are ignored
        // until something sets opened again.
        image_background.setSlideListener { offset ->
            if (opened) {
                slideBy(offset)
                opened = !opened
            }
        }
    }
}
