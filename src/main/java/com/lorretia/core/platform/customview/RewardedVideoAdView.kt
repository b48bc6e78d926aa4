/*
 * View for a video ad button with a count of remaining ads. It inflates its layout and sets the
 * button background from the first styled attribute. In the editor the drawable is set directly;
 * at runtime it goes through setBackgroundRes, with -1 if the attribute is missing. Callers
 * register a click callback with setOnVideoAdClickListener and push counts through
 * updateRemaining.
 */
package com.lorretia.core.platform.customview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import app.ext.setBackgroundRes
import app.ext.setOnClick as setOnScaleClickListener
import com.lorretia.R
import kotlinx.android.synthetic.main.view_rewarded_video_ad.view.*
import org.koin.core.KoinComponent

class RewardedVideoAdView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet?
) : ConstraintLayout(context, attrs), KoinComponent {

    init { initAttributes(attrs) }

    private fun initAttributes(attrs: AttributeSet?) {
        context.theme.obtainStyledAttributes(attrs, R.styleable.RewardedVideoAdView, 0, 0).apply {
            try {
                LayoutInflater.from(context).inflate(R.layout.view_rewarded_video_ad, this@RewardedVideoAdView, true)
                if (isInEditMode) {
                    button_video_ad.background = getDrawable(0)
                } else {
                    button_video_ad.setBackgroundRes(getResourceId(0, -1))
                }
            } finally {
                recycle()
            }
        }
    }

    fun setOnVideoAdClickListener(onClicked: () -> Unit) {
        button_video_ad.setOnScaleClickListener { onClicked() }
    }

    // The text always shows the count, even 0 or a negative number, while the button is visible
    // only above 0. For example, 0 shows "0" and hides the button.
    fun updateRemaining(remaining: Int) {
        setRemaining(remaining)
        if (remaining > 0) {
            button_video_ad.visibility = View.VISIBLE
        } else {
            button_video_ad.visibility = View.GONE
        }
    }

    private fun setRemaining(remaining: Int) {
        text_ads_remaining.text = remaining.toString()
    }
}
