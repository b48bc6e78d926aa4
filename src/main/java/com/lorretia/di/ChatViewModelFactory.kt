package com.lorretia.di

import com.lorretia.core.helper.billing.BillingHelper
import com.lorretia.shop.ShopPresenter
import com.lorretia.remote.IapVerifier
import com.google.firebase.database.DatabaseReference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ChatViewModelFactory {
    /**
     * Binds ShopPresenter. It takes DatabaseReference but not FirebaseAuth, plus BillingHelper and IapVerifier
     * from the scope.
     */
    val instance: (Scope, DefinitionParameters) -> ShopPresenter =
        { Scope: Scope, par: DefinitionParameters -> ShopPresenter(
            database = Scope.get<DatabaseReference>(), inAppBillingHelper = Scope.get<BillingHelper>(), inAppPurchaseRepository = Scope.get<IapVerifier>()
        ) }
}
