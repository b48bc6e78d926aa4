/*
 * Wraps price data as a list of rows, each a list of floats.
 */
package com.lorretia.model

data class HistoricalData(val prices: List<List<Float>>)
