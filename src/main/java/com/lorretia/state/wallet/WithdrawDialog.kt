/*
 * Builds and runs a full-screen withdrawal dialog for one wallet record. show inflates the layout,
 * fills the amount field, and wires the send, paste, QR, close and app-launch buttons. The send
 * path runs bindSendButton, which validates input and asks for confirmation, then sendCoins, which
 * calls walletManager.transferCoins. The result ends in showTransferCompleted, which shows a
 * dialog and refreshes the shared wallet list, or in showTransferError. theContext is replaced on
 * every show call, so later callbacks use the context of the most recent dialog.
 */
package com.lorretia.state.wallet

import android.app.Dialog
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.text.InputType
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import app.ext.loadFromFirebase
import app.ext.loadImage
import app.ext.setBackgroundRes as setBackground
import app.ext.setOnClick
import com.lorretia.R
import com.lorretia.ResourceIds
import com.lorretia.core.helper.ToastHelper
import com.lorretia.core.helper.dialog.DialogHelper
import com.lorretia.prefs.AppPreferences
import com.lorretia.prefs.soundsEnabled
import com.lorretia.model.CryptoWallet
import com.lorretia.rewards.TransferResponse
import com.lorretia.input.filter.DecimalInputFilter
import com.lorretia.livedata.ItemListLiveData
import com.lorretia.livedata.StringLiveData
import com.lorretia.view.main.MainActivity
import com.lorretia.view.scanqrcode.ScanQrCodeActivity
import io.phoneum.kit.customview.ScaleButton
import widget.dialog.loading.LoadingDialog

/**
 * theContext is a var because show overwrites it, and confirm and transfer callbacks read it
 * instead of a captured context.
 */
