package com.lorretia.di

import com.lorretia.core.helper.billing.BillingHelper
import com.lorretia.shop.ShopPresenter
import com.lorretia.remote.IapVerifier
import com.google.firebase.database.e_2
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ChatViewModelFactory {
    /**
     * Binds ShopPresenter. It takes e_2 but not FirebaseAuth, plus BillingHelper and IapVerifier
     * from the scope.
     */
    val instance: (Scope, DefinitionParameters) -> ShopPresenter =
        { Scope: Scope, par: DefinitionParameters -> ShopPresenter(
            db = Scope.get<e_2>(), billingHelper = Scope.get<BillingHelper>(), iapVerifier = Scope.get<IapVerifier>()
        ) }
}
