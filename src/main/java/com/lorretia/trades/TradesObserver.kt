/*
 * Keeps the newest 500 children of the t node as a list of TradesModel for observers. observe
 * registers the observer and detaches any earlier value listener. It arranges removal of the
 * current listener on owner destruction. It then attaches a new listener that rebuilds tradesList
 * from each full snapshot and publishes it with updateParseList.
 */
package com.lorretia.trades

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.lorretia.livedata.LiveDataHolder
import com.lorretia.model.trades.TradesModel
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

class TradesObserver(private val database: DatabaseReference) : LiveDataHolder<List<TradesModel>>() {

    /**
     * Public and mutable, and cleared and refilled in place on every data change, so
     * updateParseList receives the same list object each time.
     */
    val tradesList = mutableListOf<TradesModel>()
    private var listener: ValueEventListener? = null

    /**
     * Holds one database listener: a later call replaces it, and it goes when the owner is destroyed.
     */
    override fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<List<TradesModel>>) {
        super.observe(lifecycleOwner, observer)
        listener?.let { database.child("t").limitToLast(500).removeEventListener(it) }
        lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) listener?.let { database.child("t").limitToLast(500).removeEventListener(it) } })
        listener = database
            .child("t")
            .limitToLast(500)
            .addValueEventListener(object: ValueEventListener {

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // Clearing first lets trades that dropped out of the newest 500 disappear from
                    // the list.
                    tradesList.clear()

                    // A child that does not map to TradesModel, or has no key, throws
                    // NullPointerException. That ends the rebuild with tradesList only partly
                    // filled and unpublished.
                    dataSnapshot.children.forEach { tradesSnapshot ->
                        tradesList.add(
                            tradesSnapshot.getValue(TradesModel::class.java)?.also { trade ->
                                trade.id = tradesSnapshot.key ?: throw NullPointerException()
                            } ?: throw NullPointerException()
                        )
                    }

                    updateParseList<TradesModel>(tradesList)
                }

                // Cancellation is ignored; tradesList keeps its last contents.
                override fun onCancelled(databaseError: DatabaseError) {

                }
            })
    }
}