class WithdrawDialog(
    private val toastHelper: ToastHelper,
    private val dialogHelper: DialogHelper,
    private val walletManager: WalletManager,
    private val walletsLocalObserver: ItemListLiveData,
    private val qrCodeObserver: StringLiveData,
    private val sharedPreferences: AppPreferences,
    private var theContext: Context
) {

    /**
     * Turns off clicks while a transfer is in flight, so one tap sends at most one request until a
     * callback re-enables the button.
     */
    private fun disableButton(button: ScaleButton) {
        button.isClickable = false
        button.setText(R.string.sending)
    }

    private fun enableButton(button: ScaleButton) {
        button.isClickable = true
        button.setText(R.string.withdraw)
    }

    /**
     * Both transferCoins callbacks re-enable the button first, so the button recovers after
     * success and after failure.
     */
    private fun sendCoins(button: ScaleButton, loading: LoadingDialog, address: String, amount: Double, id: String) {
        disableButton(button)

        walletManager.transferCoins(
            address,
            amount,
            id,
            { response ->
                enableButton(button)
                // The loading dialog is passed on here and is only dismissed when the user closes
                // the success dialog.
                showTransferCompleted(theContext, loading, response)
            },
            { error ->
                enableButton(button)
                // loading is not passed on the error path, so it is left as it is.
                showTransferError(theContext, error)
            })
    }

    private fun showTransferError(context: Context, error: WalletManager.TransferError) {
        // lazy makes sure MediaPlayer.create only runs when sounds are enabled, so muted users
        // never allocate a player.
        val rejectSound = lazy {
            MediaPlayer.create(context, R.raw.reject)
        }

        if (sharedPreferences.soundsEnabled) {
            rejectSound.value.start()
        }

        when (error.type) {
            WalletManager.TransferErrorType.ERROR -> {
                // Both toasts can appear for ERROR if the error carries a text message and a
                // resource id.
                error.message?.let { toastHelper.showText(it) }
                error.messageResId?.let { toastHelper.showResource(it) }
            }
            // USER_NOT_FOUND and NOT_ENOUGH_CRYPTO get a blocking info dialog instead of a toast.
            // Any other type shows nothing, but the reject sound can still have played.
            WalletManager.TransferErrorType.USER_NOT_FOUND -> {
                dialogHelper.showInfoDialog(context, R.string.error, error.message)
            }
            WalletManager.TransferErrorType.NOT_ENOUGH_CRYPTO -> {
                dialogHelper.showInfoDialog(context, R.string.error, error.message)
            }
            else -> {
                // Nothing
            }
        }
    }

    private fun showTransferCompleted(context: Context, loading: LoadingDialog, response: TransferResponse) {
        val purchaseSound = lazy {
            MediaPlayer.create(context, R.raw.purchase)
        }

        if (sharedPreferences.soundsEnabled) {
            purchaseSound.value.start()
        }

        // The first format argument is the response amount as text and the second is the
        // destination wallet from the response.
        val message = String.format(context.getString(R.string.transaction_completed_desc),
            response.amount.toString(), response.toWallet)

        // The wallet list is refetched right after the dialog opens, without waiting for it to
        // close, and the new items go to walletsLocalObserver for other observers.
        dialogHelper.showInfoDialog(context, R.string.transaction_completed, message) {
            loading.dismiss()
        }

        // Refresh wallet list
        walletManager.getCryptoWallets({ items ->
            walletsLocalObserver.update(items)
        }, { exp ->
            dialogHelper.showInfoDialog(context, R.string.error, exp.message)
        })
    }

    /**
     * Sets up the amount input and the tappable balance label, and picks the description text. The
     * value passed as balance fills the label, and withdrawLimit, halved when half is set, only
     * shapes the hint.
     */
    private fun configureAmountField(
        context: Context,
        edittext: AppCompatEditText,
        text: TextView,
        desc: TextView,
        balance: Double,
        decimals: Int,
        withdrawLimit: Double,
        symbol: String,
        walletType: String,
        half: Boolean) {

        val result: String

        // A positive decimals value allows fractional input, capped by DecimalInputFilter(10,
        // decimals), and formats the balance to that precision. For example, 3.14159 with 2 gives
        // "3.14".
        if (decimals > 0) {
            edittext.filters = arrayOf(DecimalInputFilter(10, decimals))
            edittext.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            result = String.format("%." + decimals + "f", balance)
        } else {
            // With zero or negative decimals the balance is truncated, not rounded, so 7.9 shows
            // as "7".
            result = balance.toInt().toString()
            edittext.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
        }

        // Example: withdrawLimit 0.001 with half set gives 0.0005, which becomes "0.0005" under
        // the "BTC" four-place format.
        var amount: Double = withdrawLimit

        if (half) {
            amount /= 2
        }

        val amountStr = when {
            symbol == "BTC" -> {
                String.format("%.4f", amount)
            }
            symbol == "ETH" -> {
                String.format("%.3f", amount)
            }
            symbol == "LTC" -> {
                String.format("%.3f", amount)
            }
            // Any other symbol prints the raw double when halved, so 25.35 stays "25.35".
            // Otherwise the value is truncated, so 50.7 becomes "50".
            half -> amount.toString()
            else -> amount.toInt().toString()
        }

        edittext.hint = "Amount (Min: $amountStr $symbol)"

        // walletType is the wallet's t value. Values not listed leave desc unchanged.
        when (walletType) {
            "custom" -> {
                desc.text = String.format(context.getString(R.string.custom_desc), symbol)
            }
            "unique" -> {
                desc.text = String.format(context.getString(R.string.unique_desc), symbol)
            }
            "supported" -> {
                desc.text = String.format(context.getString(R.string.supported_desc), symbol)
            }
            "tron" -> {
                desc.text = context.getString(R.string.tron_desc)
            }
            "erc20" -> {
                desc.text = context.getString(R.string.erc20_desc)
            }
            else -> {
            }
        }

        text.text = if (result.contains(",")) result.replace(",", ".") else result

        // Tapping the balance copies it into the amount field as a shortcut for entering the whole
        // balance.
        text.setOnClick {
            edittext.setText(text.text)
        }
    }

    private fun bindPasteButton(view: TextView, text: AppCompatEditText) {
        view.setOnClick {
            val clipboardManager = view.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

            // The two early returns leave the field untouched when the clipboard is empty or its
            // primary clip is not declared plain text.
            if (!clipboardManager.hasPrimaryClip()) {
                return@setOnClick
            }

            if (clipboardManager.primaryClipDescription?.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) != true) {
                return@setOnClick
            }

            // Only the first clip item is read, and any other items are ignored.
            val item = clipboardManager.primaryClip?.getItemAt(0)
            text.setText(item?.text.toString())
        }
    }

    private fun bindReceiverObserver(activity: MainActivity, text: AppCompatEditText) {
        // The observer is tied to the activity's lifecycle, so every value qrCodeObserver emits
        // while the activity is active overwrites the receiver field.
        qrCodeObserver.observe(activity, Observer {
            text.setText(it)
        })
    }

    /**
     * Only starts the scanner. The scanned text arrives through the qrCodeObserver binding set up
     * in show.
     */
    private fun bindQrButton(context: Context, view: TextView) {
        view.setOnClick {
            ScanQrCodeActivity.start(context)
        }
    }

    /**
     * Validates the receiver and the amount in a fixed order, then opens a confirmation dialog
     * whose positive action calls sendCoins. The first failing check shows a toast, plays the
     * reject sound if sounds are enabled, and stops.
     */
    private fun bindSendButton(
        loading: LoadingDialog,
        wallet: CryptoWallet,
        button: ScaleButton,
        receiverInput: AppCompatEditText,
        amountInput: AppCompatEditText,
        half: Boolean
    ) {
        button.setBackground(R.drawable.button_background)

        // One lazily created player is shared by every rejection on this button, so repeated
        // failures reuse it.
        val rejectSound = lazy {
            MediaPlayer.create(button.context, R.raw.reject)
        }

        button.setOnClick {
            // Shared by the address-format checks below, so they all show the same toast that
            // names wallet.n.
            fun rejectAddress() {
                toastHelper.showResourceWithText(R.string.address_not_valid, wallet.n)
                if (sharedPreferences.soundsEnabled) {
                    rejectSound.value.start()
                }
            }

            val receiver = receiverInput.text

            if (receiver.isNullOrEmpty()) {
                toastHelper.showResource(R.string.error_empty_receiver_wallet)
                if (sharedPreferences.soundsEnabled) {
                    rejectSound.value.start()
                }
                return@setOnClick
            }

            // Any text containing "@" is refused before the wallet-specific prefix rules run.
            if (receiver.contains("@")) {
                rejectAddress()
                return@setOnClick
            }

            // "custom" and "unique" types refuse "0x" addresses, while the check below requires
            // "0x" for "ETH" or "erc20". The two rules can only both apply when t is "custom" or
            // "unique" and s is "ETH".
            if ((wallet.t == "custom" || wallet.t == "unique") && receiver.startsWith("0x")) {
                rejectAddress()
                return@setOnClick
            }

            if ((wallet.s == "ETH" || wallet.t == "erc20") && !receiver.startsWith("0x")) {
                rejectAddress()
                return@setOnClick
            }

            // The rules for RPI, tron, DOGE and TRTL each only require a leading prefix. A "tron"
            // wallet with s equal to "TRTL" would have to pass both the "T" check and the "TRTL"
            // check.
            if (wallet.s == "RPI") {
                if (!receiver.startsWith("R")) {
                    rejectAddress()
                    return@setOnClick
                }
            }

            if (wallet.t == "tron") {
                if (!receiver.startsWith("T")) {
                    rejectAddress()
                    return@setOnClick
                }
            }

            if (wallet.s == "DOGE") {
                if (!receiver.startsWith("D")) {
                    rejectAddress()
                    return@setOnClick
                }
            }

            if (wallet.s == "TRTL") {
                if (!receiver.startsWith("TRTL")) {
                    rejectAddress()
                    return@setOnClick
                }
            }

            val amount = amountInput.text

            // Text that does not parse as a double, such as "1.2.3", gets the same empty-amount
            // error as blank input.
            if (amount.isNullOrEmpty() || amount.toString().toDoubleOrNull() == null) {
                toastHelper.showResource(R.string.error_empty_amount)
                if (sharedPreferences.soundsEnabled) {
                    rejectSound.value.start()
                }
                return@setOnClick
            }

            // The minimum is halved when half is set, which matches the hint from
            // configureAmountField. An amount equal to the limit passes, and only a smaller one is
            // rejected.
            var withdrawLimit: Double = wallet.wl
            if (half) {
                withdrawLimit /= 2
            }

            if (amount.toString().toDouble() < withdrawLimit) {
                toastHelper.showResourceWithNumber(R.string.error_amount_less_than_withdraw_limit, withdrawLimit)
                if (sharedPreferences.soundsEnabled) {
                    rejectSound.value.start()
                }
                return@setOnClick
            }

            val value = amount.toString().toDouble()

            // Spaces are removed only after validation, so the prefix checks above see the text
            // exactly as typed.
            val receiverStr = receiver.toString().let {
                if (it.contains(" ")) {
                    it.replace(" ", "")
                } else {
                    it
                }
            }

            val decimals = wallet.d
            var amountStr: String
            var feeStr: String

            // The fee is always shown as zero at the wallet's precision, for example "0.00" when
            // decimals is 2. With no decimals the amount is truncated for display, so 5.9 shows as
            // "5" and the fee as "0.0".
            if (decimals > 0) {
                amountStr = String.format("%." + decimals + "f", value)
                feeStr = String.format("%." + decimals + "f", 0.0)
            } else {
                amountStr = value.toInt().toString()
                feeStr = 0.0.toString()
            }

            dialogHelper.showConfirmDialog(theContext,
                String.format(button.context.getString(R.string.send_crypto), wallet.n),
                String.format(button.context.getString(R.string.confirm_sending),
                    "$amountStr ${wallet.s}", receiverStr, "$feeStr ${wallet.s}"),
                false,
                {
                    // The transfer gets the parsed value, not the formatted amountStr.
                    sendCoins(button, loading, receiverStr, value, wallet.id)
                })
        }
    }

    /**
     * context must be a MainActivity, because show casts it to register the QR observer and launch
     * intents. A different Context throws a ClassCastException.
     */
    fun show(context: Context, cryptoWallet: CryptoWallet, half: Boolean) {
        val dialog = Dialog(context, R.style.ThemeFullscreenDialog)
        this.theContext = context

        // A transparent window background together with MATCH_PARENT layout makes the dialog's own
        // layout fill the whole screen.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        dialog.setContentView(R.layout.view_withdraw)
        dialog.window?.setLayout(MATCH_PARENT, MATCH_PARENT)

        val amountEditText = dialog.findViewById<AppCompatEditText>(R.id.edit_text_amount)
        val noteTextView = dialog.findViewById<TextView>(R.id.text_note)
        val backgroundImageView = dialog.findViewById<AppCompatImageView>(ResourceIds.image_background_withdraw)

        backgroundImageView.loadImage(R.drawable.background_badges_section)

        val layoutPicture = dialog.findViewById<RelativeLayout>(ResourceIds.layout_picture)
        layoutPicture.setBackground(R.drawable.background_profile_crypto)

        val imageIconProfile = dialog.findViewById<ImageView>(ResourceIds.image_icon)
        imageIconProfile.loadFromFirebase(cryptoWallet.i)

        val receiverWalletBackground = dialog.findViewById<ImageView>(ResourceIds.image_receiver_wallet_background)
        receiverWalletBackground.setBackground(R.drawable.background_blue)

        val amountBackground = dialog.findViewById<ImageView>(ResourceIds.image_amount_background)
        amountBackground.setBackground(R.drawable.background_blue)

        val amountText = dialog.findViewById<ImageView>(ResourceIds.image_amount_text)
        amountText.loadImage(R.drawable.background_about)

        val textViewTitle = dialog.findViewById<AppCompatTextView>(ResourceIds.text_title_withdraw)
        textViewTitle.text = cryptoWallet.n

        val buttonClose = dialog.findViewById<ScaleButton>(ResourceIds.button_close_withdraw)
        buttonClose.setBackground(R.drawable.button_close)
        buttonClose.setOnClick {
            dialog.dismiss()
        }

        val textAmount = dialog.findViewById<AppCompatTextView>(ResourceIds.text_amount)

        // configureAmountField and bindSendButton receive the same amount field, looked up twice
        // by id, so the hint and the validation both use the wallet's wl and half.
        configureAmountField(context, amountEditText, textAmount, noteTextView, cryptoWallet.a,
            cryptoWallet.d, cryptoWallet.wl, cryptoWallet.s, cryptoWallet.t, half)

        // One loading dialog is created per show call and is only dismissed from the
        // transfer-success dialog.
        val loading = LoadingDialog(dialog.context)
        bindSendButton(
            loading,
            cryptoWallet,
            dialog.findViewById(ResourceIds.button_withdraw),
            dialog.findViewById(ResourceIds.edit_text_receiver_wallet),
            dialog.findViewById(ResourceIds.edit_text_amount),
            half
        )

        bindPasteButton(
            dialog.findViewById(ResourceIds.button_paste),
            dialog.findViewById(ResourceIds.edit_text_receiver_wallet)
        )

        bindQrButton(
            context,
            dialog.findViewById(ResourceIds.button_qr)
        )

        val activity = context as MainActivity

        bindReceiverObserver(
            activity,
            dialog.findViewById(ResourceIds.edit_text_receiver_wallet)
        )

        // The download button asks for confirmation with cryptoWallet.m as its message before it
        // leaves the app.
        val button = dialog.findViewById<ScaleButton>(ResourceIds.button_download_wallet)
        button.text = cryptoWallet.bt
        button.setOnClick {
            dialogHelper.showYesNoDialogByTitleRes(
                context,
                R.string.open,
                cryptoWallet.m,
                false,
                {
                    val packageName = cryptoWallet.ba
                    // If the package named by cryptoWallet.ba has a launch intent, that app is
                    // opened. Otherwise cryptoWallet.l is parsed as a URI and opened with
                    // ACTION_VIEW.
                    val intent = activity.packageManager?.getLaunchIntentForPackage(packageName)

                    intent?.addCategory(Intent.CATEGORY_LAUNCHER)

                    if (intent != null) {
                        context.startActivity(intent)
                    } else {
                        val uri = Uri.parse(cryptoWallet.l)
                        val viewIntent = Intent(Intent.ACTION_VIEW, uri)
                        context.startActivity(viewIntent)
                    }
                }
            )
        }

        // The dialog is shown only after every view is bound, so the user never sees it half set
        // up.
        dialog.show()
    }
}
