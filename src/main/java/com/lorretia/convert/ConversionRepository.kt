/*
 * Converts a user's coin balance by calling a Firebase callable function, and reloads wallet lists
 * through PlayerRepository. convertCoin sends the coin id and title, then maps the finished task
 * to one of two caller callbacks. A failure is wrapped in ConvertFailure, which carries either
 * server text or a string resource id that the caller turns into display text. loadWallets only
 * forwards to PlayerRepository, so callers need just this one repository.
 */
package com.lorretia.convert

import com.lorretia.R
import com.lorretia.model.CryptoWallet
import com.lorretia.remote.PlayerRepository
import com.google.firebase.database.DatabaseException
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import java.io.IOException
import java.net.SocketTimeoutException

class ConversionRepository(private val functions: FirebaseFunctions, private val playerRepository: PlayerRepository) {

    fun convertCoin(coinId: String, coinTitle: String, onSuccess: () -> Unit, onFailure: (ConvertFailure) -> Unit) {

        val userData = hashMapOf(
            "coinId" to coinId,
            "coinTitle" to coinTitle
        )

        // The completion listener runs once per call. A successful result carries no data, so the
        // caller must reload wallets itself to see the new balances.
        functions.getHttpsCallable("c").call(userData).addOnCompleteListener { task ->

            if (task.isSuccessful) {
                onSuccess()
            } else {
                val e = task.exception
                when (e) {
                    is FirebaseFunctionsException -> {
                        // The function reports its error code in the exception details
                        val code = e.details

                        // The numeric code is matched against the details payload. For example,
                        // details of 402 gives NOT_ENOUGH_CRYPTO with the server's message. Any
                        // other value, including null or a non-Int payload, falls through to
                        // ERROR.
                        when (code) {
                            402 -> {
                                onFailure(ConvertFailure(ConvertErrorType.NOT_ENOUGH_CRYPTO, e.message))
                            }
                            219 -> {
                                onFailure(ConvertFailure(ConvertErrorType.USER_NOT_FOUND, e.message))
                            }
                            else -> {
                                onFailure(ConvertFailure(ConvertErrorType.ERROR, e.message))
                            }
                        }

                    }
                    is SocketTimeoutException, is IOException -> {
                        // Network failures leave message null and set only messageRes, so the
                        // caller has to check messageRes first. SocketTimeoutException is an
                        // IOException, so both cases take this branch.
                        onFailure(ConvertFailure(ConvertErrorType.ERROR, null, R.string.internet_connection_error))
                    }
                    else -> onFailure(ConvertFailure(ConvertErrorType.ERROR, task.exception?.message))
                }
            }
        }
    }

    fun loadWallets(onSuccess: (List<CryptoWallet>) -> Unit, onFailure: (DatabaseException) -> Unit) {

        playerRepository.loadWallets(onSuccess = {
            onSuccess(it)
        }, onFailure = {
            onFailure(it)
        })
    }

    /**
     * Only one of message and messageRes is expected to be set. The type argument is not kept as a
     * property, so callers can't read the error kind back.
     */
    class ConvertFailure(type: ConvertErrorType, val message: String? = null, val messageRes: Int? = null)

    enum class ConvertErrorType(code: Int) {
        ERROR(0), USER_NOT_FOUND(1), NOT_ENOUGH_CRYPTO(2)
    }
}
