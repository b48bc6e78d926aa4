/*
 * Walks a user through a token deposit: they enter their own wallet address and create a request,
 * copy the deposit address the screen then shows, and paste the hash of the transfer they sent,
 * which is checked on an Ethereum node through web3j before the payment is confirmed. Calls on
 * depositViewModel report back as states, and observeState turns each state into a screen change:
 * resetForm sets up step one, while showRequestCreated or sendRequest sets up step two. The
 * requestCreated flag, the web3j client and the text fields are shared between click handlers, the
 * observer and worker threads. Deposit checking is chained: verifyDeposit calls
 * checkTransactionStatus, and the observer's TransactionNotFound branch computes the amount and
 * calls confirmPayment.
 */
package com.lorretia.deposit

import android.content.ClipData
import android.content.ClipDescription.MIMETYPE_TEXT_PLAIN
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.transition.Slide
import com.lorretia.R
import com.lorretia.ResourceIds
import com.lorretia.base.BaseFragment
import com.lorretia.core.helper.dialog.DialogHelper
import com.lorretia.state.ErrorState
import com.lorretia.view.main.MainActivity
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.database.FirebaseDatabase
import app.ext.loadImage
import app.ext.onTransitionEnd
import app.ext.onTransitionStart
import app.ext.setOnClick
import io.phoneum.kit.customview.ScaleButton
import org.koin.android.ext.android.get
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.web3j.protocol.Web3j
import org.web3j.protocol.http.HttpService
import java.util.Locale
import kotlin.concurrent.thread

class DepositFragment : BaseFragment() {

    override val layoutId: Int get() {
        return R.layout.fragment_deposit
    }

    /**
     * Holds the last clip built by either copy handler, so that it can be handed to
     * setPrimaryClip.
     */
    private var clipData: ClipData? = null
    /**
     * Typed as DepositRepository but provided by Koin's viewModel delegate. Its state stream is
     * the only path by which check results reach this screen.
     */
    private val depositViewModel: DepositRepository by viewModel()
    /**
     * Resolved from Koin on first use and reused for every warning and info dialog on this screen.
     */
    private val dialogHelper by lazy { get<DialogHelper>() }
    private var clipboardManager: ClipboardManager? = null
    /**
     * Only lets the create-request handler validate and submit while false. showRequestCreated and
     * sendRequest set it to true, and resetForm sets it back to false.
     */
    private var requestCreated = false
    /**
     * Cast on first use, so it throws ClassCastException if the host activity is not MainActivity.
     */
    private val mainActivity by lazy { activity as MainActivity }
    /**
     * Stays null until onViewCreated builds it. verifyDeposit and the TransactionNotFound branch
     * dereference it with !!, so they must run after that.
     */
    private var web3j: Web3j? = null

