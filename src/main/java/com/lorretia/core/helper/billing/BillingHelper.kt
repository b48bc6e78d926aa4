/*
 * Wraps the Play Billing client for one-time (INAPP) products. It builds one client lazily,
 * connects and fetches product details sorted by price, starts a purchase flow for one product ID,
 * and consumes purchases by token. A bought item reaches purchasesUpdatedListener, which consumes
 * it before reporting it to purchaseListener. Most failures reach the listeners as an optional
 * string resource from rcToResult. Every call on billingClient is null-safe, so initBillingClient
 * must run first, and only connectAndQueryProducts starts the connection the other calls rely on.
 */
package com.lorretia.core.helper.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.lorretia.R

@Suppress("UNUSED_PARAMETER")
class BillingHelper {

    /**
     * Created once by initBillingClient and reused. While it is null, every call made through it
     * is skipped without notifying any listener.
     */
    private var billingClient: BillingClient? = null

    /**
     * Receives the outcome of flows started by launchPurchaseFlow; if it is left unset, results
     * and errors are dropped.
     */
    var purchaseListener: PurchaseListener? = null

    /**
     * Registered on the client in initBillingClient, so it fires for every purchase update that
     * client delivers.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        when (billingResult.responseCode) {
            RcKeys.OK -> {
                // Only the first entry is looked at; a null list gives null, which fails the state
                // check below.
                val purchase = purchases?.get(0)
                // Pending and other states get no callback. The item is consumed before onPurchase
                // so that it can be bought again.
                if (purchase?.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    consumeToken(purchase.purchaseToken, object : ConsumeListener {
                        override fun onSuccess() {
                            purchaseListener?.onPurchase(purchase)
                        }

                        override fun onError(messageRes: Int?) {
                            purchaseListener?.onError(messageRes)
                        }
                    })
                }
            }
            // The product is still held from an earlier purchase, so the first owned in-app
            // purchase is consumed. EmptyConsumeListener ignores success, and only errors reach
            // purchaseListener.
            RcKeys.ITEM_ALREADY_OWNED -> {
                consumeFirstOwned(object : EmptyConsumeListener() {
                    override fun onError(messageRes: Int?) {
                        purchaseListener?.onError(messageRes)
                    }
                })
            }
            else -> purchaseListener?.onError(rcToResult(billingResult.responseCode))
        }
    }

    internal fun setConnected(isConnected: Boolean) {
    }

    /**
     * Parameters are built only when a token exists. A null token or a missing client ends the
     * call with listener never called.
     */
    private fun consumeToken(token: String?, listener: ConsumeListener) {
        var consumeParams =
            token?.let { ConsumeParams.newBuilder().setPurchaseToken(it).build() }
        if (consumeParams != null) {
            billingClient?.consumeAsync(consumeParams, ConsumeCallback(listener))
        }
    }

    /**
     * Asks for one-time products with the given IDs; ProductDetailsCallback sorts the results and
     * passes them on.
     */
    private fun queryProductDetails(ids: List<String>, listener: ProductsListener) {
        val productIds = ArrayList(ids)
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(productIds)
            .setType(SkuType.INAPP)
            .build()
        billingClient?.querySkuDetailsAsync(params, ProductDetailsCallback(listener))
    }

    /**
     * Uses the library's synchronous purchases query and checks for code 0 (RcKeys.OK). Only the
     * first owned purchase is consumed. A failed query, an empty list or a missing client leaves
     * listener uncalled.
     */
    private fun consumeFirstOwned(listener: ConsumeListener) {
        val pr = billingClient?.queryPurchases(SkuType.INAPP)
        if (pr?.responseCode == 0) {
            pr.purchasesList.let {
                if (it?.isNotEmpty() == true) {
                    consumeToken(it[0].purchaseToken, listener)
                }
            }
        }
    }

