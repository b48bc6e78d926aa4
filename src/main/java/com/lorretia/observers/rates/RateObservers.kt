/*
 * Exposes lazily created rate and timestamp observers as public properties, so callers invoke
 * observe on them directly.
 */
package com.lorretia.observers.rates

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference

class RateObservers(database: DatabaseReference,
                    auth: FirebaseAuth) {

    val rateObserver by lazy { RateObserver(database, auth) }
    val timestampObserver by lazy { TimestampObserver(database, auth) }

}
