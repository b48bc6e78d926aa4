/*
 * Forwards the keys of children removed from the t node to observers. observe registers the
 * observer and detaches any earlier child listener. It hooks owner destruction to detach the
 * current one. It then attaches a new ChildEventListener whose removal callback passes the key to
 * update.
 */
package com.lorretia.trades

import android.content.ContentValues.TAG
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.lorretia.livedata.LiveDataHolder
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference

class TradeEventsObserver(
    private val database: DatabaseReference
) : LiveDataHolder<String?>() {

    /**
     * The listener most recently attached by observe; it is null before the first call. The
     * destroy hook reads this field when ON_DESTROY arrives, not when the hook was added, so it
     * detaches whichever listener is current at that moment.
     */
    private var listener: ChildEventListener? = null

    /**
     * Only removals reach observers, as the removed child's key; adds, changes and moves are just
     * logged. One database listener is held: a later call replaces it, and it goes when the owner
     * is destroyed.
     */
    override fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<String?>) {
        super.observe(lifecycleOwner, observer)
        listener?.let { database.child("t").removeEventListener(it) }
        lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) listener?.let { database.child("t").removeEventListener(it) } })
        listener = database.child("t").addChildEventListener(object: ChildEventListener{
            override fun onCancelled(databaseError: DatabaseError) {
                // Cancellation only logs a warning; observers receive no value.
                Log.w(TAG, "postComments:onCancelled", databaseError.toException())
            }

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                Log.d(TAG, "onChildAdded:" + dataSnapshot.key!!)

            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                Log.d(TAG, "onChildChanged: "+dataSnapshot.key)

            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                Log.d(TAG, "onChildMoved:" + dataSnapshot.key!!)

            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                // Each removal replaces the held value with that child's key, so observers see the
                // removed trade's id, never its contents.
                update(dataSnapshot.key)

            }

        })
    }
}
