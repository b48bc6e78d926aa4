package com.lorretia.di

import com.lorretia.referral.ReferralCodeViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ReferralCodeViewModelFactory {
    /**
     * Binds ReferralCodeViewModel as a plain factory, so each caller gets its own instance.
     */
    val instance: (Scope, DefinitionParameters) -> ReferralCodeViewModel =
        { scope, _ -> ReferralCodeViewModel(
            database = scope.get<DatabaseReference>(), auth = scope.get<FirebaseAuth>()
        ) }
}
