// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database): FirebaseDatabase and the
// in-memory JSON tree (one per process) behind every reference. Seed/reset it through com.google.firebase.StandIn.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.util.TreeMap

class FirebaseDatabase private constructor() {
    val reference: DatabaseReference get() = DatabaseReference(emptyList())

    fun getReference(path: String): DatabaseReference = reference.child(path)

    companion object {
        private val instance = FirebaseDatabase()
        @JvmStatic fun getInstance(): FirebaseDatabase = instance
        // The URL is ignored here and the one in-memory tree is returned; Firebase gives the
        // instance of the database at that URL.
        @JvmStatic fun getInstance(url: String): FirebaseDatabase = instance
    }
}

internal class Registration(val query: Query, val value: ValueEventListener?, val child: ChildEventListener?) {
    var last: Any? = null
}

/** The tree: nodes are key-ordered maps, leaves String/Long/Double/Boolean; every write copies the changed path. */
internal object Store {
    private var root: Any? = null
    private val registrations = ArrayList<Registration>()
    private val gson = GsonBuilder().setExclusionStrategies(object : ExclusionStrategy {
        // Only an @Exclude on the field counts here; one on a getter or setter, which Firebase's
        // own mapping honors, keeps nothing out.
        override fun shouldSkipField(f: FieldAttributes) = f.getAnnotation(Exclude::class.java) != null
        override fun shouldSkipClass(clazz: Class<*>) = false
    }).registerTypeAdapterFactory(PlainObjects).create()

    /** A model's fields typed Object get the node in Firebase's plain form (HashMap, ArrayList, Long), not Gson's. */
    private object PlainObjects : TypeAdapterFactory {
        override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T> {
            val delegate = gson.getDelegateAdapter(this, type)
            if (type.rawType.classLoader == null) return delegate
            val fields = type.rawType.declaredFields.filter { it.type == Any::class.java }.onEach { it.isAccessible = true }
            if (fields.isEmpty()) return delegate
            return object : TypeAdapter<T>() {
                override fun write(out: JsonWriter, value: T) = delegate.write(out, value)
                override fun read(reader: JsonReader): T? = delegate.read(reader)?.also { v -> fields.forEach { it.set(v, export(toTree(it.get(v)))) } }
            }
        }
    }

    val keyOrder = Comparator<String> { a, b ->
        val x = intKey(a)
        val y = intKey(b)
        when {
            x != null && y != null -> x.compareTo(y)
            x != null -> -1
            y != null -> 1
            else -> a.compareTo(b)
        }
    }

    private fun intKey(s: String): Int? = if (Regex("-?(0|[1-9][0-9]*)").matches(s)) s.toIntOrNull() else null

    fun segments(path: String) = path.split('/').filter { it.isNotEmpty() }

    fun at(node: Any?, path: List<String>): Any? = path.fold(node) { n, key -> (n as? Map<*, *>)?.get(key) }

    @Synchronized fun read(query: Query): Any? {
        val node = at(root, query.path)
        val limit = query.limit
        if (limit == null || node !is Map<*, *>) return node
        @Suppress("UNCHECKED_CAST")
        return newNode().apply { (node as Map<String, Any>).entries.toList().takeLast(limit).forEach { put(it.key, it.value) } }
    }

    @Synchronized fun write(path: List<String>, value: Any?) {
        root = put(root, path, 0, toTree(value))
        registrations.filter { related(it.query.path, path) }.forEach { fire(it, false) }
    }

    @Synchronized fun listen(registration: Registration) {
        registrations += registration
        fire(registration, true)
    }

    @Synchronized fun once(query: Query, listener: ValueEventListener) {
        val data = read(query)
        post { listener.onDataChange(DataSnapshot(query.ref, data)) }
    }

    @Synchronized fun remove(query: Query, listener: Any) {
        registrations.removeAll { it.query.path == query.path && (it.value === listener || it.child === listener) }
    }

    @Synchronized fun clear() {
        root = null
        registrations.clear()
    }

    @Synchronized private fun live(registration: Registration) = registration in registrations

