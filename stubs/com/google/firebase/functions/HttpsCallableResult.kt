// Stand-in for com.google.firebase.functions.HttpsCallableResult (Cloud Functions for Firebase client).
package com.google.firebase.functions

class HttpsCallableResult internal constructor(val data: Any?)
