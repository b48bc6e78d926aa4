/*
 * Groups six rating and rank observers behind one object, so they share the same database
 * reference and auth instance.
 */
package com.lorretia.e.h.referral.observers

import com.lorretia.rating.primary.RatingCountObserver
import com.lorretia.rating.primary.RatingL3Observer
import com.lorretia.rating.primary.RatingLxObserver
import com.lorretia.rating.rank.RankCountObserver
import com.lorretia.rating.rank.RankL3Observer
import com.lorretia.rating.rank.RankLxObserver
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference

class ReferralObservers(database: DatabaseReference, auth: FirebaseAuth) {

    /**
     * Each property is built by lazy the first time it is read, and the same instance is returned
     * afterwards. Only the observers a caller actually touches are created.
     */
    val referralLevelThreeObserver : RatingL3Observer by lazy { RatingL3Observer(database, auth) }
    val referralLevelTenObserver : RatingLxObserver by lazy { RatingLxObserver(database, auth) }
    val referralChestsHundredObserver : RatingCountObserver by lazy { RatingCountObserver(database, auth) }

    /**
     * These three use the rank package types, one for each rating type above.
     */
    val referralLevelThreeToClaimObserver : RankL3Observer by lazy { RankL3Observer(database, auth) }
    val referralLevelTenToClaimObserver : RankLxObserver by lazy { RankLxObserver(database, auth) }
    val referralChestsHundredToClaimObserver : RankCountObserver by lazy { RankCountObserver(database, auth) }

}
