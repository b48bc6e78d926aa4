/*
 * Bundles the three badge holders, each built on first access with the shared database reference
 * and auth, then reused afterwards.
 */
package com.lorretia.livedata.badges

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference

class BadgeObservers(database: DatabaseReference, auth: FirebaseAuth) {
    val badgeGoldObserver: GoldBadgeLiveData by lazy{ GoldBadgeLiveData(database, auth) }

    val badgeXpObserver: XpBadgeLiveData by lazy{ XpBadgeLiveData(database, auth) }

    val badgePhmObserver: PhmBadgeLiveData by lazy{ PhmBadgeLiveData(database, auth) }
}
