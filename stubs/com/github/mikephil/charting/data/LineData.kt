// Stand-in for com.github.mikephil.charting.data.LineData (MPAndroidChart 2.x): x labels and data sets.
package com.github.mikephil.charting.data

class LineData(xVals: List<String>?, dataSet: LineDataSet) {
    val xVals: List<String> = xVals ?: ArrayList()
    val dataSets: List<LineDataSet> = listOf(dataSet)
}
