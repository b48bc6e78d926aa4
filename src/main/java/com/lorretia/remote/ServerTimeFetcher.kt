/*
 * Calls the "gt" Firebase callable function and passes its timestamp field, as a Long, to
 * onSuccess; on failure nothing is called.
 */
package com.lorretia.remote

import com.google.firebase.functions.FirebaseFunctions
import java.util.HashMap

class ServerTimeFetcher {
    fun fetchServerTime(onSuccess: (Long) -> Unit) {
        FirebaseFunctions.getInstance().getHttpsCallable("gt").call().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val data = task.result?.data as HashMap<*, *>
                onSuccess.invoke(data["timestamp"] as Long)
            }
        }
    }
}
