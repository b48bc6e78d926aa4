/*
 * Supplies the Koin factory lambda that builds an EmailSender from the scope's DatabaseReference
 * and FirebaseAuth each time it is resolved, ignoring definition parameters.
 */
package com.lorretia.di

import com.lorretia.email.verify.EmailSender
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object EmailSenderFactory {
    val instance: (Scope, DefinitionParameters) -> EmailSender =
        { scope, _ -> EmailSender(
            database = scope.get<DatabaseReference>(), auth = scope.get<FirebaseAuth>()
        ) }
}
