// Stand-in for com.google.firebase.storage.StorageException (Cloud Storage for Firebase).
package com.google.firebase.storage

class StorageException internal constructor(val errorCode: Int, message: String) : Exception(message) {
    companion object {
        const val ERROR_OBJECT_NOT_FOUND = -13010
    }
}
