// Stand-in for com.github.mikephil.charting.data.Entry (MPAndroidChart 2.x): a value at an x index.
package com.github.mikephil.charting.data

open class Entry(private var mVal: Float, var xIndex: Int) {
    fun getVal() = mVal

    fun setVal(value: Float) {
        mVal = value
    }
}
