// Stand-in for com.github.mikephil.charting.components.ComponentBase (MPAndroidChart 2.x): what an axis or legend keeps.
package com.github.mikephil.charting.components

import android.graphics.Color

abstract class ComponentBase {
    private var mTextColor = Color.BLACK

    var isEnabled = true

    fun setTextColor(color: Int) {
        mTextColor = color
    }

    fun getTextColor() = mTextColor
}
