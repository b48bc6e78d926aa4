/*
 * Retrofit declarations of two GET requests relative to the client's base URL. One returns prices
 * as raw JsonObject, and the other returns a coin's market chart over a range, parsed into
 * HistoricalData.
 */
package com.lorretia.service.coinapi

import com.lorretia.model.HistoricalData
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path
import retrofit2.http.Query

interface CoinApi {

    /**
     * Prices for the given ids in the given currencies, parsed into JsonObject.
     */
    @Headers("Content-Type:application/json")
    @GET("simple/price")
    fun getSimplePrice(
        @Query("ids") ids: String,
        @Query("vs_currencies") currencies: String
    ): Call<JsonObject>

    /**
     * id fills the {id} path segment, while from and to are sent unchanged as Long query values.
     */
    @Headers("Content-Type:application/json")
    @GET("coins/{id}/market_chart/range")
    fun getMarketChartRange(
        @Path("id") id: String,
        @Query("vs_currency") vsCurrency: String,
        @Query("from") from: Long,
        @Query("to") to: Long
    ): Call<HistoricalData>

}
