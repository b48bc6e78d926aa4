package com.lorretia.core.helper.ads

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The coin chart's 30-day range, in seconds as CoinApi's range call takes it, and its daily points made from the
 * [time in ms, price] rows the call returns.
 */
object ChartHistoryUtil {
    private const val RANGE_SECONDS = 30 * 24 * 60 * 60L

    class DailyPoint(val date: String, var sum: Float = 0f, var count: Int = 0)

    fun currentTimestamp(): Long = System.currentTimeMillis() / 1000

    fun startOfRangeTimestamp(): Long = currentTimestamp() - RANGE_SECONDS

    fun toDailyPoints(prices: List<List<Float>>): List<DailyPoint> {
        val format = SimpleDateFormat("dd/MM", Locale.US)
        val days = LinkedHashMap<String, DailyPoint>()
        for (row in prices) {
            val date = format.format(Date(row[0].toLong()))
            val point = days.getOrPut(date) { DailyPoint(date) }
            point.sum += row[1]
            point.count++
        }
        return days.values.toList()
    }
}