    /**
     * Defers loading the background image until the slide enter transition has ended. The end
     * listener is only registered once the start callback fires. The cast assumes enterTransition
     * is a Slide.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        enterTransition?.let { transition ->
            (transition as Slide).onTransitionStart {
                transition.onTransitionEnd {
                    view?.findViewById<AppCompatImageView>(ResourceIds.image_items_background)
                        ?.let {
                            it.loadImage(R.drawable.background_badges_section)
                        }
                }
            }
        }
    }

    /**
     * Clears the activity-wide isPhmPending flag whenever this fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        mainActivity.isPhmPending = false
    }

    /**
     * Re-queries the deposit address on every resume, so the form matches the stored request after
     * returning from another screen. The answer arrives through the observer.
     */
    override fun onResume() {
        super.onResume()
        depositViewModel.checkDepositAddress()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Kept for the two copy handlers. The paste handlers look up their own ClipboardManager
        // instead.
        clipboardManager = context!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        val root = FirebaseDatabase.getInstance()
        root.reference
        // The node endpoint can be overridden with the eth.node.url system property. Otherwise the
        // fixed endpoint is used, and every later node call goes to it.
        val infura = System.getProperty("eth.node.url") ?: "https://mainnet.infura.io/v3/YOUR_INFURA_PROJECT_ID"
        web3j = Web3j.build(HttpService(infura))

        view.findViewById<ScaleButton>(ResourceIds.back_button).setOnClick {
            fragmentManager?.popBackStack()
        }

        // The observer is registered before the checks below, so their results have somewhere to
        // land.
        observeState()

        // The loading indicator shown here is dismissed by the observer when the first non-null
        // state arrives.
        mainActivity.showLoading()
        depositViewModel.checkDepositAddress()
        depositViewModel.checkPendingDepositAdd()


        // This handler only runs until step two begins, because showRequestCreated and sendRequest
        // both replace the click listener with an info dialog.
        view.findViewById<ScaleButton>(ResourceIds.button_create_request).setOnClick {

            with(view.findViewById<TextInputEditText>(ResourceIds.text_address)) {
                if (!requestCreated) {
                    // The input is checked in order: empty, then missing 0x prefix, then wrong
                    // length. The first failure sets the field error, focuses the field and stops.
                    // Surrounding spaces are ignored.
                    if (text.toString().trim().lowercase(Locale.getDefault()) == "") {
                        error = getString(R.string.required)
                        requestFocus()
                        return@setOnClick
                    }
                    if (!text.toString().trim().lowercase(Locale.getDefault()).startsWith("0x")) {
                        error = getString(R.string.wrong_address)
                        requestFocus()
                        return@setOnClick
                    }
                    // 42 is the 0x prefix plus 40 hex characters of an Ethereum address. For
                    // example, "0x" followed by 40 hex digits passes, and 41 digits fail.
                    if (text.toString().trim().length != 42) {
                        error = getString(R.string.wrong_address)
                        requestFocus()
                        return@setOnClick
                    }

                    // Addresses are always sent in lower case. The reply is DepositRequestFound
                    // (dialog) or DepositRequestNotFound, which moves the form to step two through
                    // sendRequest.
                    depositViewModel.checkDepositRequest(
                        text.toString().trim().lowercase(Locale.getDefault())
                    )

                }
            }
        }
        // Copies the deposit address shown in text_address_to as plain text. Tapping the text
        // itself, handled below, does the same.
        view.findViewById<ScaleButton>(ResourceIds.button_copy).setOnClick {
            with(view.findViewById<TextView>(ResourceIds.text_address_to)) {
                clipData = ClipData.newPlainText("address", text)
                clipboardManager?.setPrimaryClip(clipData!!)
                showToast("PHT address copied successfully!")
            }
        }
        view.findViewById<TextView>(ResourceIds.text_address_to).setOnClick {
            with(view.findViewById<TextView>(ResourceIds.text_address_to)) {
                clipData = ClipData.newPlainText("address", text)
                clipboardManager?.setPrimaryClip(clipData!!)
                showToast("PHT address copied successfully!")
            }
        }
        // Pastes into the sender address field. Only the first clip item is used, and if it has no
        // text, item?.text.toString() yields the string "null".
        view.findViewById<ScaleButton>(ResourceIds.button_paste2).setOnClick {
            val clipboard =
                view.findViewById<ScaleButton>(ResourceIds.button_paste2).context.getSystemService(
                    Context.CLIPBOARD_SERVICE
                ) as ClipboardManager
            // Nothing to paste when the clipboard is empty.
            if (!clipboard.hasPrimaryClip()) {
                return@setOnClick
            }
            // This check is necessary to determine if the content is plain text.
            if (clipboard.primaryClipDescription?.hasMimeType(MIMETYPE_TEXT_PLAIN) == true) {

                // Get the content of the clipboard as text.
                val pasteData = clipboard.primaryClip
                val item = pasteData?.getItemAt(0)

                // Gets the clipboard as text.
                val pasteString = item?.text.toString()
                view.findViewById<TextInputEditText>(ResourceIds.text_address).setText(pasteString)
            }
        }

        // Same as the handler above, but fills the transaction hash field used by the deposit
        // check.
        view.findViewById<ScaleButton>(ResourceIds.button_paste3).setOnClick {
            val clipboard =
                view.findViewById<ScaleButton>(ResourceIds.button_paste3).context.getSystemService(
                    Context.CLIPBOARD_SERVICE
                ) as ClipboardManager
            // Nothing to paste when the clipboard is empty.
            if (!clipboard.hasPrimaryClip()) {
                return@setOnClick
            }
            // This check is necessary to determine if the content is plain text.
            if (clipboard.primaryClipDescription?.hasMimeType(MIMETYPE_TEXT_PLAIN) == true) {

                // Get the content of the clipboard as text.
                val pasteData = clipboard.primaryClip
                val item = pasteData?.getItemAt(0)

                // Gets the clipboard as text.
                val pasteString = item?.text.toString()
                view.findViewById<TextInputEditText>(ResourceIds.text_hash).setText(pasteString)
            }
        }

        // Validates the hash, then checks it on the node on a worker thread, because verifyDeposit
        // blocks on network replies.
        view.findViewById<ScaleButton>(ResourceIds.button_deposit).setOnClick {
            with(view.findViewById<TextInputEditText>(ResourceIds.text_hash)) {
                if (text.toString().trim() == "") {
                    error = getString(R.string.required_hash)
                    requestFocus()
                    return@setOnClick
                }

                // Unlike the address check, this prefix test runs on the text as typed, without
                // lower-casing, so "0X…" is rejected.
                if (!text.toString().trim().startsWith("0x")) {
                    error = getString(R.string.wrong_hash)
                    requestFocus()
                    return@setOnClick
                }

                // 66 is the 0x prefix plus the 64 hex characters of a transaction hash.
                if (text.toString().trim().length != 66) {
                    error = getString(R.string.wrong_hash)
                    requestFocus()
                    return@setOnClick
                }

                mainActivity.showLoading()
                thread { verifyDeposit() }

            }

        }
    }

