/*
 * Callback that a bound row uses to report which Exchange was tapped.
 */
package com.lorretia.ui.exchange

import com.lorretia.model.Exchange

interface ExchangeClickListener{
    fun onExchangeClick(exchange: Exchange)
}
