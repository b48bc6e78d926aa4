/*
 * Fills one wallet cell: it sets two fixed background drawables, loads the icon from Firebase
 * using cryptoWallet.i, and writes the balance from cryptoWallet.a using cryptoWallet.d as the
 * number of decimals. Tapping the cell forwards the bound wallet to the given listener.
 */
package com.lorretia.wallets

import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.ext.loadFromFirebase
import app.ext.loadImage
import app.ext.setBackgroundRes
import app.ext.setOnClick
import com.lorretia.R
import com.lorretia.ResourceIds
import com.lorretia.model.CryptoWallet
import kotlinx.android.extensions.LayoutContainer

class WalletViewHolder(override val containerView: View) :
    RecyclerView.ViewHolder(containerView), LayoutContainer {

    fun bind(cryptoWallet: CryptoWallet, clickListener: WalletClickListener?) {
        containerView.findViewById<AppCompatImageView>(ResourceIds.image_wallet_background)
            .loadImage(R.drawable.button_background)

        containerView.findViewById<ImageView>(ResourceIds.image_icon)
            .loadFromFirebase(cryptoWallet.i)

        containerView.findViewById<AppCompatTextView>(ResourceIds.text_amount)
            .apply {
                setBackgroundRes(R.drawable.background_booster_time)

                // With d = 2 and a = 3.14159, the pattern becomes "%.2f" and shows 3.14, with the
                // default locale's decimal separator. When d is 0 or below, the balance is
                // truncated to an Int, so 3.9 shows as 3.
                val decimals = cryptoWallet.d
                val balance = cryptoWallet.a
                text = if (cryptoWallet.d > 0) {
                    String.format("%.${decimals}f", balance)
                } else {
                    balance.toInt().toString()
                }
            }

        containerView.findViewById<ConstraintLayout>(ResourceIds.layout_main_wallet)
            .setOnClick {
                clickListener?.onWalletClick(cryptoWallet)
            }
    }

}
