/*
 * Reads every child under the database's "c" node once and turns each into a CryptoWallet. The
 * list goes to the success callback, or the read error goes to the failure callback.
 */
package com.lorretia.remote

import com.lorretia.model.CryptoWallet
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseException
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

class CryptoRepository(database: DatabaseReference) {
    private val cryptosRef = database.child("c")

    fun loadCryptos(onSuccess: (List<CryptoWallet>) -> Unit, onFailure: (DatabaseException) -> Unit) {
        cryptosRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                onFailure(databaseError.toException())
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val cryptoWallets = mutableListOf<CryptoWallet>()
                for (cryptoSnapshot in dataSnapshot.children) {
                    val cryptoWallet =
                        cryptoSnapshot.getValue(CryptoWallet::class.java)
                    // Children that deserialize to null are dropped, so the list can be shorter
                    // than the node's child count; an empty node yields an empty list.
                    if (cryptoWallet != null) cryptoWallets.add(cryptoWallet)
                }
                onSuccess.invoke(cryptoWallets)
            }
        })
    }
}
