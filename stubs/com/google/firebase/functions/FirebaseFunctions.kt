// Stand-in for com.google.firebase.functions.FirebaseFunctions (Cloud Functions for Firebase client): the game's server
// is not rebuilt; a callable answers with what is registered for its name (register, or the seed's "functions" object).
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseFunctions private constructor() {
    fun getHttpsCallable(name: String) = HttpsCallableReference(name)

    /** One call made by the app: the callable's name and the data it sent. */
    data class Call(val name: String, val data: Any?)

    companion object {
        private val instance = FirebaseFunctions()
        private val answers = ConcurrentHashMap<String, (Any?) -> Any?>()

        /** Every call made since the last reset, in order. */
        @JvmStatic val calls: MutableList<Call> = CopyOnWriteArrayList()

        @JvmStatic fun getInstance() = instance

        /** Answers calls of [name] with [answer] of the call's data; throw FirebaseFunctionsException (or any exception) to fail. */
        @JvmStatic fun register(name: String, answer: (Any?) -> Any?) {
            answers[name] = answer
        }

        @JvmStatic fun unregister(name: String) {
            answers.remove(name)
        }

        @JvmStatic fun reset() {
            answers.clear()
            calls.clear()
        }

        internal fun call(name: String, data: Any?): Task<HttpsCallableResult> {
            calls += Call(name, data)
            val answer = answers[name]
                ?: return Tasks.forException(FirebaseFunctionsException("NOT_FOUND", FirebaseFunctionsException.Code.NOT_FOUND, null))
            return try {
                Tasks.forResult(HttpsCallableResult(wire(answer(data))))
            } catch (e: Exception) {
                Tasks.forException(e)
            }
        }

        /** The answer as it arrives over the wire: HashMap, ArrayList, Int (Long when too big), Double, String, Boolean. */
        private fun wire(value: Any?): Any? = when (value) {
            null, is String, is Boolean -> value
            is Number -> value.toString().toLongOrNull()?.let { if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt() else it } ?: value.toDouble()
            is Map<*, *> -> HashMap<String, Any?>().apply { value.forEach { (k, v) -> put(k.toString(), wire(v)) } }
            is Iterable<*> -> ArrayList(value.map { wire(it) })
            is Array<*> -> ArrayList(value.map { wire(it) })
            is JsonObject -> HashMap<String, Any?>().apply { value.entrySet().forEach { (k, v) -> put(k, wire(v)) } }
            is JsonArray -> ArrayList(value.map { wire(it) })
            is JsonNull -> null
            is JsonPrimitive -> if (value.isBoolean) value.asBoolean else if (value.isNumber) wire(value.asNumber) else value.asString
            else -> wire(Gson().toJsonTree(value))
        }
    }
}
