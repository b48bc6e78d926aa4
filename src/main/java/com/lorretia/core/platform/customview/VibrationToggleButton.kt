/*
 * Text button that switches between vibration-on and vibration-off labels and icons, starting in
 * the on state.
 */
package com.lorretia.core.platform.customview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import app.ext.setDrawableStartRes
import com.lorretia.R

class VibrationToggleButton
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet?
)  : AppCompatTextView(context, attrs) {

    private var vibrationOn = true

    init {
        setDrawableStartRes(R.drawable.ic_vibration_on)
        setText(R.string.vibration_on)
    }

    // Each click swaps the icon and text to the opposite state, flips vibrationOn, then passes the
    // new value. So the first click reports false.
    fun setOnToggleListener(onClicked: (vibrationOn: Boolean) -> Unit) {
        setOnClickListener {
            if (vibrationOn) {
                setDrawableStartRes(R.drawable.ic_vibration_off)
                setText(R.string.vibration_off)
            } else {
                setDrawableStartRes(R.drawable.ic_vibration_on)
                setText(R.string.vibration_on)
            }
            vibrationOn = !vibrationOn
            onClicked(vibrationOn)
        }
    }
}
