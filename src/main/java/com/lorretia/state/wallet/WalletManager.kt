/*
 * Handles wallet operations: listing the player's crypto wallets through PlayerRepository, and
 * sending coins by calling the callable Cloud Function "wCP". Each method reports through exactly
 * one of its two callbacks once the asynchronous work completes. A failed transfer becomes a
 * TransferError whose type comes from the server's error details. It carries either the server
 * message or, for network failures, a string resource.
 */
package com.lorretia.state.wallet

import com.lorretia.R
import com.lorretia.model.CryptoWallet
import com.lorretia.remote.PlayerRepository
import com.lorretia.rewards.TransferResponse
import com.google.firebase.database.DatabaseException
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import java.io.IOException
import java.net.SocketTimeoutException

class WalletManager(private val functions: FirebaseFunctions, private val playerRepository: PlayerRepository) {

    /**
     * Forwards the repository's success and failure results unchanged to the caller's callbacks.
     */
    fun getCryptoWallets(onSuccess: (List<CryptoWallet>) -> Unit,  onFailure: (DatabaseException) -> Unit) {
        playerRepository.loadWallets({ cryptoWallets -> onSuccess(cryptoWallets) }, { exception -> onFailure(exception) })
    }

    fun transferCoins(toWallet: String, amount: Double, coinId:String, onSuccess: (TransferResponse) -> Unit,  onFailure: (TransferError) -> Unit) {
        // These keys are the request fields sent to the callable function.
        val data = hashMapOf(
            "toWallet" to toWallet,
            "amountToSend" to amount,
            "coinId" to coinId
        )
        functions
            .getHttpsCallable("wCP")
            .call(data)
            .addOnCompleteListener {task ->
                if (task.isSuccessful) {
                    // The success result repeats the requested wallet and amount; the data
                    // returned by the function is not read.
                    onSuccess(TransferResponse(toWallet, amount))
                } else {
                    val e = task.exception
                    when(e) {
                        is FirebaseFunctionsException -> {
                            // details is the optional payload attached to the server error. Only
                            // the values 219 and 402 map to specific types; any other value,
                            // including null or a non-Int, becomes ERROR.
                            when(e.details) {
                                219 -> onFailure(TransferError(TransferErrorType.USER_NOT_FOUND, message = e.message))
                                402 -> onFailure(TransferError(TransferErrorType.NOT_ENOUGH_CRYPTO, message = e.message))
                                else -> {
                                    onFailure(TransferError(TransferErrorType.ERROR, message = e.message))
                                }
                            }
                        }
                        is SocketTimeoutException, is IOException -> {
                            // Connection failures get a string resource instead of the raw
                            // exception message.
                            onFailure(TransferError(TransferErrorType.ERROR, messageResId = R.string.internet_connection_error))
                        }
                        else -> onFailure(TransferError(TransferErrorType.ERROR, message = task.exception?.message))
                    }
                }
            }
    }

    /**
     * transferCoins sets either message, which may itself be null, or messageResId, never both.
     */
    class TransferError(val type: TransferErrorType, val message: String?=null, val messageResId: Int? = null)

    enum class TransferErrorType(code: Int) {
        ERROR(0), USER_NOT_FOUND(1), NOT_ENOUGH_CRYPTO(2)
    }
}
