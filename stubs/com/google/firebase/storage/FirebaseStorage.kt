// Stand-in for com.google.firebase.storage.FirebaseStorage (Cloud Storage for Firebase): an empty bucket.
package com.google.firebase.storage

class FirebaseStorage private constructor() {
    val reference: StorageReference get() = StorageReference("")

    fun getReference(location: String) = reference.child(location)

    companion object {
        private val instance = FirebaseStorage()
        @JvmStatic fun getInstance() = instance
    }
}
