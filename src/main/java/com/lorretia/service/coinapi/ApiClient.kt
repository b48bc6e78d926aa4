package com.lorretia.service.coinapi

import android.os.Handler
import android.os.Looper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit client of [CoinApi]. Its base URL is the setting "coin.api.url" (a system property), else the public
 * coin-price API whose requests CoinApi makes.
 */
object ApiClient {
    private const val DEFAULT_BASE_URL = "https://api.coingecko.com/api/v3/"

    fun getApi(): CoinApi = Retrofit.Builder()
            .baseUrl(System.getProperty("coin.api.url") ?: DEFAULT_BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            // Answers reach the callbacks on the main thread, as on Android, where the view models publish them.
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .build()
            .create(CoinApi::class.java)
}
