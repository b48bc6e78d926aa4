/*
 * Reads deposit nodes from a Firebase Realtime Database and calls Firebase callable functions,
 * turning each outcome into a ViewState that updateState publishes to whatever observes this view
 * model. The player key is derived once from the signed-in uid. Every method except confirmPayment
 * returns without publishing anything when there is no user. Most database checks report only
 * whether a node exists, while the deposit-address and pending-value reads also pass the stored
 * value on as text.
 */
package com.lorretia.deposit

import com.lorretia.R
import com.lorretia.base.ViewStateViewModel
import com.lorretia.state.ErrorState
import com.lorretia.state.ViewState
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.HttpsCallableResult
import java.io.IOException
import java.net.SocketTimeoutException

class DepositRepository(
    auth: FirebaseAuth,
    private val database: DatabaseReference
) : ViewStateViewModel() {

    // Database key of the player: the first 10 characters of the user's uid.
    private val userId : String? = auth.currentUser?.uid?.take(10)

    /**
     * Reads dc/<transactionHash> once and reports only whether that node exists, not its content.
     * The path does not use the player key, yet the check still requires a signed-in user.
     */
    fun checkTransactionStatus(
        transactionHash: String
    ) {
        if (userId == null) return
        database.child("dc").child(transactionHash)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    if (!snapshot.exists()) {
                        updateState(TransactionNotFound())
                    } else {
                        updateState(TransactionFound())
                    }
                }

                // A cancelled read publishes no state, so an observer gets no answer for this
                // check; the other empty onCancelled handlers behave the same way.
                override fun onCancelled(databaseError: DatabaseError) {}
            })
    }

    /**
     * Checks p/<userId>/d/dr. A missing node yields DepositAddressNotFound; otherwise the value is
     * published in DepositAddressFound.
     */
    fun checkDepositAddress() {
        if (userId == null) return
        database.child("p").child(userId).child("d").child("dr")
            .addListenerForSingleValueEvent(object : ValueEventListener{
                override fun onDataChange(snapshot: DataSnapshot) {
                    if (!snapshot.exists()) {
                        updateState(DepositAddressNotFound())
                    } else {
                        // A second read of the same node supplies the value. If the value is null,
                        // the template yields the text "null".
                        database.child("p").child(userId).child("d").child("dr")
                            .addListenerForSingleValueEvent(object : ValueEventListener {
                                override fun onDataChange(depositAddress: DataSnapshot) {
                                    updateState(DepositAddressFound("${depositAddress.value}"))
                                }

                                override fun onCancelled(databaseError: DatabaseError) {}
                            })

                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {}
            })
    }

    /**
     * addValueEventListener stays registered after the first result, so the current value of o/da
     * is published at once and again on every later change. o/da is a shared node, not one under
     * the player key, and a missing node is published as the text "null".
     */
    fun checkPendingDepositAdd() {
        if (userId == null) return
        database.child("o").child("da")
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(depositAdd: DataSnapshot) {
                    updateState(DepositAddValue("${depositAdd.value}"))
                }

                override fun onCancelled(databaseError: DatabaseError) {}
            })
    }

    /**
     * Reports whether dr/<depositAddress> exists.
     */
    fun checkDepositRequest(
        depositAddress: String
    ) {
        if (userId == null) return
        database.child("dr").child(depositAddress)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    if (!snapshot.exists()) {
                        updateState(DepositRequestNotFound())
                    } else {
                        updateState(DepositRequestFound())
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {}
            })
    }

    /**
     * Sends the address to the callable "dcr". The response body is ignored, and every failure
     * maps to the same generic message whatever its cause.
     */
    fun requestDepositCheck(
        depositAddress: String
    ) {
        if (userId == null) return
        val data = hashMapOf(
            "depositAddress" to depositAddress
        )

        FirebaseFunctions.getInstance().getHttpsCallable("dcr").call(data)
            .addOnCompleteListener(object : OnCompleteListener<HttpsCallableResult> {
                override fun onComplete(task: Task<HttpsCallableResult>) {
                    if (task.isSuccessful) {
                        updateState(DepositCheckSucceeded())
                    } else {
                        updateState(ErrorState(null, R.string.an_error_occurred))
                    }
                }
            })
    }

    /**
     * Calls "dp" with only the transaction hash; sentPHT is never sent and is handed back to
     * onSuccess unchanged when the call succeeds. A failure publishes an ErrorState and does not
     * invoke onSuccess.
     */
    fun confirmPayment(
        sentPHT: String,
        transactionHash: String,
        onSuccess: (String) -> Unit
    ) {
        val data = hashMapOf(
            "transactionHash" to transactionHash
        )
        FirebaseFunctions.getInstance().getHttpsCallable("dp").call(data)
            .addOnCompleteListener(object : OnCompleteListener<HttpsCallableResult> {
                override fun onComplete(task: Task<HttpsCallableResult>) {
                    if (task.isSuccessful) {
                        onSuccess(sentPHT)
                    } else {
                        val e = task.exception
                        if (e is FirebaseFunctionsException) {
                            updateState(ErrorState(task.exception))
                        } else if (e is SocketTimeoutException || e is IOException) {
                            updateState(ErrorState(null, R.string.internet_connection_error))
                        } else {
                            updateState(ErrorState(task.exception))
                        }
                    }
                }
            })

    }





    /**
     * Only DepositAddressFound and DepositAddValue carry data, the database value as text; the
     * other states signal found, not found or success.
     */
    class DepositAddressFound(val depositAddress: String) : ViewState()

    class DepositAddressNotFound : ViewState()

    class DepositAddValue(val depositAdd: String) : ViewState()

    class DepositRequestFound : ViewState()

    class DepositRequestNotFound : ViewState()

    class DepositCheckSucceeded : ViewState()

    class TransactionFound : ViewState()

    class TransactionNotFound : ViewState()

}
