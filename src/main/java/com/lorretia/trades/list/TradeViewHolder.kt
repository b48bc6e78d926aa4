/*
 * Holds the views of one trade row, looking each one up by id once when the holder is created so
 * that binding can set them directly.
 */
package com.lorretia.trades.list

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.lorretia.ResourceIds
import io.phoneum.kit.customview.ScaleButton

class TradeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val textUser: TextView = itemView.findViewById(ResourceIds.text_user)
    val firstItemImage: ImageView = itemView.findViewById(ResourceIds.image_first_item)
    val firstItemAmount: AppCompatTextView = itemView.findViewById(ResourceIds.text_first_item_amount)
    val secondItemImage: ImageView = itemView.findViewById(ResourceIds.image_second_item)
    val secondItemAmount: AppCompatTextView = itemView.findViewById(ResourceIds.text_second_item_amount)
    /**
     * These three have private setters, so the adapter can change the views' state but cannot swap
     * in other views.
     */
    var deleteButton: ScaleButton = itemView.findViewById(ResourceIds.button_delete)
        private set
    var tradeButton: ScaleButton = itemView.findViewById(ResourceIds.button_trade)
        private set
    var tradeIdText: TextView = itemView.findViewById(ResourceIds.text_trade_id)
        private set }
