/*
 * Supplies the root StorageReference of the default FirebaseStorage bucket, which FirebaseModule
 * binds as a single.
 */
package com.lorretia.di

import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object FirebaseStorageFactory {

    fun create(id: Scope, params: DefinitionParameters): StorageReference {
        return FirebaseStorage.getInstance().reference
    }
}
