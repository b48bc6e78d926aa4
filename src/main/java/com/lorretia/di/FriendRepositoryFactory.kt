package com.lorretia.di

import com.lorretia.email.verify.EmailSender
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object FriendRepositoryFactory {
    /**
     * Binds EmailSender with named arguments, so its constructor's parameter order can change
     * without touching this.
     */
    val instance: (Scope, DefinitionParameters) -> EmailSender =
        { Scope: Scope, par: DefinitionParameters -> EmailSender(
            database = Scope.get<DatabaseReference>(), auth = Scope.get<FirebaseAuth>()
        ) }
}
