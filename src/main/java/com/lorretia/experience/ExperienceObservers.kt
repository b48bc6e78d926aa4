/*
 * Gives callers one entry point for experience values: the total is read from the database for the
 * player identified by playerUid, and gained experience is whatever was last passed to
 * updateGained.
 */
package com.lorretia.experience

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference

class ExperienceObservers(
    database: DatabaseReference,
    auth: FirebaseAuth,
) {

    /**
     * Lazy, so this observer and its database listener exist only once observeTotal is first
     * called.
     */
    private val totalExperienceObserver by lazy { TotalExperienceObserver(database, auth) }
    private val gainedExperienceObserver by lazy { GainedExperienceObserver() }

    fun observeGained(lifecycleOwner: LifecycleOwner, observer: Observer<Int?>) {
        gainedExperienceObserver.observe(lifecycleOwner, observer)
    }

    fun observeTotal(lifecycleOwner: LifecycleOwner, observer: Observer<Long>) {
        totalExperienceObserver.observe(lifecycleOwner, observer)
    }

    fun updateGained(gainedExperience: Int?) {
        gainedExperienceObserver.update(gainedExperience)
    }

}
