/*
 * Shows a list of Exchange items in a RecyclerView, inflating each row from item_coin and letting
 * ExchangeViewHolder fill it. The adapter keeps its own list, replaced whole by updateExchanges,
 * and hands the one stored click listener to every row it binds.
 */
package com.lorretia.ui.exchange

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lorretia.R
import com.lorretia.model.Exchange

class ExchangeAdapter : RecyclerView.Adapter<ExchangeViewHolder>(){


    private val exchanges: ArrayList<Exchange> = arrayListOf()
    /**
     * Stays null until setOnClickListener runs, and rows bound before then keep the null listener
     * until they are bound again.
     */
    private var clickListener: ExchangeClickListener?= null

    override fun getItemCount(): Int = exchanges.size

    override fun onBindViewHolder(holder: ExchangeViewHolder, position: Int) {
        holder.bind(exchanges[position], clickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExchangeViewHolder {
        val layout = LayoutInflater.from(parent.context).inflate(R.layout.item_coin, parent, false)
        return ExchangeViewHolder(layout)
    }

    fun updateExchanges(exchanges: ArrayList<Exchange>){
        // Clearing and refilling keeps the adapter's own list separate from the caller's list;
        // notifyDataSetChanged then redraws every row.
        this.exchanges.clear()
        this.exchanges.addAll(exchanges)
        notifyDataSetChanged()
    }

    fun setOnClickListener(onClickListener: ExchangeClickListener){
        this.clickListener = onClickListener
    }
}
