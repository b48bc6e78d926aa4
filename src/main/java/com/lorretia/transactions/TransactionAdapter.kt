/*
 * Feeds Transaction rows to a RecyclerView: setTransactions swaps in a new list, each row inflates
 * item_transaction, and binding passes the row's Transaction, playerEmail and onClicked to
 * TransactionViewHolder.bind.
 */
package com.lorretia.transactions

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lorretia.R
import com.lorretia.model2.Transaction

class TransactionAdapter(
        private val playerEmail: String,
        private val onClicked: (TransactionViewHolder.ClickAction, transactionHash: String?, externalUrl: String?) -> Unit,
) : RecyclerView.Adapter<TransactionViewHolder>() {

    private val transactions = mutableListOf<Transaction>()

    override fun getItemCount(): Int = transactions.size

    /**
     * reverse() below works on the caller's own list, so a passed [A, B, C] is left as [C, B, A]
     * for the caller too.
     */
    fun setTransactions(transactions: MutableList<Transaction>) {
        // Shown in reverse order of the given list
        transactions.reverse()
        this.transactions.clear()
        this.transactions.addAll(transactions)
        // Redraws every row, since no per-item change is tracked.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: TransactionViewHolder, position: Int) {
        holder.bind(transactions[position], playerEmail, onClicked)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransactionViewHolder =
            TransactionViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.item_transaction, parent, false)
            )

}