    private fun related(a: List<String>, b: List<String>) = a.size <= b.size && b.subList(0, a.size) == a || b.size < a.size && a.subList(0, b.size) == b

    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    @Suppress("UNCHECKED_CAST")
    private fun fire(r: Registration, first: Boolean) {
        val now = read(r.query)
        val old = r.last
        if (!first && now == old) return
        r.last = now
        val ref = r.query.ref
        r.value?.let { l -> post { if (live(r)) l.onDataChange(DataSnapshot(ref, now)) } }
        r.child?.let { l ->
            val before = old as? Map<String, Any> ?: emptyMap()
            val after = now as? Map<String, Any> ?: emptyMap()
            post {
                if (live(r)) {
                    before.forEach { (k, v) -> if (k !in after) l.onChildRemoved(DataSnapshot(ref.child(k), v)) }
                    var previous: String? = null
                    after.forEach { (k, v) ->
                        if (k !in before) l.onChildAdded(DataSnapshot(ref.child(k), v), previous)
                        else if (v != before[k]) l.onChildChanged(DataSnapshot(ref.child(k), v), previous)
                        previous = k
                    }
                }
            }
        }
    }

    private fun newNode() = TreeMap<String, Any>(keyOrder)

    @Suppress("UNCHECKED_CAST")
    private fun put(node: Any?, path: List<String>, i: Int, value: Any?): Any? {
        if (i == path.size) return value
        val copy = newNode().apply { (node as? Map<String, Any>)?.let { putAll(it) } }
        val child = put(copy[path[i]], path, i + 1, value)
        if (child == null) copy.remove(path[i]) else copy[path[i]] = child
        return copy.takeIf { it.isNotEmpty() }
    }

    private fun node(entries: List<Pair<String, Any?>>): Any? =
        newNode().apply { entries.forEach { (k, v) -> if (v != null) put(k, v) } }.takeIf { it.isNotEmpty() }

    /** Integral numbers become Long, others Double, as the server stores them. */
    private fun number(n: Number): Any {
        n.toString().toLongOrNull()?.let { return it }
        val d = n.toDouble()
        return if (d == Math.floor(d) && Math.abs(d) < 9.0E15) d.toLong() else d
    }

    fun toTree(value: Any?): Any? = when (value) {
        null, is JsonNull -> null
        is String, is Boolean -> value
        is Char -> value.toString()
        is Number -> number(value)
        is Map<*, *> -> node(value.entries.map { it.key.toString() to toTree(it.value) })
        is Iterable<*> -> node(value.mapIndexed { i, v -> i.toString() to toTree(v) })
        is Array<*> -> node(value.mapIndexed { i, v -> i.toString() to toTree(v) })
        is JsonObject -> node(value.entrySet().map { it.key to toTree(it.value) })
        is JsonArray -> node(value.mapIndexed { i, v -> i.toString() to toTree(v) })
        is JsonPrimitive -> if (value.isBoolean) value.asBoolean else if (value.isNumber) number(value.asNumber) else value.asString
        is Enum<*> -> value.name
        else -> toTree(gson.toJsonTree(value))
    }

    /** The public form of a node: HashMap, or ArrayList when the keys are array indexes (Firebase's rule). */
    fun export(node: Any?): Any? {
        if (node !is Map<*, *>) return node
        val indexes = node.keys.map { intKey(it as String) }
        if (indexes.all { it != null && it >= 0 } && indexes.maxOf { it!! } < 2 * node.size)
            return ArrayList<Any?>().apply { for (i in 0..indexes.maxOf { it!! }) add(export(node[i.toString()])) }
        return HashMap<String, Any?>().apply { node.forEach { (k, v) -> put(k as String, export(v)) } }
    }

    private fun json(value: Any?): JsonElement = when (value) {
        null -> JsonNull.INSTANCE
        is Map<*, *> -> JsonObject().apply { value.forEach { (k, v) -> add(k as String, json(v)) } }
        is List<*> -> JsonArray().apply { value.forEach { add(json(it)) } }
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        else -> JsonPrimitive(value.toString())
    }

    fun <T> map(node: Any?, type: Class<T>): T? {
        if (node == null) return null
        val value = export(node)
        val raw: Class<*> = type
        @Suppress("UNCHECKED_CAST")
        if ((raw as Class<Any>).kotlin.javaObjectType.isInstance(value)) return value as T
        try {
            // Gson fills every non-transient field, private ones too, and ignores getters and
            // setters, while Firebase's class mapping uses public fields and bean getters and
            // setters and needs a no-argument constructor.
            return gson.fromJson(json(value), type)
        } catch (e: RuntimeException) {
            throw DatabaseException("Failed to convert value to " + type.name, e)
        }
    }
}
