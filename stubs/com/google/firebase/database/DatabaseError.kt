// Stand-in for com.google.firebase.database.DatabaseError (Firebase Realtime Database).
package com.google.firebase.database

/**
 * The constructor is public here, while the library's is private.
 */
class DatabaseError(val code: Int, val message: String, val details: String = "") {
    fun toException() = DatabaseException("Firebase Database error: $message")

    override fun toString() = "DatabaseError: $message"
}
