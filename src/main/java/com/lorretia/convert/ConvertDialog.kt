/*
 * Shows a dialog that converts one crypto wallet's balance into PHT and drives the request through
 * ConversionRepository. showConvertDialog fills the view from the wallet and asks for a yes/no
 * confirmation before startConversion runs. While the call is in flight, the button is marked
 * busy, and it goes back to idle on both outcomes. On success, a non-cancelable notice appears, an
 * optional sound plays, and wallets are reloaded into the shared ItemListLiveData so observers
 * pick up the new balances.
 */
package com.lorretia.convert

import android.content.Context
import android.media.MediaPlayer
import android.text.method.ScrollingMovementMethod
import android.widget.TextView
import app.ext.setOnClick as onClick
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.lorretia.R
import com.lorretia.ResourceIds
import com.lorretia.core.helper.dialog.DialogHelper
import com.lorretia.prefs.AppPreferences
import com.lorretia.prefs.soundsEnabled
import com.lorretia.model.CryptoWallet
import com.lorretia.livedata.ItemListLiveData
import io.phoneum.kit.customview.ScaleButton

class ConvertDialog(
    private val dialogHelper: DialogHelper,
    private val conversionRepository: ConversionRepository,
    private val walletsLocalObserver: ItemListLiveData,
    private val sharedPreferences: AppPreferences) {

    /**
     * Turns clicking off and relabels the button while a request is running. setButtonIdle undoes
     * both changes, so every path out of convertCoin must call it.
     */
    private fun setButtonBusy(button: ScaleButton) {
        button.apply {
            isClickable = false
            setText(R.string.converting)
        }
    }

    private fun setButtonIdle(button: ScaleButton) {
        button.apply {
            isClickable = true
            setText(R.string.convert)
        }
    }

    private fun startConversion(button: ScaleButton, convertDialog: MaterialDialog, coinId: String, coinTitle: String) {

        setButtonBusy(button)
        // In the failure case, the resource string takes priority over the server message. If both
        // are null, the info dialog gets null text.
        conversionRepository.convertCoin(coinId, coinTitle, onSuccess = {
            // Conversion has ended.
            setButtonIdle(button)
            showConversionCompleted(button.context, convertDialog)
        }, onFailure = {
            // Failed to convert: the server's message, or the connection message, is shown
            setButtonIdle(button)
            dialogHelper.showInfoDialog(button.context, R.string.error, it.messageRes?.let { res -> button.context.getString(res) } ?: it.message)
        })

    }

    private fun showConversionCompleted(context: Context, convertDialog: MaterialDialog) {

        // The player is only created when the value is read, so no MediaPlayer is built while
        // sounds are off.
        val mediaPlayer: Lazy<MediaPlayer> = lazy {
            MediaPlayer.create(context, R.raw.purchase)
        }

        if (sharedPreferences.soundsEnabled) {
            mediaPlayer.value.start()
        }

        // The user can't cancel this notice. Pressing its positive button also dismisses the
        // conversion dialog underneath it.
        dialogHelper.showInfoDialog(context,
            R.string.conversion_completed,
            context.getString(R.string.conversion_completed_desc), cancelable = false, positive = {
                convertDialog.dismiss()
            })

        // The wallet reload runs at the same time as the notice is shown. A load failure opens a
        // second info dialog carrying the database error's text.
        conversionRepository.loadWallets(onSuccess = { cryptoWallets ->
            walletsLocalObserver.update(cryptoWallets)
        }, onFailure = {
            dialogHelper.showInfoDialog(context, R.string.error, it.message)
        })
    }

    fun showConvertDialog(context: Context, cryptoWallet: CryptoWallet) {

        val convertDialog = MaterialDialog(context)

        convertDialog.also {
            it.customView(R.layout.view_convert_token)
            // A transparent window background lets the custom layout's own background show instead
            // of the default dialog frame.
            it.window?.setBackgroundDrawableResource(android.R.color.transparent)
        }

        val view = convertDialog.getCustomView()

        view.apply {

            /**
             * The description is long so it needs to be scrollable.
             */
            val descriptionTextView = findViewById<TextView>(R.id.description_text_view).also {
                it.movementMethod = ScrollingMovementMethod()
            }

            /**
             * The value is like "Convert <coin name>"
             */
            val titleTextView = findViewById<TextView>(R.id.title_text_view)

            /**
             * The current coin we are going to convert
             */

            val currentCoinTextView = findViewById<TextView>(R.id.text_current_coin)

            /**
             * Shows the total amount in tokens that we are going to get after the conversion.
             */
            val phtTotalTextView = findViewById<TextView>(R.id.text_phm_total)

            findViewById<ScaleButton>(ResourceIds.button_close).onClick {
                convertDialog.dismiss()
            }

            // Set the description
            descriptionTextView.text = cryptoWallet.rr

            // Set the Title
            titleTextView.text = "Convert ${cryptoWallet.n}"

            // Set the current balance wrt the symbol of this coin
            currentCoinTextView.text = "${cryptoWallet.a} ${cryptoWallet.s}"

            // get the total PHT equivalent representing this convert
            phtTotalTextView.text = "${cryptoWallet.a * cryptoWallet.ra} PHT"

            findViewById<ScaleButton>(ResourceIds.confirm_button).also { button ->

                button.onClick {

                    // The message reuses the total already shown in phtTotalTextView, so the two
                    // always match. For example, a balance a of 2 at rate ra of 50 reads as
                    // converting 2 to the 100 PHT total, at a rate of 1:50.
                    val message = "Convert ${cryptoWallet.a} ${cryptoWallet.s} to ${phtTotalTextView.text} " +
                            "at a conversion rate of 1:${cryptoWallet.ra}?"

                    // Conversion starts only from the positive answer, and the wallet's n is sent
                    // as the coin title. The confirm button stays clickable until startConversion
                    // marks it busy.
                    dialogHelper.showYesNoDialogByTitleRes(
                        context,
                        R.string.convert,
                        message,
                        positive = {
                            startConversion(button, convertDialog, cryptoWallet.id, cryptoWallet.n)
                        })
                }
            }

        }

        // The dialog is shown only after every view and click handler is set up.
        convertDialog.show()
    }

}
