/*
 * Hands Koin a lambda that builds a ShopPresenter from the requesting scope, passing each resolved
 * object to the constructor by parameter name.
 */
package com.lorretia.di

import com.lorretia.core.helper.billing.BillingHelper
import com.lorretia.shop.ShopPresenter
import com.lorretia.remote.IapVerifier
import com.google.firebase.database.DatabaseReference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Definition parameters are ignored. Resolution fails when the lambda runs if any of the three
 * types has no definition.
 */
object ShopPresenterFactory {
    /**
     * Takes DatabaseReference, not FirebaseAuth, plus BillingHelper and IapVerifier
     * from the scope.
     */
    val instance: (Scope, DefinitionParameters) -> ShopPresenter =
        { scope, _ -> ShopPresenter(
            database = scope.get<DatabaseReference>(), inAppBillingHelper = scope.get<BillingHelper>(), inAppPurchaseRepository = scope.get<IapVerifier>()
        ) }
}
