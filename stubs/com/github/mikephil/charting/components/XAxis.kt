// Stand-in for com.github.mikephil.charting.components.XAxis (MPAndroidChart 2.x).
package com.github.mikephil.charting.components

class XAxis : ComponentBase() {
    enum class XAxisPosition { TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE }

    var position = XAxisPosition.TOP
}
