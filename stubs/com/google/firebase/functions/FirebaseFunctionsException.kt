// Stand-in for com.google.firebase.functions.FirebaseFunctionsException (Cloud Functions for Firebase client).
package com.google.firebase.functions

class FirebaseFunctionsException @JvmOverloads constructor(
    message: String,
    val code: Code,
    val details: Any?,
    cause: Throwable? = null
) : Exception(message, cause) {
    enum class Code {
        OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS, PERMISSION_DENIED,
        RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE, UNIMPLEMENTED, INTERNAL, UNAVAILABLE, DATA_LOSS,
        UNAUTHENTICATED
    }
}
