// Stand-in for com.google.firebase.database.ValueEventListener (Firebase Realtime Database).
package com.google.firebase.database

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)

    fun onCancelled(error: DatabaseError)
}
