/*
 * Publishes the pair of quest lists built by ProgressSnapshotListener. observe registers the
 * observer, then attaches a new value listener on the q node. That listener reads database and
 * playerUid back from this object, which is why database is internal.
 */
package com.lorretia.quests

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.lorretia.livedata.auth.PlayerLiveData
import com.lorretia.model.PlayerQuest
import com.lorretia.model.Quest
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference

class QuestsObserver(
    internal val database: DatabaseReference,
    auth: FirebaseAuth
) : PlayerLiveData<Pair<List<Quest>, List<PlayerQuest>>>(auth) {

    override fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<Pair<List<Quest>, List<PlayerQuest>>>) {
        super.observe(lifecycleOwner, observer)
        database.child("q")
            .addValueEventListener(ProgressSnapshotListener(this))
    }
}
