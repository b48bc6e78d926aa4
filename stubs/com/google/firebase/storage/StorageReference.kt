// Stand-in for com.google.firebase.storage.StorageReference (Cloud Storage for Firebase): no file is ever found here,
// so every download fails with StorageException ERROR_OBJECT_NOT_FOUND.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class StorageReference internal constructor(val path: String) {
    val name: String get() = path.substringAfterLast('/')

    val downloadUrl: Task<Uri> get() = notFound()

    fun child(pathString: String) =
        StorageReference((path.split('/') + pathString.split('/')).filter { it.isNotEmpty() }.joinToString("/", "/"))

    fun getBytes(maxDownloadSizeBytes: Long): Task<ByteArray> = notFound()

    private fun <T> notFound(): Task<T> =
        Tasks.forException(StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "Object does not exist at location: $path"))
}
