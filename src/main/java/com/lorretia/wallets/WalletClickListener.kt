/*
 * Callback that a wallet list item invokes, passing the CryptoWallet it displays, when that item
 * is tapped.
 */
package com.lorretia.wallets

import com.lorretia.model.CryptoWallet

interface WalletClickListener {
    fun onWalletClick(cryptoWallet: CryptoWallet)
}
