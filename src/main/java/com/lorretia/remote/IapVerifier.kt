/*
 * Sends a Play Billing purchase to the "iap" Firebase callable function for checking. The payload
 * holds the purchase's first SKU plus the package name, product id and token parsed from its
 * original JSON receipt. The outcome is reported through one of two callbacks.
 */
package com.lorretia.remote

import app.ext.parseJson
import com.android.billingclient.api.Purchase
import com.lorretia.R
import com.lorretia.billing.InAppPurchase
import com.lorretia.state.ErrorState
import com.google.firebase.functions.FirebaseFunctions
import java.io.IOException
import java.net.SocketTimeoutException

class IapVerifier {
    fun verifyPurchase(
        purchase: Purchase?,
        onSuccess: () -> Unit,
        onFailure: (ErrorState) -> Unit
    ) {
        val json = purchase?.originalJson
        val receipt = json?.parseJson(InAppPurchase::class.java)
        // A null purchase still sends a payload, with every value in it null.
        val payload = hashMapOf(
            "itemId" to purchase?.skus?.firstOrNull(),
            "receipt" to hashMapOf(
                "packageName" to receipt?.packageName,
                "productId" to receipt?.productId,
                "purchaseToken" to receipt?.purchaseToken
            )
        )
        FirebaseFunctions.getInstance().getHttpsCallable("iap").call(payload).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                onSuccess.invoke()
            } else {
                val exception = task.exception
                // Timeouts and other I/O failures map to the connection error message; any other
                // failure passes the raw exception through.
                if (exception is SocketTimeoutException || exception is IOException) {
                    onFailure.invoke(ErrorState(messageResId = R.string.internet_connection_error))
                } else {
                    onFailure.invoke(ErrorState(error = task.exception))
                }
            }
        }
    }
}
