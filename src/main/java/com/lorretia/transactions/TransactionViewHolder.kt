/*
 * Fills one transaction row and wires its click. bind always sets the background image and date,
 * then picks one of three layouts by transaction.to: "Convert" and "e" show transaction.f in the
 * email field and a plus-signed amount, while any other value shows to as the wallet, a
 * minus-signed amount and a colored hash line. Every branch sets the visibility of the email,
 * wallet and hash views and sets or clears the row's click handler, because a recycled holder
 * keeps the previous row's state. Clicks report a ClickAction, with hash and explorer base only
 * for WITHDRAWAL.
 */
package com.lorretia.transactions

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.ext.formatDate
import app.ext.getColorCompat
import app.ext.isValidEmail
import app.ext.loadImage
import app.ext.setOnClick
import com.lorretia.R
import com.lorretia.ResourceIds
import com.lorretia.model2.Transaction
import kotlinx.android.extensions.LayoutContainer

class TransactionViewHolder(
    override val containerView: View,
) : RecyclerView.ViewHolder(containerView), LayoutContainer {

    /**
     * Tells the onClicked callback which kind of row was tapped: CLOUD_EARNING from the "Convert"
     * and "e" rows, WITHDRAWAL from all other rows.
     */
    enum class ClickAction(value: Int) {
        CLOUD_EARNING(0), WITHDRAWAL(1)
    }

    fun bind(
        transaction: Transaction,
        playerEmail: String,
        onClicked: (ClickAction, transactionHash: String?, explorerUrl: String?) -> Unit,
    ) {
        val context = containerView.context

        containerView.findViewById<AppCompatImageView>(ResourceIds.image_background_transaction).loadImage(R.drawable.background_blue)

        containerView.findViewById<TextView>(ResourceIds.text_date).text =
            transaction.t.formatDate("yyyy-MM-dd HH:mm:ss")

        when {
            transaction.to == "Convert" -> {
                containerView.findViewById<TextView>(ResourceIds.text_wallet).visibility =
                    View.GONE
                containerView.findViewById<TextView>(ResourceIds.text_hash).visibility = View.GONE
                containerView.findViewById<TextView>(ResourceIds.text_email).visibility =
                    View.VISIBLE
                containerView.findViewById<TextView>(ResourceIds.text_email).text = transaction.f
                containerView.findViewById<TextView>(ResourceIds.text_title)
                    .setText(R.string.amount_converted_colon)

                // Here transaction.a is printed as it stands after "+ " with a space, and
                // transaction.d is not used for rounding, unlike the other two branches.
                containerView.findViewById<TextView>(ResourceIds.text_amount).text =
                    context.getString(R.string.two_strings_text, "+ ${transaction.a}", transaction.s)

                // The row is clickable only when transaction.f passes isValidEmail; otherwise the
                // listener is cleared so a handler left by an earlier row bound to this holder
                // can't fire.
                if (transaction.f.isValidEmail()) {
                    containerView.findViewById<ConstraintLayout>(ResourceIds.layout_main_transaction)
                        .setOnClick { onClicked( ClickAction.CLOUD_EARNING, null, null) }
                } else {
                    containerView.findViewById<ConstraintLayout>(ResourceIds.layout_main_transaction)
                        .setOnClickListener(null)
                }
            }
            transaction.to == "e" -> {
                containerView.findViewById<TextView>(ResourceIds.text_wallet).visibility = View.GONE
                containerView.findViewById<TextView>(ResourceIds.text_hash).visibility = View.GONE
                containerView.findViewById<TextView>(ResourceIds.text_email).visibility = View.VISIBLE
                containerView.findViewById<TextView>(ResourceIds.text_email).text = transaction.f

                val amount = transaction.a
                // transaction.d sets the decimal places: with d = 2 and a = 3.5 the pattern is
                // "%.2f", giving "+3.50"; with d of 0 or less, toInt() drops the fraction, so 3.9
                // gives "+3".
                val displayAmount: String = if (transaction.d > 0) "+" + String.format("%." + transaction.d + "f", amount)
                        else "+" + amount.toInt()

                containerView.findViewById<TextView>(ResourceIds.text_title)
                    .setText(R.string.amount_received_colon)
                containerView.findViewById<TextView>(ResourceIds.text_amount).text =
                    context.getString(R.string.two_strings_text, displayAmount, transaction.s)

                if (transaction.f.isValidEmail()) {
                    containerView.findViewById<ConstraintLayout>(ResourceIds.layout_main_transaction)
                        .setOnClick { onClicked(ClickAction.CLOUD_EARNING , null, null) }
                } else {
                    containerView.findViewById<ConstraintLayout>(ResourceIds.layout_main_transaction)
                        .setOnClickListener(null)
                }
            }
            else -> {
                // Any to value other than "Convert" or "e" lands here as an outgoing transfer, and
                // to itself is shown as the wallet text.
                containerView.findViewById<TextView>(ResourceIds.text_title)
                    .setText(R.string.amount_sent_colon)

                val amount = transaction.a
                // Same decimal rule as the received amount but with a minus sign, e.g. d = 0 and a
                // = 12.7 gives "-12".
                val displayAmount: String = if (transaction.d > 0) "-" + String.format("%." + transaction.d + "f", amount)
                else "-" + amount.toInt()

                containerView.findViewById<TextView>(ResourceIds.text_amount).text =
                    context.getString(R.string.two_strings_text, displayAmount, transaction.s)
                containerView.findViewById<TextView>(ResourceIds.text_email).visibility = View.GONE

                containerView.findViewById<TextView>(ResourceIds.text_wallet).visibility = View.VISIBLE
                containerView.findViewById<TextView>(ResourceIds.text_wallet).text = transaction.to

                val hash = transaction.h
                val hashText = "Transaction Hash: ${hash}"
                val hashTextSpannable = SpannableString(hashText)
                // The span starts at index 18, the length of the "Transaction Hash: " prefix, so
                // only the hash after it is colored.
                hashTextSpannable.setSpan(
                    ForegroundColorSpan(context.getColorCompat(R.color.yellow)),
                    18,
                    hashText.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                containerView.findViewById<TextView>(ResourceIds.text_hash).visibility =
                    View.VISIBLE
                // BufferType.SPANNABLE keeps the color span as part of the TextView's text.
                containerView.findViewById<TextView>(ResourceIds.text_hash).setText(
                    hashTextSpannable,
                    TextView.BufferType.SPANNABLE
                )

                // Picks an explorer base by coin symbol. The hash is passed separately to onClicked,
                // not appended here. Unlisted symbols fall back to etherscan.
                val explorerUrl = when (transaction.s) {
                    "BTC" -> "https://www.blockchain.com/btc/tx/"
                    "PHT" -> {
                        // For "PHT" the base depends on the hash: one containing "0x" anywhere
                        // gets the same base as the default case, any other gets the same base as
                        // the TRX group.
                        if (transaction.h.contains("0x")) "https://etherscan.io/tx/"
                        else "https://tronscan.org/#/transaction/"
                    }
                    "DOGE" -> "https://dogechain.info/tx/"
                    "BTZC", "TRX", "BTT", "WIN", "LVH", "IGG", "PYRO" -> "https://tronscan.org/#/transaction/"
                    "LTC" -> "https://live.blockcypher.com/ltc/tx/"
                    "RPI" -> "https://explorer.rpicoin.com/tx/"
                    "ETN" -> "https://blockexplorer.electroneum.com/tx/"
                    else -> "https://etherscan.io/tx/"
                }

                // Unlike the received rows, this click is always set, so every outgoing row
                // reports WITHDRAWAL with its hash and the explorer base chosen above.
                containerView.findViewById<ConstraintLayout>(ResourceIds.layout_main_transaction)
                    .setOnClick {
                        onClicked(ClickAction.WITHDRAWAL, hash, explorerUrl)
                    }
            }
        }
    }

}
