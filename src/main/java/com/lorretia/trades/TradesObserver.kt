package com.lorretia.trades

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
     * Cleared and refilled on every snapshot, so it holds only the latest trades.
     */
    val tradesList = mutableListOf<TradesModel>()

    override fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<List<TradesModel>>) {
        super.observe(lifecycleOwner, observer)
        database
            .child("t")
            .limitToLast(500)
            .addValueEventListener(object: ValueEventListener {

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    tradesList.clear()

                    // A child that parses to null or lacks a key throws NullPointerException
                    // before updateParseList, leaving tradesList partly filled and nothing
                    // published.
                    dataSnapshot.children.forEach { tradesSnapshot ->
                        tradesList.add(
                            tradesSnapshot.getValue(TradesModel::class.java)?.also { trade ->
                                trade.id = tradesSnapshot.key ?: throw NullPointerException()
                            } ?: throw NullPointerException()
                        )
                    }

                    updateParseList<TradesModel>(tradesList)
                }

                override fun onCancelled(databaseError: DatabaseError) {

                }
            })
    }
}
