/*
 * Lets the player enter a username, checks it locally and saves it through UsernameService.
 * onViewCreated runs bindButtons and then observeResult, which wire the set and back buttons and
 * react to the service's state. A name that passes sets the loading indicator and calls
 * setUsername. The resulting UsernameSaved or ErrorState dismisses loading, and on success the
 * screen leaves the back stack and TradeFragment is shown. onAttach separately hooks the enter
 * transition to load the badges background into its patch image.
 */
package com.lorretia.username

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.lorretia.R
import com.lorretia.ResourceIds
import com.lorretia.base.BaseFragment
import com.lorretia.state.ErrorState
import com.lorretia.trade.TradeFragment
import com.lorretia.view.main.MainActivity
import androidx.transition.Slide
import app.ext.loadImage
import app.ext.onTransitionEnd
import app.ext.onTransitionStart
import app.ext.runDelayed
import app.ext.setBackgroundRes
import app.ext.setOnClick
import io.phoneum.kit.customview.ScaleButton
import java.util.Locale
import kotlin.random.Random
import org.koin.androidx.viewmodel.ext.android.getViewModel

class UsernameFragment : BaseFragment() {

    override val layoutId: Int = R.layout.view_username
    /**
     * Resolved lazily through Koin's getViewModel; the first access is in observeResult, since
     * bindButtons only touches it inside the click handler.
     */
    private val viewModel: UsernameService by lazy {
        getViewModel(UsernameService::class, null, null)
    }
    /**
     * The cast fails if the host activity is not a MainActivity; it is first evaluated when a
     * click or a state update needs the loading indicator.
     */
    private val mainActivity: MainActivity by lazy { activity as MainActivity }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Acts only when an enter transition is set, and then requires it to be a Slide or the
        // cast throws. The image view is looked up through view?, so nothing loads once the view
        // is gone.
        enterTransition?.let {
            (it as Slide).onTransitionStart {
                it.onTransitionEnd {
                    view?.findViewById<ImageView>(ResourceIds.image_background_patch_badges)?.let {
                        // NoOpIntPairAction fills loadImage's two-Int callback, so no result is
                        // handled here.
                        it.loadImage(R.drawable.background_badges_section, NoOpIntPairAction)
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindButtons()
        observeResult()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        releaseViews()
    }

    override fun releaseViews() {

    }

    private fun observeResult() {
        // The fragment itself is the lifecycle owner for this observer.
        viewModel.state.observe(this, Observer { viewState ->
            when(viewState) {
                is UsernameService.UsernameSaved -> {
                    mainActivity.dismissLoading()
                    // Pops this screen off the back stack before TradeFragment is shown under the
                    // tag "trades".
                    fragmentManager?.popBackStack()
                    replaceFragment(TradeFragment(), "trades")
                }
                is ErrorState -> {
                    mainActivity.dismissLoading()
                    // The two message sources are checked separately, so an ErrorState carrying
                    // both an exception and a resource id shows two toasts; UsernameService
                    // supplies only the resource id.
                    viewState.error?.localizedMessage?.let { showToast(it) }
                    viewState.messageResId?.let { showToast(it) }
                }
            }
        })
    }

    private fun bindButtons() {
        val setButton = requireView().findViewById<ScaleButton>(ResourceIds.button_set)
        setButton.setBackgroundRes(R.drawable.button_background)
        setButton.setOnClick {
            // typedUsername keeps the original case for saving. lowercaseUsername is read from the
            // same field with Locale.ROOT and is used only for matching.
            val typedUsername = requireView().findViewById<EditText>(ResourceIds.username_text).text.toString()
            val lowercaseUsername = requireView().findViewById<EditText>(ResourceIds.username_text).text.toString().toLowerCase(Locale.ROOT)

            // The first matching branch wins, so an empty name shows the prompt before any word
            // check. Word and link tests are substring matches on the lowercased text, so
            // "HTTPName" becomes "httpname" and is rejected as a link.
            when {
                typedUsername.isEmpty() -> {
                    requireView().findViewById<TextView>(ResourceIds.text_taken).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(ResourceIds.text_taken).text = getString(R.string.enter_username)
                    // The prompt is hidden again after the delay through view?, so nothing happens
                    // if the view is gone by then.
                    runDelayed(2000) {
                        view?.findViewById<TextView>(ResourceIds.text_taken)?.visibility = View.INVISIBLE
                    }
                }
                lowercaseUsername.contains("bastard") -> showToast("Your username contains inappropriate words")
                lowercaseUsername.contains("bitch") -> showToast("Your username contains inappropriate words")
                lowercaseUsername.contains("blowjob") -> showToast("Your username contains inappropriate words")
                lowercaseUsername.contains("faggot") -> showToast("Your username contains inappropriate words")
                lowercaseUsername.contains("jackass") -> showToast("Your username contains inappropriate words")
                lowercaseUsername.contains("nigger") -> showToast("Your username contains inappropriate words")
                lowercaseUsername.contains("penis") -> showToast("Your username contains inappropriate words")
                lowercaseUsername.contains("pussy") -> showToast("Your username contains inappropriate words")
                lowercaseUsername.contains("queef") -> showToast("Your username contains inappropriate words")
                lowercaseUsername.contains("queer") -> showToast("Your username contains inappropriate words")
                lowercaseUsername.contains("shit") -> showToast("Your username contains inappropriate words")
                lowercaseUsername.contains("slut") -> showToast("Your username contains inappropriate words")
                lowercaseUsername.contains("vagina") -> showToast("Your username contains inappropriate words")
                lowercaseUsername.contains("whore") -> showToast("Your username contains inappropriate words")
                lowercaseUsername.contains("fuck") -> showToast("Your username contains inappropriate words")
                lowercaseUsername.contains("dick") -> showToast("Your username contains inappropriate words")
                lowercaseUsername.contains("http") || lowercaseUsername.contains("www.") -> {
                    showToast("Your username contains links, which are not allowed")
                }
                else -> {
                    // Loading is dismissed only in observeResult, on UsernameSaved or ErrorState.
                    // The typed case is kept, so "Alice" is sent as, for example, "Alice_48213".
                    // nextInt's upper bound is exclusive, so suffixes run from 10000 to 99998.
                    mainActivity.showLoading()
                    // A random five-digit suffix is appended to the typed name
                    viewModel.setUsername("$typedUsername" + "_" + Random.nextInt(10000, 99999))
                }
            }
        }

        val usernameText = requireView().findViewById<EditText>(ResourceIds.username_text)
        usernameText.setBackgroundRes(R.drawable.background_brown)

        val backButton = requireView().findViewById<ScaleButton>(ResourceIds.button_back)
        backButton.setBackgroundRes(R.drawable.button_close)
        backButton.setOnClick {
            // Going back leaves the screen without saving anything.
            fragmentManager?.popBackStack()
        }
    }
}
