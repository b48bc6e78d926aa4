// Stand-in for com.google.firebase.database.Query (Firebase Realtime Database): listeners and limitToLast on the in-memory tree.
package com.google.firebase.database

open class Query internal constructor(internal val path: List<String>, internal val limit: Int? = null) {
    val ref: DatabaseReference get() = DatabaseReference(path)

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        Store.listen(Registration(this, listener, null))
        return listener
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = Store.once(this, listener)

    fun addChildEventListener(listener: ChildEventListener): ChildEventListener {
        Store.listen(Registration(this, null, listener))
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) = Store.remove(this, listener)

    fun removeEventListener(listener: ChildEventListener) = Store.remove(this, listener)

    /**
     * This stub accepts any limit, while the library throws IllegalArgumentException for a limit
     * below 1 or when a limit is already set.
     */
    fun limitToLast(limit: Int): Query = Query(path, limit)
}
