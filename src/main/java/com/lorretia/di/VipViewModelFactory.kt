/*
 * Hands Koin a lambda that builds a VipViewModel from the requesting scope, passing billing,
 * verification and server-time objects by name.
 */
package com.lorretia.di

import com.lorretia.core.helper.billing.BillingHelper
import com.lorretia.vip.VipViewModel
import com.lorretia.remote.IapVerifier
import com.lorretia.remote.ServerTimeFetcher
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Definition parameters are ignored. Resolution fails when the lambda runs if any of the three
 * types has no definition.
 */
object VipViewModelFactory {
    /**
     * Binds VipViewModel. It needs neither DatabaseReference nor FirebaseAuth, only BillingHelper, IapVerifier
     * and ServerTimeFetcher.
     */
    val instance: (Scope, DefinitionParameters) -> VipViewModel =
        { scope, _ -> VipViewModel(
            inAppBillingHelper = scope.get<BillingHelper>(), inAppPurchaseRepository = scope.get<IapVerifier>(), mainServerRepository = scope.get<ServerTimeFetcher>()
        ) }
}
