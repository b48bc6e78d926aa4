/*
 * RecyclerView adapter that keeps its own copy of the wallet list and binds each entry to a
 * WalletViewHolder inflated from item_wallet. It passes one shared click listener to every holder.
 */
package com.lorretia.wallets

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lorretia.R
import com.lorretia.model.CryptoWallet

class WalletsAdapter : RecyclerView.Adapter<WalletViewHolder>() {
    private val wallets = mutableListOf<CryptoWallet>()
    private var clickListener: WalletClickListener? = null

    override fun getItemCount(): Int = wallets.size

    /**
     * Copying into the internal list means later changes to the caller's list do not reach the
     * adapter; notifyDataSetChanged then rebinds every item.
     */
    fun setWallets(cryptoWallets: List<CryptoWallet>) {
        wallets.clear()
        wallets.addAll(cryptoWallets)

        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: WalletViewHolder, position: Int) {
        holder.bind(wallets[position], clickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WalletViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(
                R.layout.item_wallet,
                parent,
                false
            )
        return WalletViewHolder(itemView)
    }

    /**
     * Holders receive the listener at bind time, so it must be set before setWallets; items bound
     * earlier keep the previous listener until they are rebound.
     */
    fun setOnClickListener(onClickListener: WalletClickListener) {
        clickListener = onClickListener
    }

}