    /**
     * A second call keeps the first client and ignores the new context. enablePendingPurchases
     * lets purchases arrive in the PENDING state, and the OK branch above skips that state.
     */
    internal fun initBillingClient(context: Context) {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(purchasesUpdatedListener)
                .build()
        }
    }

    /**
     * A billing flow needs a SkuDetails object, so the single ID is queried first and the purchase
     * screen opens from the callback. The outcome arrives in purchasesUpdatedListener, not here.
     */
    fun launchPurchaseFlow(activity: Activity, productId: String?) {
        val requestBuilder = SkuDetailsParams.newBuilder()
        val productList = listOf(productId)

        val request = requestBuilder.setSkusList(productList).setType(SkuType.INAPP).build()
        billingClient?.querySkuDetailsAsync(request, SkuDetailsResponseListener { billingResult: BillingResult, skuDetailsList: List<SkuDetails>? ->
            if (billingResult.responseCode == 0) {
                // Indexes the returned details by SKU so the requested ID can be picked out. If
                // that ID is missing or null, params stays null and no flow starts.
                val skusResults = hashMapOf<String, SkuDetails>()
                skuDetailsList?.forEach { skusResults[it.sku] = it }
                val orderedSkus = skusResults[productId]
                val params = if (orderedSkus != null) {
                    BillingFlowParams.newBuilder().setSkuDetails(orderedSkus).build()
                } else {
                    null
                }
                params?.let {
                    billingClient?.launchBillingFlow(activity, it)
                }
            }
        })
    }

    /**
     * Builds the client if needed and consumes the first owned purchase. It does not connect, so
     * it depends on an earlier connectAndQueryProducts having finished setup.
     */
    fun connectAndConsume(context: Context?, consumeListener: ConsumeListener) {
        if (context != null) {
            initBillingClient(context)
        }
        consumeFirstOwned(consumeListener)
    }

    /**
     * A null context fails at once with a null message. Otherwise it connects and queries details
     * once setup returns code 0. A non-zero setup code or a disconnect leaves
     * productsResponseListener uncalled.
     */
    fun connectAndQueryProducts(context: Context?, ids: List<String>, productsResponseListener: ProductsListener) {
        if (context == null) {
            productsResponseListener.onError(null)
        } else {
            initBillingClient(context)
            billingClient?.startConnection(object : BillingClientStateListener {
                override fun onBillingServiceDisconnected() {
                }

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == 0) {
                        setConnected(true)
                        queryProductDetails(ids, productsResponseListener)
                    }
                }

            })
        }
    }

    /**
     * Adapts the library's consume callback to ConsumeListener; any code other than OK becomes an
     * optional message resource.
     */
    private class ConsumeCallback(
        val consumeListener: ConsumeListener
    ) : ConsumeResponseListener {

        override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
            when (billingResult.responseCode) {
                RcKeys.OK -> {
                    consumeListener.onSuccess()
                }
                else -> consumeListener.onError(rcToResult(billingResult.responseCode))
            }
        }
    }

    private class ProductDetailsCallback(
        val productsListener: ProductsListener
    ) : SkuDetailsResponseListener {

        /**
         * Sorts in place by price in micros, cheapest first: 990000 comes before 4990000. OK with
         * a null list is reported as an error whose message is null, because rcToResult(OK) is
         * null.
         */
        override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
            val responseCode = billingResult.responseCode
            if (responseCode == RcKeys.OK && skuDetailsList != null) {
                if (skuDetailsList.size > 1) {
                    skuDetailsList.sortBy { it.priceAmountMicros }
                }
                productsListener.onSuccess(skuDetailsList)
            } else {
                productsListener.onError(rcToResult(responseCode))
            }
        }

    }

    companion object {

        /**
         * Turns a response code into a string resource for display. OK and unlisted codes map to
         * null, so every caller must accept a null message.
         */
        private fun rcToResult(rcResult: Int): Int? {
            return when (rcResult) {
                RcKeys.OK -> null
                RcKeys.SERVICE_DISCONNECTED -> R.string.service_disconnected
                RcKeys.FEATURE_NOT_SUPPORTED -> R.string.feature_not_supported
                RcKeys.SERVICE_UNAVAILABLE -> R.string.service_unavailable
                RcKeys.BILLING_UNAVAILABLE -> R.string.billing_unavailable
                RcKeys.ITEM_UNAVAILABLE -> R.string.item_unavailable
                RcKeys.DEVELOPER_ERROR -> R.string.developer_error
                RcKeys.FATAL_ERROR -> R.string.fatal_error
                RcKeys.ITEM_ALREADY_OWNED -> R.string.item_already_owned
                else -> null
            }
        }

        /**
         * Response code values this class compares the library's results against.
         */
        private object RcKeys {
            const val SERVICE_DISCONNECTED = -1
            const val FEATURE_NOT_SUPPORTED = -2
            const val OK = 0
            const val SERVICE_UNAVAILABLE = 2
            const val BILLING_UNAVAILABLE = 3
            const val ITEM_UNAVAILABLE = 4
            const val DEVELOPER_ERROR = 5
            const val FATAL_ERROR = 6
            const val ITEM_ALREADY_OWNED = 7
        }
    }
}
