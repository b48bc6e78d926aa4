/*
 * Callbacks for clicking a trade and for asking to delete one; both take a nullable trade.
 */
package com.lorretia.trades.list

import com.lorretia.model.trades.TradesModel

interface TradeActionListener {
    fun onTradeClicked(trade: TradesModel?)
    fun onDeleteRequested(trade: TradesModel?)
}
