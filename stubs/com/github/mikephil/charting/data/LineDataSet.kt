// Stand-in for com.github.mikephil.charting.data.LineDataSet (MPAndroidChart 2.x): the entries and their styling.
package com.github.mikephil.charting.data

import android.graphics.Color

class LineDataSet(yVals: List<Entry>?, val label: String?) {
    val yVals: List<Entry> = yVals ?: ArrayList()
    private var mColor = Color.rgb(140, 234, 255)
    private var mCircleColor = Color.rgb(140, 234, 255)
    private var mValueTextColor = Color.BLACK
    private var mLineWidth = 2.5f

    val entryCount: Int get() = yVals.size

    fun setColor(color: Int) {
        mColor = color
    }

    fun getColor() = mColor

    fun setCircleColor(color: Int) {
        mCircleColor = color
    }

    fun setValueTextColor(color: Int) {
        mValueTextColor = color
    }

    fun setLineWidth(width: Float) {
        mLineWidth = width.coerceIn(0.2f, 10f)
    }

    fun getLineWidth() = mLineWidth
}
