/*
 * Shows a full-screen dialog that lists wallets in a four-column grid and reports a tapped wallet
 * through onWalletSelected. show builds the views, attaches the click listener, loads the given
 * list, and then starts observing walletsLocalObserver for the activity. Each later list from that
 * observer replaces the grid's contents and dismisses the coin detail dialog. The adapter is
 * created once per WalletsDialog, so every call to show reuses it with a new list and a new
 * listener.
 */
package com.lorretia.wallets

import android.app.Dialog
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ext.loadImage
import app.ext.visible as makeVisible
import app.ext.setBackgroundRes
import app.ext.setOnClick
import com.lorretia.R
import com.lorretia.ResourceIds
import com.lorretia.coindetail.CoinDetailDialog
import com.lorretia.livedata.ItemListLiveData
import com.lorretia.model.CryptoWallet
import com.lorretia.view.main.MainActivity
import org.koin.core.KoinComponent

class WalletsDialog(
    private val coinDetailDialog: CoinDetailDialog,
    private val walletsLocalObserver: ItemListLiveData
) : KoinComponent {

    private val walletsAdapter = WalletsAdapter()

    private fun observeWallets(activity: MainActivity) {
        // Each emitted list replaces the adapter's contents and closes any open coin detail
        // dialog.
        walletsLocalObserver.observe(activity, { cryptoWallets ->
            walletsAdapter.setWallets(cryptoWallets)
            coinDetailDialog.dismissDialog()
        })
    }

    fun show(
        activity: MainActivity?,
        wallets: List<CryptoWallet>,
        onWalletSelected: (CryptoWallet) -> Unit
    ) {
        // Without an activity, no dialog is built and nothing is observed.
        activity ?: return

        val dialog =
            Dialog(activity, R.style.ThemeFullscreenDialog)
                .apply {
                    setContentView(R.layout.view_wallets)

                    findViewById<AppCompatImageView>(ResourceIds.button_close)
                        .apply {
                            loadImage(R.drawable.button_close)
                            makeVisible()
                            setOnClick {
                                dismiss()
                            }
                    }

                    // Makes the dialog window fill the screen in both directions.
                    window?.setLayout(MATCH_PARENT, MATCH_PARENT)

                    findViewById<ConstraintLayout>(ResourceIds.layout_main)
                        .setBackgroundRes(R.drawable.background_badges_section)

                    findViewById<RecyclerView>(ResourceIds.recycler_view)
                        .apply {
                            val manager = GridLayoutManager(context, 4, GridLayoutManager.VERTICAL, false)

                            layoutManager = manager

                            // The listener is set before setWallets so that every item bound from
                            // this list forwards taps. The dialog stays open after a selection,
                            // because only the close button dismisses it.
                            walletsAdapter.setOnClickListener(
                                object : WalletClickListener {
                                    override fun onWalletClick(cryptoWallet: CryptoWallet) {
                                        onWalletSelected(cryptoWallet)
                                    }
                                }
                            )

                            walletsAdapter.setWallets(wallets)

                            adapter = walletsAdapter
                        }
            }

        observeWallets(activity)

        dialog.show()
    }

}
