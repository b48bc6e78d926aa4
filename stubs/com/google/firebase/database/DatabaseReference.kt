// Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database): a path in the in-memory tree.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DatabaseReference internal constructor(path: List<String>) : Query(path) {
    val key: String? get() = path.lastOrNull()

    fun child(pathString: String): DatabaseReference = DatabaseReference(path + Store.segments(pathString))

    /** Stores the value (a model object through Gson, skipping @Exclude fields); null removes the node. */
    fun setValue(value: Any?): Task<Void> {
        Store.write(path, value)
        return Tasks.forResult(null)
    }

    override fun equals(other: Any?) = other is DatabaseReference && other.path == path

    override fun hashCode() = path.hashCode()

    override fun toString() = "https://stand-in.firebaseio/" + path.joinToString("/")
}
