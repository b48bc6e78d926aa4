package com.lorretia.deposit

import com.lorretia.R
import com.lorretia.base.ViewStateViewModel
import com.lorretia.state.ErrorState
import com.lorretia.state.ViewState
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.b
import com.google.firebase.database.c_2
import com.google.firebase.database.e_2
import com.google.firebase.database.q_2
import com.google.firebase.functions.g_2
import com.google.firebase.functions.h_2
import com.google.firebase.functions.o_2
import java.io.IOException
import java.net.SocketTimeoutException

class DepositRepository(
    auth: FirebaseAuth,
    private val database: e_2
) : ViewStateViewModel() {

    // Database key of the player: the first 10 characters of the user's uid.
    private val userId : String? = auth.currentUser?.uid?.take(10)

    /**
     * Posts TransactionFound or TransactionNotFound for the "dc" entry of this hash. The hash
     * alone forms the path; userId only gates the call.
     */
    fun checkTransactionStatus(
        transactionHash: String
    ) {
        // Without a signed-in user nothing is read and no state is posted.
        if (userId == null) return
        database.j("dc").j(transactionHash)
            .c(object : q_2 {
                override fun onDataChange(requestTime: b) {
                    if (!requestTime.c()) {
                        updateState(TransactionNotFound())
                    } else {
                        updateState(TransactionFound())
                    }
                }

                // A cancelled read posts no state, so observers keep their previous state.
                override fun onCancelled(databaseError: c_2) {}
            })
    }

    /**
     * Posts DepositAddressFound with the stored value, or DepositAddressNotFound. If no user is
     * signed in, nothing is posted.
     */
    fun checkDepositAddress() {
        if (userId == null) return
        database.j("p").j(userId).j("d").j("dr")
            .c(object : q_2{
                override fun onDataChange(requestTime: b) {
                    if (!requestTime.c()) {
                        updateState(DepositAddressNotFound())
                    } else {
                        // A second read of the same node supplies the value. If g() returns null,
                        // the template yields the text "null".
                        database.j("p").j(userId).j("d").j("dr")
                            .c(object : q_2 {
                                override fun onDataChange(depositAddress: b) {
                                    updateState(DepositAddressFound("${depositAddress.g()}"))
                                }

                                override fun onCancelled(databaseError: c_2) {}
                            })

                    }
                }

                override fun onCancelled(databaseError: c_2) {}
            })
    }

    /**
     * Posts the shared "o"/"da" value as text. The path does not include userId; a signed-in user
     * is only required to start the read.
     */
    fun checkPendingDepositAdd() {
        if (userId == null) return
        database.j("o").j("da")
            .d(object : q_2 {
                override fun onDataChange(depositAdd: b) {
                    updateState(DepositAddValue("${depositAdd.g()}"))
                }

                override fun onCancelled(databaseError: c_2) {}
            })
    }

    /**
     * Same found/not-found pattern as checkTransactionStatus, keyed by deposit address under "dr".
     */
    fun checkDepositRequest(
        depositAddress: String
    ) {
        if (userId == null) return
        database.j("dr").j(depositAddress)
            .c(object : q_2 {
                override fun onDataChange(requestTime: b) {
                    if (!requestTime.c()) {
                        updateState(DepositRequestNotFound())
                    } else {
                        updateState(DepositRequestFound())
                    }
                }

                override fun onCancelled(databaseError: c_2) {}
            })
    }

    fun requestDepositCheck(
        depositAddress: String
    ) {
        // Failures of the "dcr" call below all map to the generic error; the exception itself is
        // not kept.
        if (userId == null) return
        val data = hashMapOf(
            "depositAddress" to depositAddress
        )

        g_2.f().e("dcr").b(data)
            .addOnCompleteListener(object : OnCompleteListener<o_2> {
                override fun onComplete(task: Task<o_2>) {
                    if (task.isSuccessful) {
                        updateState(DepositCheckSucceeded())
                    } else {
                        updateState(ErrorState(null, R.string.an_error_occurred))
                    }
                }
            })
    }

    /**
     * Unlike the other calls here, this one needs no signed-in user. sentPHT is not sent to the
     * function; it is only handed back to onSuccess.
     */
    fun confirmPayment(
        sentPHT: String,
        transactionHash: String,
        onSuccess: (String) -> Unit
    ) {
        val data = hashMapOf(
            "transactionHash" to transactionHash
        )
        g_2.f().e("dp").b(data)
            .addOnCompleteListener(object : OnCompleteListener<o_2> {
                override fun onComplete(task: Task<o_2>) {
                    if (task.isSuccessful) {
                        onSuccess(sentPHT)
                    } else {
                        val e = task.exception
                        if (e is h_2) {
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





    class DepositAddressFound(val depositAddress: String) : ViewState()

    class DepositAddressNotFound : ViewState()

    class DepositAddValue(val depositAdd: String) : ViewState()

    class DepositRequestFound : ViewState()

    class DepositRequestNotFound : ViewState()

    class DepositCheckSucceeded : ViewState()

    class TransactionFound : ViewState()

    class TransactionNotFound : ViewState()

}
