/*
 * Reads the signed-in player's data from the Firebase Realtime Database. Coin balances under the
 * player's "w" node are merged with the coin list that CryptoRepository loads. The player's "c"
 * node is read as Stickers, and shared settings under "o"/"s" as Sell. Each method reads once and
 * reports through a success or failure callback. When no user is signed in, the player methods
 * return without calling either callback.
 */
package com.lorretia.remote

import com.lorretia.model.CryptoWallet
import com.lorretia.model.Sell
import com.lorretia.model2.Stickers
import com.lorretia.model2.Wallet
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseException
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

class PlayerRepository(
    private val database: DatabaseReference,
    auth: FirebaseAuth,
    val cryptoRepository: CryptoRepository
) {
    private val playersRef = database.child("p")

    // Player nodes are keyed by the first ten characters of the signed-in user's id
    private val userId = auth.currentUser?.uid?.take(10)

    fun loadWallets(onSuccess: (List<CryptoWallet>) -> Unit, onFailure: (DatabaseException) -> Unit) {
        // userId is fixed when the repository is built, so a user who signs in later still hits
        // this early return, and no callback runs.
        val localUserId = userId ?: return
        val walletRef = playersRef.child(localUserId).child("w")
        walletRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                onFailure(databaseError.toException())
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val playerWallets = mutableListOf<CryptoWallet>()
                // The coin list is fetched only after the wallet snapshot arrives; a coin-list
                // error goes straight to onFailure.
                cryptoRepository.loadCryptos({ cryptoWallets ->
                    for (crypto in cryptoWallets) {
                        // Each coin's balance is looked up by its lowercased symbol s, which must
                        // be non-null here. A coin with no balance entry gets 0.0, so every loaded
                        // coin appears in the result: three coins and one stored balance give
                        // three wallets, two of them at zero.
                        val wallet =
                            dataSnapshot.child(crypto.s!!.lowercase())
                                .getValue(Wallet::class.java)
                        // Copies every field of the loaded coin into the constructor, except the
                        // first argument, which takes the player's balance.
                        val cryptoWallet = CryptoWallet(
                            wallet?.a ?: 0.0,
                            crypto.ba,
                            crypto.b,
                            crypto.bg,
                            crypto.bt,
                            crypto.c,
                            crypto.d,
                            crypto.de,
                            crypto.e,
                            crypto.ei,
                            crypto.i,
                            crypto.id,
                            crypto.l,
                            crypto.m,
                            crypto.n,
                            crypto.r,
                            crypto.ra,
                            crypto.rr,
                            crypto.s,
                            crypto.t,
                            crypto.w,
                            crypto.we,
                            crypto.wl
                        )
                        playerWallets.add(cryptoWallet)
                    }
                    onSuccess.invoke(playerWallets)
                }, onFailure)
            }
        })
    }

    fun loadProfile(onSuccess: (Stickers?) -> Unit, onFailure: (DatabaseException) -> Unit) {
        val localUserId = userId ?: return
        val stickersRef = playersRef.child(localUserId).child("c")
        stickersRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                onFailure(databaseError.toException())
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // A missing node gives null, which is passed on to onSuccess as is.
                val profile =
                    dataSnapshot.getValue(Stickers::class.java)
                onSuccess.invoke(profile)
            }
        })
    }

    fun loadSettings(onSuccess: (Sell?) -> Unit, onFailure: (DatabaseException) -> Unit) {
        // Settings are shared rather than per player, so this read does not need a signed-in user.
        database.child("o").child("s").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                onFailure(databaseError.toException())
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val sellSettings =
                    dataSnapshot.getValue(Sell::class.java)
                onSuccess.invoke(sellSettings)
            }
        })
    }
}
