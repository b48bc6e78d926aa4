/*
 * Supplies the root DatabaseReference of the Realtime Database at a fixed URL rather than the
 * app's default database.
 */
package com.lorretia.di

import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object FirebaseDatabaseFactory {

    fun create(id: Scope, params: DefinitionParameters): DatabaseReference {
        return FirebaseDatabase.getInstance("https://app-db.example/").reference
    }
}
