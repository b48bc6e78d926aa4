/*
 * View showing an icon and a text value over a fixed background. Initialisation inflates the
 * layout, then applies two fixed drawables and takes the icon from the first styled attribute. In
 * the editor these are set directly; at runtime they go through loadImage or setBackgroundRes.
 */
package com.lorretia.core.platform.customview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import app.ext.loadImage
import app.ext.setBackgroundRes
import com.lorretia.R
import kotlinx.android.synthetic.main.view_stat.view.*

class StatView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet?
) : ConstraintLayout(context, attrs) {

    // Setting null shows "0" on screen while the property keeps null. The initial empty string
    // never reaches the TextView, because an initialiser does not call the setter.
    var text: String? = ""
        set(value) {
            text_stat.text = value ?: 0.toString()
            field = value
        }

    init { initAttributes(attrs) }

    private fun initAttributes(attrs: AttributeSet?) {
        context.theme.obtainStyledAttributes(attrs, R.styleable.StatView, 0, 0).apply {
            try {
                LayoutInflater.from(context).inflate(R.layout.view_stat, this@StatView, true)
                if (isInEditMode) {
                    image_stat_background.setBackgroundResource(R.drawable.button_background)
                    text_stat.setBackgroundResource(R.drawable.background_booster_time)
                    image_stat_icon.setImageDrawable(getDrawable(0))
                } else {
                    image_stat_background.loadImage(R.drawable.button_background)
                    text_stat.setBackgroundRes(R.drawable.background_booster_time)
                    image_stat_icon.loadImage(getResourceId(0, -1))
                }
            } finally {
                recycle()
            }
        }
    }
}
