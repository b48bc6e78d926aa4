// Stand-in for com.google.firebase.functions.HttpsCallableReference (Cloud Functions for Firebase client).
package com.google.firebase.functions

import com.google.android.gms.tasks.Task

class HttpsCallableReference internal constructor(private val name: String) {
    fun call(): Task<HttpsCallableResult> = FirebaseFunctions.call(name, null)

    fun call(data: Any?): Task<HttpsCallableResult> = FirebaseFunctions.call(name, data)
}
