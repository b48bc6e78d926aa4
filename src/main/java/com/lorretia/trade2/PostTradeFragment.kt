/*
 * Runs a screen for posting a trade: the user picks an offered item and a requested item from two
 * spinners and types an amount for each. Text watchers keep offerAmount and requestAmount in step
 * with the amount fields and mirror them into badge labels. The post button checks the inputs and
 * asks the view model to check the offered item; the state observer then shows a confirmation
 * dialog, calls createOffer, and closes the screen once OfferCreated arrives. onViewCreated wires
 * every listener and ends by requesting the username.
 */
package com.lorretia.trade2

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import app.ext.findView as findChildView
import app.ext.loadImage
import app.ext.setBackgroundRes
import app.ext.setOnClick
import com.lorretia.R
import com.lorretia.ResourceIds
import com.lorretia.core.helper.BadgeDropDown
import com.lorretia.core.helper.BadgeRequestDropDown
import com.lorretia.core.helper.dialog.DialogHelper
import com.lorretia.model2.Stickers
import com.lorretia.audio.HomeAudioPlayer
import com.lorretia.state.ErrorState
import com.lorretia.base.BaseFragment
import com.lorretia.view.main.MainActivity
import io.phoneum.kit.customview.ScaleButton
import org.koin.android.ext.android.getKoin
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class PostTradeFragment(private val badges: Stickers?) : BaseFragment() {
    /**
     * The scope and the audio player are resolved when the fragment is constructed, not when its
     * view is created.
     */
    private val koinScope = getKoin().getScope("mainScope")
    private val audioPlayer = koinScope.get<HomeAudioPlayer>()
    /**
     * Starts at 1 and is written into the offer field in onViewCreated. After that, the text
     * watcher keeps it in step with the field. It picks the singular or plural name and is the
     * amount sent to createOffer.
     */
    private var offerAmount = 1
    private var requestAmount = 1
    /**
     * A lazy cast, so it is first evaluated when loading is shown or dismissed; the fragment must
     * be hosted by MainActivity by then.
     */
    private val mainActivity by lazy { activity as MainActivity }
    private var username: String? = null

    /**
     * Indexed by spinner position, where position 0, "add", stands for no item chosen. The request
     * list is the same minus the last key, so request positions 1 to 9 index itemKeysAll to the
     * same keys.
     */
    private val itemKeysAll  = arrayOf("add", "h", "s", "p", "b", "t", "f", "gm", "c", "g", "r")
    private val itemKeysRequest  = arrayOf("add", "h", "s", "p", "b", "t", "f", "gm", "c", "g")

    /**
     * Parallel to itemKeysAll by index, with the plural list alongside. For example, position 3
     * gives key "p" with "Planet" or "Planets".
     */
    private val itemNames  = arrayOf("add", "Flag", "Space Ship", "Planet", "Battery", "Space Gun", "Star", "Galaxy", "Sun", "Alien Robot", "Amethyst")
    private val itemNamePlurals  = arrayOf("add", "Flags", "Space Ships", "Planets", "Batteries", "Space Guns", "Stars", "Galaxies", "Suns", "Alien Robots", "Amethysts")

    override val layoutId = R.layout.dialog_post

    private val viewModel by viewModel<TradeService>()
    private val dialogHelper: DialogHelper by inject()

    /**
     * The checks run in order and each failure shows one toast and returns, so only the first
     * failing rule is reported. For example, offer "12" with request "0" gives the over-max toast,
     * not the missing-request one.
     */
    private fun setupPostButton() {
        requireView().findViewById<ScaleButton>(ResourceIds.button_post_trade).setOnClick {
            // An empty or unreadable amount counts as zero here; the checks below report it
            if (  (requireView().findViewById<EditText>(ResourceIds.text_offer_amount).text.toString().toIntOrNull() ?: 0) < 0 ) {
                showToast(R.string.error_cannot_be_negative)
                return@setOnClick
            }
            if (  (requireView().findViewById<EditText>(ResourceIds.text_request_amount).text.toString().toIntOrNull() ?: 0) < 0 ) {
                showToast(R.string.error_cannot_be_negative)
                return@setOnClick
            }

            // Together with the negative checks and the checks below, this leaves both amounts in
            // the range 1 to 9.
            if (  (requireView().findViewById<EditText>(ResourceIds.text_offer_amount).text.toString().toIntOrNull() ?: 0) > 9 || (requireView().findViewById<EditText>(ResourceIds.text_request_amount).text.toString().toIntOrNull() ?: 0) > 9) {
                showToast(R.string.error_over_max_amount)
                return@setOnClick
            }

            // Rejects an empty field, the exact text "0", or text that does not parse as an
            // integer.
            if (  requireView().findViewById<EditText>(ResourceIds.text_offer_amount).text.isNullOrEmpty() || requireView().findViewById<EditText>(ResourceIds.text_offer_amount).text.toString()=="0" || requireView().findViewById<EditText>(ResourceIds.text_offer_amount).text.toString().toIntOrNull() == null) {
                showToast(R.string.error_no_offer_amount)
                return@setOnClick
            }
            if ( requireView().findViewById<EditText>(ResourceIds.text_request_amount).text.isNullOrEmpty() || requireView().findViewById<EditText>(ResourceIds.text_request_amount).text.toString()=="0" || requireView().findViewById<EditText>(ResourceIds.text_request_amount).text.toString().toIntOrNull() == null) {
                showToast(R.string.error_no_request_amount)
                return@setOnClick
            }

            // Position 0 is the placeholder entry, so an item must be chosen on each side.
            if ( requireView().findViewById<Spinner>(ResourceIds.image_first_item).selectedItemPosition == 0 ) {
                showToast(R.string.error_no_offer_item)
                return@setOnClick
            }
            if ( requireView().findViewById<Spinner>(ResourceIds.image_second_item).selectedItemPosition == 0 ) {
                showToast(R.string.error_no_request_item)
                return@setOnClick
            }

            // Both spinners list items in the same order, so equal positions mean the same item is
            // offered and requested.
            if ( requireView().findViewById<Spinner>(ResourceIds.image_first_item).selectedItemPosition == requireView().findViewById<Spinner>(ResourceIds.image_second_item).selectedItemPosition) {
                showToast(R.string.error_no_same_item)
                return@setOnClick
            }

            // The loading indicator stays up until the observer receives the next non-null state.
            // Only the offered item and the offer amount go to this check.
            mainActivity.showLoading()
            // The earlier checks guarantee the offer text parses, so toInt here gets a value from
            // 1 to 9.
            val selectedItem = itemKeysAll[ requireView().findViewById<Spinner>(ResourceIds.image_first_item).selectedItemPosition]
            viewModel.checkOfferedItem(selectedItem, requireView().findViewById<EditText>(ResourceIds.text_offer_amount).text.toString().toInt())
        }
    }

    private fun observeViewModel() {
        // Every non-null state first dismisses loading, then is handled by its type; states not
        // listed are ignored.
        viewModel.state.observe(this, Observer {
            it ?: return@Observer
            mainActivity.dismissLoading()

            when (it) {
                is TradeService.CrystalsSufficient -> {
                    // An amount of exactly 1 takes the singular name; any other amount takes the
                    // plural. For example, 3 at position 4 gives "Batteries".
                    val selectedItem: String = when (offerAmount){
                        1 -> itemNames[ requireView().findViewById<Spinner>(ResourceIds.image_first_item).selectedItemPosition]
                        else -> itemNamePlurals[ requireView().findViewById<Spinner>(ResourceIds.image_first_item).selectedItemPosition]
                    }
                    val requestedItem: String = when (requestAmount){
                        1 -> itemNames[ requireView().findViewById<Spinner>(ResourceIds.image_second_item).selectedItemPosition]
                        else -> itemNamePlurals[ requireView().findViewById<Spinner>(ResourceIds.image_second_item).selectedItemPosition]
                    }
                    // Placeholder order is offer amount, offer name, request amount, request name.
                    val message = String.format(getString(R.string.post_trade_message), offerAmount, selectedItem, requestAmount, requestedItem)
                    // The confirm action reads the spinner positions again at the moment of
                    // confirmation and shows loading. Its result arrives through this same
                    // observer.
                    dialogHelper.showYesNoDialogByTitleRes(context, R.string.trade_title, message, positive = {
                        mainActivity.showLoading()

                        viewModel.createOffer( offerAmount, itemKeysAll[ requireView().findViewById<Spinner>(ResourceIds.image_first_item).selectedItemPosition], requestAmount, itemKeysAll[ requireView().findViewById<Spinner>(ResourceIds.image_second_item).selectedItemPosition])
                    })

                }

                is TradeService.OfferCreated -> {
                    dialogHelper.showInfoDialogByIds(context, R.string.reset_quest_success, R.string.success_trade_post)
                    // Shows the success dialog, then removes this fragment from the back stack.
                    fragmentManager?.popBackStack()
                }
                is TradeService.InsufficientBalance -> {
                    // The reason carried by the state is inserted into the error message.
                    val message = java.lang.String.format(getString(R.string.post_trade_error_message), it.reason)
                    dialogHelper.showInfoDialog(context, R.string.trade_error_title, message)
                }
                is TradeService.UsernameLoaded -> {
                    username = it.username
                }
                is ErrorState -> {
                    // If a state carries both an exception message and a message resource, both
                    // toasts are shown.
                    it.error?.localizedMessage?.let { showToast(it) }
                    it.messageResId?.let { showToast(it) }
                }
            }
        })
    }

    /**
     * Order matters here: adapters and listeners come first, then the initial amounts, then the
     * watchers. The observer is registered before loadUsername, so it is already in place when the
     * username state comes back.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // BACKGROUND
        requireView().findViewById<ImageView>(ResourceIds.background_about)?.loadImage(R.drawable.background_about)

        // SET UP DROPDOWNS
        val dropDown = BadgeDropDown(context!!, itemKeysAll, badges)
        // Unlike the offer dropdown, the request dropdown gets only the keys and no badge data.
        val dropDownRequest = BadgeRequestDropDown(context!!, itemKeysRequest)

        requireView().findViewById<Spinner>(ResourceIds.image_first_item)?.adapter = dropDown
        requireView().findViewById<Spinner>(ResourceIds.image_second_item)?.adapter = dropDownRequest

        // When an item is selected, the badge amount inside the spinner's own row is hidden. The
        // separate amount label is shown only for a real item, not the placeholder.
        requireView().findViewById<Spinner>(ResourceIds.image_first_item)?.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
            ) {
                // IMAGE OFFERED
                requireView().findViewById<Spinner>(ResourceIds.image_first_item).findChildView(R.id.text_badge_amount).visibility = View.GONE

                if (position != 0) {
                    requireView().findViewById<AppCompatTextView>(ResourceIds.text_first_item_amount).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<AppCompatTextView>(ResourceIds.text_first_item_amount).visibility = View.INVISIBLE
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                // Nothing is necessary
            }
        }
        requireView().findViewById<Spinner>(ResourceIds.image_second_item)?.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
            ) {
                // IMAGE REQUESTED
                if (position != 0) {
                    requireView().findViewById<AppCompatTextView>(ResourceIds.text_second_item_amount).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<AppCompatTextView>(ResourceIds.text_second_item_amount).visibility = View.INVISIBLE
                }

            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                // Nothing is necessary
            }
        }
        // OFFER TEXTS
        requireView().findViewById<EditText>(ResourceIds.text_offer_amount).setText(offerAmount.toString())
        requireView().findViewById<EditText>(ResourceIds.text_request_amount).setText(requestAmount.toString())


        // BADGE AMOUNT VIEW SETUP
        requireView().findViewById<AppCompatTextView>(ResourceIds.text_first_item_amount).setText(requireView().findViewById<EditText>(ResourceIds.text_offer_amount).getText())
        requireView().findViewById<AppCompatTextView>(ResourceIds.text_second_item_amount).setText(requireView().findViewById<EditText>(ResourceIds.text_request_amount).getText())

        requireView().findViewById<EditText>(ResourceIds.text_offer_amount)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {}
                override fun beforeTextChanged(s: CharSequence, start: Int,
                                               count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int,
                                           before: Int, count: Int) {
                    // Non-empty text is copied into the label and parsed into offerAmount. Empty
                    // text only hides the label, so offerAmount keeps its last value, which is
                    // harmless because the post button rejects an empty field.
                    if (requireView().findViewById<EditText>(ResourceIds.text_offer_amount).getText().length > 0 || requireView().findViewById<EditText>(ResourceIds.text_offer_amount).getText().equals("0")){
                        requireView().findViewById<AppCompatTextView>(ResourceIds.text_first_item_amount).setText(requireView().findViewById<EditText>(ResourceIds.text_offer_amount).getText())
                        // Parsing the label text gives the typed number, or 0 when it is not an
                        // integer.
                        offerAmount = requireView().findViewById<AppCompatTextView>(ResourceIds.text_first_item_amount).getText().toString().toIntOrNull() ?: 0
                        requireView().findViewById<AppCompatTextView>(ResourceIds.text_first_item_amount).visibility = View.VISIBLE

                    } else {
                        requireView().findViewById<AppCompatTextView>(ResourceIds.text_first_item_amount).visibility = View.INVISIBLE
                    }
                }
            })

        requireView().findViewById<EditText>(ResourceIds.text_request_amount)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {}
                override fun beforeTextChanged(s: CharSequence, start: Int,
                                               count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int,
                                           before: Int, count: Int) {
                    // Mirrors the offer watcher: non-empty text updates the label and
                    // requestAmount, and empty text only hides the label.
                    if (requireView().findViewById<EditText>(ResourceIds.text_request_amount).getText().length > 0|| requireView().findViewById<EditText>(ResourceIds.text_request_amount).getText().equals("0")){
                        requireView().findViewById<AppCompatTextView>(ResourceIds.text_second_item_amount).setText(requireView().findViewById<EditText>(ResourceIds.text_request_amount).getText())
                        requestAmount = requireView().findViewById<AppCompatTextView>(ResourceIds.text_second_item_amount).getText().toString().toIntOrNull() ?: 0
                        requireView().findViewById<AppCompatTextView>(ResourceIds.text_second_item_amount).visibility = View.VISIBLE
                    } else {
                        requireView().findViewById<AppCompatTextView>(ResourceIds.text_second_item_amount).visibility = View.INVISIBLE
                    }                }
            })
        // CLOSE BUTTON
        requireView().findViewById<ScaleButton>(ResourceIds.close_button).apply {
            setBackgroundRes(R.drawable.button_close)
            setOnClick {
                audioPlayer.playTap()
                fragmentManager?.popBackStack()
            }
        }

        // VIEW MODEL
        setupPostButton()
        observeViewModel()
        viewModel.loadUsername()

    }
}
