/*
 * Shows TradesModel rows in a RecyclerView, drawing each row's offered and requested items. It
 * lets the signed-in user delete their own trades and act on other users' trades through
 * TradeActionListener. The filter and show methods clear the backing list and refill it from a
 * given list before a full refresh. Ownership is decided everywhere by comparing a trade's uid
 * with the first ten characters of the current user's uid. matchCount is shared by both counting
 * methods and goes back to zero only through resetCount or removeTrade.
 */
package com.lorretia.trades.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ext.loadImage
import com.lorretia.R
import com.lorretia.model.trades.TradesModel
import com.google.firebase.auth.FirebaseAuth

class TradesAdapter(
        context: Context,
        tradesList: ArrayList<TradesModel>,
        private var actionListener: TradeActionListener) :
        RecyclerView.Adapter<TradeViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * trades is the constructor's list itself, not a copy, so clearing and adding here also change
     * the caller's list.
     */
    private var trades: ArrayList<TradesModel> = tradesList
    /**
     * Read once when the adapter is built, so a later sign-in or sign-out is not seen, and with no
     * user every ownership check compares uid with null.
     */
    private val currentUser = FirebaseAuth.getInstance().currentUser
    private var matchCount = 0

    fun resetCount(){ matchCount = 0 }

    /**
     * filterType "Offered" keeps trades whose oc equals badge, and any other value keeps those
     * whose rc equals it.
     */
    fun filterByBadge(tradesList: List<TradesModel>, badge: String, filterType: String){
        trades.clear()
   if (filterType == "Offered"){
        for (i in tradesList){ if (i.oc == badge){ trades.add(i) } }
   }else{
        for (i in tradesList){ if (i.rc == badge){ trades.add(i) } }
    }
        notifyDataSetChanged() }

    /**
     * Works like filterByBadge but also keeps only the trades owned by the current user.
     */
    fun filterUserTradesByBadge(tradesList: List<TradesModel>, badge: String, filterType: String){
        trades.clear()
        if (filterType == "Offered"){
        for (i in tradesList){ if (i.oc == badge){
            if (i.uid == currentUser?.uid?.let { it.take(10) }){ trades.add(i) } } }
        }else{
            for (i in tradesList){ if (i.rc == badge){
                if (i.uid == currentUser?.uid?.let { it.take(10) }){ trades.add(i) } } }
        }
        notifyDataSetChanged() }

    /**
     * Adds matches to matchCount instead of starting from zero, so two calls over a list with 3
     * own trades return 3 and then 6 unless resetCount runs between them.
     */
    fun countUserTrades(): Int {
        for (i in trades){
            if (i.uid == currentUser?.uid?.let { it.take(10) }){ matchCount++ } }
        return matchCount }

    fun countUserTradesIn(tradesList: List<TradesModel>): Int {
        for (i in tradesList){
            if (i.uid == currentUser?.uid?.let { it.take(10) }){ matchCount++ } }
        return matchCount }

    override fun onBindViewHolder(holder: TradeViewHolder, i: Int) {
        with(holder) {
            trades[i].run {
                textUser.text = u
                // An oc or rc value with no matching branch loads no image.
                when (oc) {
                    "b" -> firstItemImage.loadImage(R.drawable.patch_rum)
                    "c" -> firstItemImage.loadImage(R.drawable.patch_chest)
                    "f" -> firstItemImage.loadImage(R.drawable.patch_flag)
                    "g" -> firstItemImage.loadImage(R.drawable.patch_coin)
                    "h" -> firstItemImage.loadImage(R.drawable.patch_hook)
                    "gm" -> firstItemImage.loadImage(R.drawable.patch_map)
                    "p" -> firstItemImage.loadImage(R.drawable.patch_potion)
                    "r" -> firstItemImage.loadImage(R.drawable.patch_ruby)
                    "s" -> firstItemImage.loadImage(R.drawable.patch_sword)
                    "t" -> firstItemImage.loadImage(R.drawable.patch_telescope) } }
            holder.firstItemAmount.text = trades[i].oa.toString()
            trades[i].run { when (rc) {
                    "b" -> secondItemImage.loadImage(R.drawable.patch_rum)
                    "c" -> secondItemImage.loadImage(R.drawable.patch_chest)
                    "f" -> secondItemImage.loadImage(R.drawable.patch_flag)
                    "g" -> secondItemImage.loadImage(R.drawable.patch_coin)
                    "h" -> secondItemImage.loadImage(R.drawable.patch_hook)
                    "gm" -> secondItemImage.loadImage(R.drawable.patch_map)
                    "p" -> secondItemImage.loadImage(R.drawable.patch_potion)
                    "r" -> secondItemImage.loadImage(R.drawable.patch_ruby)
                    "s" -> secondItemImage.loadImage(R.drawable.patch_sword)
                    "t" -> secondItemImage.loadImage(R.drawable.patch_telescope) } }
            holder.secondItemAmount.text = trades[i].ra.toString()
            holder.tradeIdText.text = String.format("#%s", trades[i].id)
            // The current user's own trades can be deleted instead of accepted
            if (trades[i].uid == currentUser?.uid?.let { it.take(10) }) {
                holder.deleteButton.visibility = View.VISIBLE
                holder.tradeButton.visibility = View.INVISIBLE
                holder.deleteButton.setOnClickListener {
                    actionListener.onDeleteRequested(trades[i]) } } else {
                holder.deleteButton.visibility = View.INVISIBLE
                holder.tradeButton.visibility = View.VISIBLE }
            holder.tradeButton.setOnClickListener {
                actionListener.onTradeClicked(trades[i]) } } }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): TradeViewHolder {
        val view = inflater.inflate(R.layout.item_trade, parent, false)
        return TradeViewHolder(view) }

    override fun getItemCount(): Int = trades.size

    /**
     * id must parse as a Long, since toLong throws otherwise.
     */
    override fun getItemId(position: Int): Long = trades[position].id.toLong()

    /**
     * Also resets matchCount, and notifyItemRangeChanged rebinds the rows from position onward so
     * their click listeners use the shifted indexes.
     */
    fun removeTrade(position: Int) {
        resetCount()
        trades.removeAt(position)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, trades.size) }

 fun showUserTrades(tradesList: List<TradesModel>){
     trades.clear()
     for (i in tradesList){
         if (i.uid == currentUser?.uid?.let { it.take(10) }){ trades.add(i) }
     }
     notifyDataSetChanged() }

    fun setTrades(tradesList: List<TradesModel>){
        trades.clear()
        trades.addAll(tradesList)
        notifyDataSetChanged() }
}
