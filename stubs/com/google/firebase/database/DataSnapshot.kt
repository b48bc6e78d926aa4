// Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database): an immutable copy of a node.
package com.google.firebase.database

class DataSnapshot internal constructor(val ref: DatabaseReference, private val node: Any?) {
    val key: String? get() = ref.key

    /** Long/Double/String/Boolean, HashMap or ArrayList; null when the node does not exist. */
    val value: Any?
        @JvmName("value") get() = getValue()

    val children: Iterable<DataSnapshot>
        get() = (node as? Map<*, *>)?.map { (k, v) -> DataSnapshot(ref.child(k as String), v) } ?: emptyList()

    val childrenCount: Long get() = (node as? Map<*, *>)?.size?.toLong() ?: 0L

    fun exists() = node != null

    fun getValue(): Any? = Store.export(node)

    /** Maps the node onto the class through Gson (public fields/properties by name, @Exclude skipped). */
    fun <T> getValue(valueType: Class<T>): T? = Store.map(node, valueType)

    fun child(path: String) = DataSnapshot(ref.child(path), Store.at(node, Store.segments(path)))

    fun hasChild(path: String) = Store.at(node, Store.segments(path)) != null
}
