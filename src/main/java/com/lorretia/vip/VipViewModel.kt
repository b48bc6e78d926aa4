/*
 * Links the VIP screen to billing, purchase verification and the server. initBilling queries the
 * "vip_membership" product and installs a purchase listener. It must run before launchPurchase,
 * which starts the flow for that same SKU. Results reach the fragment only through updateState:
 * the loaded product, a purchase that passed or failed verification, or a billing error.
 */
package com.lorretia.vip

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.lorretia.core.helper.billing.BillingHelper
import com.lorretia.core.helper.billing.ProductsListener
import com.lorretia.core.helper.billing.PurchaseListener
import com.lorretia.remote.IapVerifier
import com.lorretia.remote.ServerTimeFetcher
import com.lorretia.state.ErrorState
import com.lorretia.state.ViewState
import com.lorretia.base.ViewStateViewModel
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult

class VipViewModel(
    private val inAppBillingHelper: BillingHelper,
    private val inAppPurchaseRepository: IapVerifier,
    private val mainServerRepository: ServerTimeFetcher,
) : ViewStateViewModel() {

    class ProductLoaded(val product: SkuDetails) : ViewState()
    class PurchaseSucceeded : ViewState()
    class PurchaseFailed : ViewState()


    fun initBilling(context: Context?) {
        val productListener = object : ProductsListener {
            override fun onSuccess(products: List<SkuDetails>) {
                // Only one SKU is queried, so the first entry is the one published.
                updateState(ProductLoaded(products[0]))
            }

            override fun onError(errorCode: Int?) {
            updateState(ErrorState(messageResId = errorCode))
            }
        }
        val skuList = arrayListOf("vip_membership")
        inAppBillingHelper.connectAndQueryProducts(
            context,
            skuList,
            productListener
        )
        val purchaseListener = object : PurchaseListener {
            override fun onError(errorCode: Int?) {
                updateState(PurchaseFailed())
            }

            override fun onPurchase(purchase: Purchase?) {
                // A billing purchase counts as a success only after the verifier accepts it; a
                // rejection publishes the verifier's own error state.
                inAppPurchaseRepository.verifyPurchase(purchase,
                    onSuccess = { updateState(PurchaseSucceeded())},
                    onFailure = {errorState -> updateState(errorState)}
                )
            }
        }
        /**
         * Purchase results for any launched flow reach this listener, so launchPurchase depends on
         * this assignment having run.
         */
        inAppBillingHelper.purchaseListener = purchaseListener
    }

    fun fetchServerTime(onSuccess: (Long) -> Unit) {
        mainServerRepository.fetchServerTime(onSuccess)
    }

    fun launchPurchase(activity: Activity) {
        inAppBillingHelper.launchPurchaseFlow(activity, "vip_membership")
    }

    fun callServerFunction() {
        // Calls the "rv" callable with no arguments and discards its result.
        FirebaseFunctions.getInstance().getHttpsCallable("rv").call().addOnCompleteListener(
            EmptyCompleteListener
        )

    }

    /**
     * A shared no-op listener, so the callable's result and any failure are ignored.
     */
    object EmptyCompleteListener : OnCompleteListener<HttpsCallableResult> {
        override fun onComplete(task: Task<HttpsCallableResult>) {}
    }
}
