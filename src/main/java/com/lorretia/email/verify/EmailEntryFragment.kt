/*
 * Collects an email address on a screen hosted by MainActivity, checks it, asks the user to
 * confirm it, then hands it to the EmailSender view model. A click on the confirm button runs the
 * checks and the confirm dialog, and confirming calls sendEmail. The sender's state LiveData is
 * observed for the view's lifetime, and the outcome decides whether the screen stays or is left.
 */
package com.lorretia.email.verify

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import com.lorretia.R
import com.lorretia.core.helper.dialog.DialogHelper
import com.lorretia.base.BaseFragment
import com.lorretia.state.ErrorState
import com.lorretia.view.main.MainActivity
import io.phoneum.kit.customview.ScaleButton
import kotlinx.android.synthetic.main.view_enter_email.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import app.ext.setOnClick

class EmailEntryFragment : BaseFragment() {

    override val layoutId = R.layout.view_enter_email

    /**
     * The cast assumes the host activity is MainActivity; any other host throws ClassCastException
     * on first use.
     */
    private val mainActivity by lazy {
        activity as MainActivity
    }

    private val dialogHelper by inject<DialogHelper>()
    private val emailSender by viewModel<EmailSender>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity.showLevelViews()
        // Back stays disabled until an address is sent, so this screen cannot be left
        // without one.
        mainActivity.backPressEnabled = false

        val btn: ScaleButton = confirm_button
        btn.setOnClick {
            val email = text_email_address
            // The raw text is tested, so whitespace-only input is not empty here; it falls through
            // and fails the next check for lacking "@".
            if (email.text.toString().isEmpty()) {
                dialogHelper.showInfoDialogByIds(
                    btn.context,
                    R.string.warning,
                    R.string.email_none
                )
            } else if (!text_email_address.text.toString()
                    .contains("@") || !text_email_address.text.toString()
                    .contains(".")
            ) {
                dialogHelper.showInfoDialogByIds(
                    btn.context,
                    R.string.warning,
                    R.string.email_wrong
                )
            } else {
                val ctx = btn.context
                dialogHelper.showConfirmDialog(
                    ctx,
                    ctx.getString(R.string.confirm),
                    String.format(
                        ctx.getString(R.string.email_confirm),
                        text_email_address.text.toString().trim()
                            .lowercase()
                    ),
                    false,
                    {
                        // The field is read again when this runs, so the value sent is the text at
                        // confirm time.
                        emailSender.sendEmail(
                            text_email_address.text.toString().trim()
                                .lowercase()
                        )
                    }
                )
            }
        }

        // The screen is left only once the address is sent; a failure is shown and the screen
        // stays, so the address can be sent again.
        emailSender.state.observe(viewLifecycleOwner, Observer { state ->
            if (state is ErrorState) {
                dialogHelper.showInfoDialogByIds(context, R.string.error, R.string.an_error_occurred)
            } else if (state is EmailSender.EmailSentState) {
                // Back is re-enabled first, undoing the lock set when the view was created.
                mainActivity.backPressEnabled = true
                mainActivity.onBackPressed()
            }
        })
    }
}