    /**
     * The fragment is the lifecycle owner, so updates stop when it is destroyed. Null states are
     * ignored, and every other state dismisses the loading indicator before it is handled.
     */
    private fun observeState() = with(depositViewModel.state) {
        observe(this@DepositFragment) {
            it ?: return@observe
            mainActivity.dismissLoading()
            // DepositAddValue fills in the deposit address that verifyDeposit later compares
            // against the transfer's recipient.
            when (it) {
                is DepositRepository.DepositAddressNotFound -> resetForm()
                is DepositRepository.DepositRequestNotFound -> sendRequest()
                is DepositRepository.DepositAddressFound -> showRequestCreated(it.depositAddress)
                is DepositRepository.DepositAddValue -> view!!.findViewById<TextView>(ResourceIds.text_address_to).text =
                    it.depositAdd

                is DepositRepository.TransactionFound -> dialogHelper.showInfoDialogByIds(
                    context = context,
                    title = R.string.warning,
                    description = R.string.deposit_exists
                )

                is DepositRepository.DepositRequestFound -> dialogHelper.showInfoDialogByIds(
                    context = context,
                    title = R.string.warning,
                    description = R.string.request_exists
                )

                is DepositRepository.DepositCheckSucceeded -> mainActivity.dismissLoading()

                is DepositRepository.TransactionNotFound ->

                    with(it) {
                        // Loading is shown again here because it was dismissed at the top of the
                        // observer. confirmPayment's onSuccess is what dismisses it.
                        mainActivity.showLoading()
                        // The node is asked on a worker thread; the payment is confirmed on the main thread.
                        thread {
                        // The hash is read from the field again on the worker thread, so the field
                        // must still hold the value that was verified.
                        val amountHex = web3j!!.ethGetTransactionByHash(view?.findViewById<TextInputEditText>(ResourceIds.text_hash)!!.text.toString().trim()).sendAsync().get().transaction.get().input.toString()

                        val postFix = getString(R.string.pht_decimals)

                        // In a standard ERC-20 transfer input, the amount follows 2 + 8 + 64 = 74
                        // characters (prefix, method selector and padded recipient). For example,
                        // a tail ending in 2710 parses as 10000 and becomes 100.0 after the
                        // division by 100.
                        val amount = amountHex.substring(74)
                        // The number is formatted with the pht_decimals pattern. The comma
                        // replacement below turns a locale decimal comma into a dot for the value
                        // sent to confirmPayment, while the dialog shows amountAfter unchanged.
                        val amountAfter = String.format(postFix,
                            amount.toLong(16).toString().replace(",", ".").toDouble().div(100)
                        )
                        val newTransaction = amountAfter.replace(",", ".")

                        // confirmPayment is called on the main thread with the lowercased hash. On
                        // success, a completion dialog is shown and the screen is closed.
                        mainActivity.runOnUiThread {
                        depositViewModel.confirmPayment(newTransaction,view?.findViewById<TextInputEditText>(ResourceIds.text_hash)!!.text.toString().trim().lowercase(), onSuccess = {
                                dialogHelper.showDepositCompletedDialog(
                                    context = context,
                                    theAmount = String.format(getString(R.string.deposit_amount), amountAfter)
                                )
                                mainActivity.dismissLoading()
                                fragmentManager?.popBackStack()

                        })
                        }
                        }
                    }

                is ErrorState -> {
                    // An error can carry both a throwable and a resource message, and each present
                    // one produces its own toast.
                    val message =
                        it.error?.localizedMessage
                    message?.let { showToast(it) }
                    it.messageResId?.let { message -> showToast(message) }
                }
            }
        }
    }

