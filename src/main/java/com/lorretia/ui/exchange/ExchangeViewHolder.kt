/*
 * Fills one row's ScaleButton from an Exchange. It sets the button text from the exchange's n
 * value, applies the button_background drawable and forwards taps to the listener the adapter
 * passes in.
 */
package com.lorretia.ui.exchange

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.ext.setBackgroundRes as applyBackground
import app.ext.setOnClick as setOnSafeClickListener
import com.lorretia.R
import com.lorretia.model.Exchange
import io.phoneum.kit.customview.ScaleButton
import kotlinx.android.extensions.LayoutContainer

class ExchangeViewHolder(override val containerView: View): RecyclerView.ViewHolder(containerView), LayoutContainer {

    fun bind(exchange: Exchange, clickListener: ExchangeClickListener?) {
        containerView.findViewById<ScaleButton>(R.id.button_coin).run {
            text = exchange.n
            applyBackground(R.drawable.button_background)

            // The lambda holds on to this bind call's exchange; with a null listener a tap does
            // nothing.
            setOnSafeClickListener {
                clickListener?.onExchangeClick(exchange)
            }

        }
    }

}
