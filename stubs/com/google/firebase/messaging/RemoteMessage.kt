// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging): a message held in a Bundle
// as FCM delivers it (data keys plain, notification title/body under "gcm.n.title"/"gcm.n.body").
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {
    val data: Map<String, String>
        get() = bundle.keySet().filter { !it.startsWith("google.") && !it.startsWith("gcm.") && it !in RESERVED }
            .mapNotNull { key -> bundle.getString(key)?.let { key to it } }.toMap()

    val notification: Notification?
        get() = if (bundle.keySet().any { it.startsWith("gcm.n.") || it.startsWith("gcm.notification.") }) Notification(bundle) else null

    class Notification internal constructor(bundle: Bundle) {
        val title: String? = bundle.getString("gcm.n.title") ?: bundle.getString("gcm.notification.title")
        val body: String? = bundle.getString("gcm.n.body") ?: bundle.getString("gcm.notification.body")
    }

    class Builder(to: String) {
        private val bundle = Bundle().apply { putString("google.to", to) }

        fun addData(key: String, value: String?) = apply { bundle.putString(key, value) }

        fun setData(data: Map<String, String>) = apply { data.forEach { (k, v) -> bundle.putString(k, v) } }

        fun build() = RemoteMessage(Bundle(bundle))
    }

    private companion object {
        val RESERVED = setOf("from", "message_type", "collapse_key")
    }
}