    /**
     * Returns to step one: both fields are cleared and re-enabled, and the step-two controls are
     * hidden with isInvisible, so they still keep their layout space.
     */
    private fun resetForm() {
        view!!.findViewById<TextView>(ResourceIds.text_instructions).text = getString(R.string.deposit_step1)
        view!!.findViewById<ScaleButton>(ResourceIds.button_create_request).text = getString(R.string.create_request)
        view!!.findViewById<ScaleButton>(ResourceIds.button_paste2).isEnabled = true
        view!!.findViewById<TextInputEditText>(ResourceIds.text_address).isEnabled = true
        view!!.findViewById<ScaleButton>(ResourceIds.button_copy).isEnabled = true
        view!!.findViewById<TextInputEditText>(ResourceIds.text_address).setText("")
        view!!.findViewById<TextInputEditText>(ResourceIds.text_hash).setText("")
        view!!.findViewById<ScaleButton>(ResourceIds.button_copy).isInvisible = true
        // textView5 is hidden and shown together with the deposit address controls in every form
        // method.
        view!!.findViewById<TextView>(ResourceIds.textView5).isInvisible = true
        view!!.findViewById<TextView>(ResourceIds.text_address_to).isInvisible = true
        view!!.findViewById<View>(ResourceIds.text_deposit_hash).isInvisible = true
        view!!.findViewById<ScaleButton>(ResourceIds.button_deposit).isInvisible = true
        view!!.findViewById<ScaleButton>(ResourceIds.button_paste3).isInvisible = true
        requestCreated = false
    }

    /**
     * Moves to step two for a request that already exists, filling the address field with the
     * stored address and locking it. From then on, the create button only explains the request.
     */
    private fun showRequestCreated(depositAddress: String) {
        view!!.findViewById<TextView>(ResourceIds.text_instructions).text = getString(R.string.deposit_step2)
        view!!.findViewById<ScaleButton>(ResourceIds.button_create_request).let { button ->
            button.text = getString(R.string.request_created)
            button.setOnClick {
                dialogHelper.showInfoDialogByIds(
                    context = button.context,
                    title = R.string.request_created,
                    description = R.string.request_info
                )
            }
        }
        view!!.findViewById<ScaleButton>(ResourceIds.button_paste2).isEnabled = false
        view!!.findViewById<TextInputEditText>(ResourceIds.text_address).setText(depositAddress)
        view!!.findViewById<TextInputEditText>(ResourceIds.text_address).isEnabled = false
        view!!.findViewById<TextView>(ResourceIds.textView5).isVisible = true
        view!!.findViewById<TextView>(ResourceIds.text_address_to).isVisible = true
        view!!.findViewById<ScaleButton>(ResourceIds.button_copy).isVisible = true
        view!!.findViewById<View>(ResourceIds.text_deposit_hash).isVisible = true
        view!!.findViewById<ScaleButton>(ResourceIds.button_deposit).isVisible = true
        view!!.findViewById<ScaleButton>(ResourceIds.button_paste3).isVisible = true
        requestCreated = true
    }

