package com.lorretia.di

import com.lorretia.referral.ReferralViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ReferralViewModelFactory {
    /**
     * Binds ReferralViewModel. It resolves DatabaseReference and FirebaseAuth like ReferralCodeViewModel does, but under a
     * separate type key.
     */
    val instance: (Scope, DefinitionParameters) -> ReferralViewModel =
        { scope, _ -> ReferralViewModel(
            database = scope.get<DatabaseReference>(), auth = scope.get<FirebaseAuth>()
        ) }
}
