/*
 * Loads trade-related player data and runs trade actions, reporting each outcome through the
 * inherited updateState as one of the ViewState classes nested at the end. Database reads use
 * one-shot listeners under the "p" node, keyed by the inherited playerId. Submitting and deleting
 * go through Firebase callable functions, and profile loading goes through the injected
 * PlayerRepository. Each call is independent and asynchronous, so results may arrive in any order.
 */
package com.lorretia.trade

import com.lorretia.R
import com.lorretia.model2.Stickers
import com.lorretia.model.trades.TradesModel
import com.lorretia.remote.PlayerRepository
import com.lorretia.state.ErrorState
import com.lorretia.state.ViewState
import com.lorretia.base.PlayerItemsViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.DatabaseReference
import com.google.firebase.functions.FirebaseFunctions

class TradeController(database: DatabaseReference,
                      auth: FirebaseAuth,
                       private val playerRepository: PlayerRepository):PlayerItemsViewModel(database, auth) {

    /**
     * Reads the stored amount for the trade's rc item once and compares it with ra. A stored 5
     * against ra 3 emits TradeAvailable, while a stored 2 or no value emits InsufficientItems.
     * When playerId is null, no read happens and no state is emitted.
     */
    fun checkTradeAvailability(tradesModel: TradesModel){
        playerId?.let {
                database.child("p")
                .child(it)
                .child("c").child(tradesModel.rc).child("a")
                .addListenerForSingleValueEvent(object : ValueEventListener { override fun onCancelled(databaseError: DatabaseError) { updateState(ErrorState(databaseError.toException())) }
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            if(dataSnapshot.value != null){
                                // The player owns enough of the requested item to accept the trade
                                if (dataSnapshot.value.toString()
                                               .toInt() >= tradesModel.ra) {
                                    updateState(TradeAvailable(tradesModel))
                                } else {
                                    updateState(InsufficientItems(tradesModel.rc,tradesModel.ra))
                                }
                            } else updateState(InsufficientItems(tradesModel.rc,tradesModel.ra)) }
                    }) }
    }

    /**
     * When playerId is null, nothing is read and no UsernameLoaded state arrives.
     */
    fun loadUserName(){
        playerId?.let {
        database.child("p").child(it)
                .child("d").child("u")
                .addListenerForSingleValueEvent(object : ValueEventListener { override fun onCancelled(databaseError: DatabaseError) { updateState(ErrorState(databaseError.toException())) }
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        // An absent name still emits UsernameLoaded, with an empty string, so
                        // observers waiting on this state get a result either way.
                        if(dataSnapshot.value != null){
                        updateState(UsernameLoaded(dataSnapshot.value.toString()))
                        }else{
                            updateState(UsernameLoaded(""))
                        }
                    } }) }
    }

    /**
     * Sends only the trade id as "tradeNumber" and never reads the function's result, so success
     * only means the call completed without error. Any failure maps to the generic failed string
     * rather than to the exception.
     */
    fun submitTrade(tradesModel: TradesModel){
        val data = hashMapOf( "tradeNumber" to tradesModel.id)
        FirebaseFunctions.getInstance().getHttpsCallable("t")
                .call(data).addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        updateState(TradeSubmitted())
                    } else {
                        updateState(ErrorState(messageResId = R.string.failed))
                    } }
    }

    /**
     * Uses the same call shape as submitTrade with the "td" function, emitting TradeDeleted or the
     * generic failed error.
     */
    fun deleteTrade(id: String){
        val data = hashMapOf("tradeNumber" to id)
        FirebaseFunctions.getInstance().getHttpsCallable("td")
                .call(data).addOnCompleteListener { task ->
                    if (task.isSuccessful) updateState(TradeDeleted())
                    else updateState(ErrorState(messageResId = R.string.failed)) }
    }

    /**
     * The success callback wraps the repository's Stickers result, which may be null, in
     * UserDataLoaded.
     */
    fun observeUser(){
        playerRepository.loadProfile({ updateState(UserDataLoaded(it)) },
                {updateState(ErrorState(it)) })
    }

    class TradeAvailable(val tradesModel: TradesModel): ViewState()
    /**
     * Carries the requested rc and the required ra amount, not the amount the player holds.
     */
    class InsufficientItems(val requestedItem: String, val amount: Int) : ViewState()
    class TradeDeleted() : ViewState()
    class TradeSubmitted() : ViewState()
    class UserDataLoaded(val data: Stickers?) : ViewState()
    class UsernameLoaded(val username: String) : ViewState()
}
