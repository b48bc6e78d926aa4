// Stand-in for com.github.mikephil.charting.charts.LineChart (MPAndroidChart 2.x): a View that keeps the data and
// settings it is given and draws the first data set as a plain polyline.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.LineData

class LineChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    View(context, attrs, defStyle) {
    var data: LineData? = null
        set(value) {
            field = value
            invalidate()
        }
    val xAxis = XAxis()
    val axisLeft = YAxis()
    val axisRight = YAxis()
    val legend = Legend()
    private var description = "Description"
    private var descriptionColor = Color.BLACK
    private var drawGridBackground = true
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Stored only and never drawn here; MPAndroidChart paints the description text on the chart.
     */
    fun setDescription(desc: String) {
        description = desc
    }

    fun getDescription() = description

    fun setDescriptionColor(color: Int) {
        descriptionColor = color
    }

    fun setDrawGridBackground(enabled: Boolean) {
        drawGridBackground = enabled
    }

    /** No animation here: the chart is drawn at once. */
    fun animateX(durationMillis: Int) = invalidate()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Sets after the first are ignored here, while MPAndroidChart draws every data set.
        val set = data?.dataSets?.firstOrNull() ?: return
        val values = set.yVals
        if (values.size < 2 || width == 0 || height == 0) return
        val min = values.minOf { it.getVal() }
        val span = (values.maxOf { it.getVal() } - min).takeIf { it > 0f } ?: 1f
        val last = values.maxOf { it.xIndex }.coerceAtLeast(1)
        paint.color = set.getColor()
        paint.strokeWidth = set.getLineWidth() * resources.displayMetrics.density
        values.zipWithNext().forEach { (a, b) ->
            canvas.drawLine(a.xIndex * width / last.toFloat(), height - (a.getVal() - min) / span * height,
                b.xIndex * width / last.toFloat(), height - (b.getVal() - min) / span * height, paint)
        }
    }
}