    /**
     * Moves to step two like showRequestCreated but keeps the typed address. It then shows loading
     * and registers the request with that address in lower case.
     */
    private fun sendRequest() {

        view!!.findViewById<TextView>(ResourceIds.text_instructions).text = getString(R.string.deposit_step2)
        view!!.findViewById<ScaleButton>(ResourceIds.button_create_request).let { button ->
            button.text = getString(R.string.request_created)
            button.setOnClick {
                dialogHelper.showInfoDialogByIds(
                    context = button.context,
                    title = R.string.request_created,
                    description = R.string.request_info
                )
            }
        }

        view!!.findViewById<ScaleButton>(ResourceIds.button_paste2).isEnabled = false
        view!!.findViewById<TextInputEditText>(ResourceIds.text_address).isEnabled = false
        view!!.findViewById<TextView>(ResourceIds.textView5).isVisible = true
        view!!.findViewById<TextView>(ResourceIds.text_address_to).isVisible = true
        view!!.findViewById<ScaleButton>(ResourceIds.button_copy).isVisible = true
        view!!.findViewById<View>(ResourceIds.text_deposit_hash).isVisible = true
        view!!.findViewById<ScaleButton>(ResourceIds.button_deposit).isVisible = true
        view!!.findViewById<ScaleButton>(ResourceIds.button_paste3).isVisible = true
        requestCreated = true

        with(mainActivity) {
            showLoading()
            depositViewModel.requestDepositCheck(view!!.findViewById<TextInputEditText>(
                ResourceIds.text_address
            ).text.toString().lowercase(Locale.getDefault()))
        }
    }

    // Runs on a worker thread, as each node call blocks until it is answered; what it shows runs on
    // the main thread.
    private fun verifyDeposit() {
        // Without a receipt the transaction is not yet mined, so the user is told it is pending
        // and nothing else is checked.
        val txStatus = web3j!!.ethGetTransactionReceipt(view?.findViewById<TextInputEditText>(ResourceIds.text_hash)!!.text.toString().trim()).sendAsync().get().transactionReceipt

        if (!txStatus.isPresent) {
            mainActivity.runOnUiThread {
            dialogHelper.showInfoDialogByIds(
                context = context,
                title = R.string.warning,
                description = R.string.pending_transaction)
            mainActivity.dismissLoading()
            }

        } else {

            // Each node call below fetches the transaction or receipt again and blocks on get()
            // until the node answers.
            val amountHex = web3j!!.ethGetTransactionByHash(view?.findViewById<TextInputEditText>(ResourceIds.text_hash)!!.text.toString().trim()).sendAsync().get().transaction.get().input.toString()
            val amountPostfix = getString(R.string.amount_tx)

            // Recipient address taken from the transfer input data.
            val amountBalance = String.format(amountPostfix,
                amountHex.take(74).drop(34)
            )

            val senderAddress = web3j!!.ethGetTransactionByHash(view?.findViewById<TextInputEditText>(ResourceIds.text_hash)!!.text.toString().trim()).sendAsync().get().transaction.get().from.toString()

            // The receipt status is "0x1" for success and "0x0" for a reverted transaction.
            val status = web3j!!.ethGetTransactionReceipt(view?.findViewById<TextInputEditText>(ResourceIds.text_hash)!!.text.toString().trim()).sendAsync().get().transactionReceipt.get().status.toString()

            // The sender must equal the lower-cased address typed in step one. Any other sender
            // gets a mismatch warning.
            if (senderAddress != view?.findViewById<TextInputEditText>(ResourceIds.text_address)!!.text.toString().lowercase(Locale.getDefault())) {
                mainActivity.runOnUiThread {
                dialogHelper.showInfoDialogByIds(
                    context = context,
                    title = R.string.warning,
                    description = R.string.address_no_match
                )
                mainActivity.dismissLoading()
                }

            } else {
                // A status other than these two values matches no branch, so no dialog appears and
                // loading stays shown.
                when (status) {
                    "0x0" -> mainActivity.runOnUiThread {
                        dialogHelper.showInfoDialogByIds(
                            context = context,
                            title = R.string.warning,
                            description = R.string.failed_transaction
                        )
                        mainActivity.dismissLoading()

                    }
                    "0x1" -> mainActivity.runOnUiThread {
                        // The transfer's recipient must match the deposit address shown on screen.
                        // Only then is the hash passed on to checkTransactionStatus, whose answer
                        // arrives through the observer.
                        if (amountBalance == view!!.findViewById<TextView>(ResourceIds.text_address_to).text.toString()) {
                            depositViewModel.checkTransactionStatus(view?.findViewById<TextInputEditText>(ResourceIds.text_hash)!!.text.toString().trim())
                        } else {
                            dialogHelper.showInfoDialogByIds(
                                context = context,
                                title = R.string.warning,
                                description = R.string.address_no_proper
                            )
                            mainActivity.dismissLoading()

                        }
                    }
                }
            }
        }
    }
}
