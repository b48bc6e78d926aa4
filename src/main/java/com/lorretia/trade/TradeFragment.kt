/*
 * Shows the list of posted trades in a RecyclerView and lets the user filter it by badge, post a
 * new trade, take a trade or delete one of their own. Trades come from tradesLiveData:
 * renderTrades and filterTrades each register an observer that fills the adapter and rewrites the
 * counter text, while removedTradeIds removes single rows by id. User actions go to the
 * TradeController view model, and its state events drive the loading overlay of MainActivity, the
 * dialogs and the move to the username or post screens. The fields showingMine, tradeCount and
 * autoScroll carry the current mode, list size and scroll choice from one delivery to the next.
 */
package com.lorretia.trade

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ext.loadImage
import app.ext.setBackgroundRes
import app.ext.setOnClick
import com.lorretia.R
import com.lorretia.ResourceIds.button_close_trade
import com.lorretia.ResourceIds.button_post
import com.lorretia.ResourceIds.filter_button
import com.lorretia.ResourceIds.image_background_trades
import com.lorretia.ResourceIds.image_filter_trades
import com.lorretia.ResourceIds.text_amount_trades
import com.lorretia.ResourceIds.text_no_trades
import com.lorretia.ResourceIds.trade_recycler_view
import com.lorretia.core.helper.BadgeRequestDropDown
import com.lorretia.core.helper.dialog.DialogHelper
import com.lorretia.model.trades.TradesModel
import com.lorretia.trades.TradeEventsObserver
import com.lorretia.trades.TradesObserver
import com.lorretia.audio.HomeAudioPlayer
import com.lorretia.state.ErrorState
import com.lorretia.base.BaseFragment
import com.lorretia.trades.list.EndlessScrollListener
import com.lorretia.trades.list.TradeActionListener
import com.lorretia.trades.list.TradesAdapter
import com.lorretia.trade2.PostTradeFragment
import com.lorretia.username.UsernameFragment
import com.lorretia.view.main.MainActivity
import io.phoneum.kit.customview.ScaleButton
import org.koin.android.ext.android.getKoin
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.scope.Scope

/**
 * Each TradesAdapter gets this fragment as its TradeActionListener, so row clicks and delete
 * requests come back to onTradeClicked and onDeleteRequested.
 */
class TradeFragment : BaseFragment(), TradeActionListener {

    private lateinit var tradesAdapter: TradesAdapter
    /**
     * Read by the endless scroll listener: loadMore sets loadRequested, which isLastPage reports
     * from then on, and isLoading reports reachedEnd.
     */
    private var loadRequested = false
    private var reachedEnd = false
    private var deleting = false
    /**
     * True only while the spinner is on its last entry, "mine"; it decides which counter text
     * renderTrades and the removal observer write.
     */
    private var showingMine = false
    /**
     * Size of the last list delivered to renderTrades; it is shown in the counter outside "mine"
     * mode and checked against the 500-trade limit by the post button.
     */
    private var tradeCount = 0
    /**
     * Starts true so the first delivery jumps to the newest row; after that, the scroll listener
     * keeps it true only while the list rests at its bottom.
     */
    private var autoScroll = true

    override val layoutId: Int
        get() = R.layout.fragment_trade

    private val mainActivity by lazy { activity as MainActivity }
    private val tradeViewModel by viewModel<TradeController>()
    /**
     * Looked up while the fragment is being constructed, so the "mainScope" Koin scope must
     * already exist by then.
     */
    private val mainScope: Scope = getKoin().getScope("mainScope")
    private val audioPlayer: HomeAudioPlayer = mainScope.get()
    private val tradesLiveData by inject<TradesObserver>()
    private val removedTradeIds by inject<TradeEventsObserver>()
    private val dialogHelper by inject<DialogHelper>()
    /**
     * Spinner positions 1 to 10 in filterKeysWithAll hold the same keys at the same indices, so
     * filterTrades can index filterKeys with the spinner position. The label arrays line up with
     * filterKeys too: "p" at index 3 gives "Planet" or "Planets".
     */
    private val filterKeys = arrayOf("add", "h", "s", "p", "b", "t", "f", "gm", "c", "g", "r")
    private val filterKeysWithAll = arrayOf("all", "h", "s", "p", "b", "t", "f", "gm", "c", "g", "r", "mine")
    private val singularLabels = arrayOf("add", "Flag", "Space Ship", "Planet", "Battery", "Space Gun", "Star", "Galaxy", "Sun", "Alien Robot", "Amethyst")
    private val pluralLabels = arrayOf("add", "Flags", "Space Ships", "Planets", "Batteries", "Space Guns", "Stars", "Galaxies", "Suns", "Alien Robots", "Amethysts")

    // Returns the trades the live data delivers right away, or an empty list if none are available yet.
    private fun snapshotTrades(): List<TradesModel> {
        var result: List<TradesModel> = ArrayList()
        tradesLiveData.observe(this) { result = it }
        return result
    }

    /**
     * setupButtons and setupRecycler run first, so the buttons are wired and tradesAdapter exists
     * before any trade delivery or removal reaches it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupButtons()
        setupRecycler()
        renderTrades(showingMine)
        observeTradeEvents()

        // Removes a deleted trade from the list and refreshes the counter
        removedTradeIds.observe(this) { removedId ->
            deleting = true
            // Scans positions 0 to count-1 and removes the first row whose item id, cut to Int,
            // equals removedId. An empty list or an id with no match leaves the list as it is.
            val count = tradesAdapter.itemCount
            if (count < 1) return@observe

            for (index in 1..count) {
                if (removedId?.toInt() == tradesAdapter.getItemId(index - 1).toInt()) {
                    tradesAdapter.removeTrade(index - 1)
                    // In "mine" mode the counter is recounted from the adapter. Otherwise it shows
                    // tradeCount, which this removal leaves as the last delivery set it.
                    if (showingMine) {
                        requireView().findViewById<TextView>(text_amount_trades).text =
                            String.format(getString(R.string.amount_trades_mine), tradesAdapter.countUserTrades())
                        tradesAdapter.resetCount()
                    } else {
                        requireView().findViewById<TextView>(text_amount_trades).text =
                            String.format(getString(R.string.amount_trades), tradeCount)
                    }
                    deleting = false
                    break
                }
            }
        }

        // Set background image
        view.findViewById<ImageView>(image_background_trades)?.loadImage(R.drawable.background_badges_section)

        // Filter spinner
        val filterAdapter = BadgeRequestDropDown(context!!, filterKeysWithAll)
        view.findViewById<Spinner>(image_filter_trades)?.adapter = filterAdapter
        view.findViewById<Spinner>(image_filter_trades)?.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                // Position 0 ("all") shows every trade, 11 ("mine") shows the user's own trades,
                // and 1 to 10 filter by badge. showingMine is set before each call because both
                // paths read it.
                override fun onItemSelected(adapterView: AdapterView<*>, view: View?, pos: Int, id: Long) {
                    when (pos) {
                        0 -> { showingMine = false; renderTrades(showingMine) }
                        11 -> { showingMine = true; renderTrades(showingMine) }
                        else -> { showingMine = false; filterTrades(pos) }
                    }
                }
                override fun onNothingSelected(adapterView: AdapterView<*>) {}
            }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Each call registers another observer on tradesLiveData. Each delivery rebuilds the recycler
     * with a fresh adapter before filling it, so the counter, the empty-list label and the hidden
     * filter button follow the newest list.
     */
    private fun renderTrades(showMine: Boolean) {
        tradesLiveData.observe(this) { trades ->
            tradeCount = trades.size
            requireView().findViewById<TextView>(text_no_trades)
                .visibility = if (tradeCount == 0) View.VISIBLE else View.INVISIBLE
            setupRecycler()

            if (!showMine) {
                // setTrades shows every trade, while showUserTrades keeps the user's own. The
                // "mine" counter comes from countUserTrades followed by resetCount, the same
                // pairing used in the removal observer.
                tradesAdapter.setTrades(trades)
                requireView().findViewById<TextView>(text_amount_trades).text =
                    String.format(getString(R.string.amount_trades), tradeCount)
            } else {
                tradesAdapter.showUserTrades(trades)
                requireView().findViewById<TextView>(text_amount_trades).text =
                    String.format(getString(R.string.amount_trades_mine), tradesAdapter.countUserTrades())
                tradesAdapter.resetCount()
            }

            // The Offered/Needed toggle is only used by badge filters, so it is hidden in the all
            // and mine views.
            requireView().findViewById<Button>(filter_button).visibility = View.INVISIBLE

            // Moves to the last row only if the user was already at the bottom, as tracked by the
            // scroll listener.
            if (autoScroll) {
                requireView().findViewById<RecyclerView>(trade_recycler_view)
                    .scrollToPosition(tradesAdapter.itemCount - 1)
            }
        }
    }

    /**
     * Filters each delivered list by the badge key at pos (1 to 10) and by the toggle text, shows
     * the match count as "Found: n" and reveals the toggle. Unlike renderTrades, it keeps the
     * current adapter and leaves tradeCount unchanged.
     */
    private fun filterTrades(pos: Int) {
        tradesLiveData.observe(this) { trades ->
            val button = requireView().findViewById<Button>(filter_button)
            if (showingMine) {
                tradesAdapter.filterUserTradesByBadge(trades, filterKeys[pos], button.text.toString())
            } else {
                tradesAdapter.filterByBadge(trades, filterKeys[pos], button.text.toString())
            }
            requireView().findViewById<TextView>(text_amount_trades).text =
                String.format("Found: %s", tradesAdapter.itemCount.toString())
            button.visibility = View.VISIBLE

            if (autoScroll) {
                requireView().findViewById<RecyclerView>(trade_recycler_view)
                    .scrollToPosition(tradesAdapter.itemCount - 1)
            }
        }
    }

    /**
     * Finishes the flows started by the click handlers. A trade click leads to TradeAvailable,
     * whose confirmation calls submitTrade, and then TradeSubmitted follows. The post button leads
     * to UsernameLoaded, then observeUser and UserDataLoaded, which opens PostTradeFragment.
     */
    private fun observeTradeEvents() {
        tradeViewModel.state.observe(this) { event ->
            if (event == null) return@observe

            when (event) {
                is TradeController.TradeAvailable -> {
                    // The overlay is dismissed before the confirmation and shown again only if the
                    // user accepts.
                    mainActivity.dismissLoading()
                    dialogHelper.showYesNoDialogByIds(
                        context,
                        R.string.trade_title,
                        R.string.trade_message,
                        positive = {
                            mainActivity.showLoading()
                            tradeViewModel.submitTrade(event.tradesModel)
                        }
                    )
                }

                is TradeController.TradeSubmitted -> {
                    mainActivity.dismissLoading()
                    dialogHelper.showInfoDialogByIds(context, R.string.video_ad_success, R.string.trade_completed)
                }

                is TradeController.UsernameLoaded -> {
                    // An empty username sends the user to pick a username instead of loading user
                    // data for a post.
                    if (event.username != "") {
                        tradeViewModel.observeUser()
                    } else {
                        fragmentManager?.popBackStack()
                        mainActivity.dismissLoading()
                        replaceFragment(UsernameFragment(), "username")
                    }
                }

                is TradeController.UserDataLoaded -> {
                    mainActivity.dismissLoading()
                    replaceFragment(PostTradeFragment(event.data), "post")
                }

                is TradeController.TradeDeleted -> {
                    // Only the overlay is cleared here; the row disappears when removedTradeIds
                    // reports its id.
                    mainActivity.dismissLoading()
                }

                is TradeController.InsufficientItems -> {
                    mainActivity.dismissLoading()
                    // requestedItem must be one of filterKeys. An amount of 1 picks the singular
                    // label, so amount 2 with "s" gives "Space Ships".
                    val label = if (event.amount == 1) singularLabels[filterKeys.indexOf(event.requestedItem)]
                    else pluralLabels[filterKeys.indexOf(event.requestedItem)]
                    val msg = String.format(getString(R.string.trade_error_message), event.amount, label)
                    dialogHelper.showInfoDialog(context, R.string.trade_error_title, msg)
                }

                is ErrorState -> {
                    mainActivity.dismissLoading()
                    // When both are present, the exception message and the resource message each
                    // get their own toast.
                    event.error?.localizedMessage?.let { showToast(it) }
                    event.messageResId?.let { showToast(it) }
                }

                else -> {}
            }
        }
    }

    private fun setupRecycler() {
        val recyclerView = requireView().findViewById<RecyclerView>(trade_recycler_view)
        val layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.layoutManager = layoutManager
        // tradesAdapter is assigned only here, which runs when the view is created and again each
        // time trades are delivered to renderTrades, so the removal observer, the filters and the
        // post button find one before the first trades arrive.
        tradesAdapter = TradesAdapter(recyclerView.context, arrayListOf(), this)
        recyclerView.adapter = tradesAdapter
        // Each call adds a new layout manager and scroll listener along with the fresh adapter.
        recyclerView.addOnScrollListener(object : EndlessScrollListener(layoutManager) {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // True only when the list cannot scroll further down and has come to rest, so a
                // user reading older rows is not pulled to the bottom by the next delivery.
                autoScroll = !recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE
            }

            override fun isLoading(): Boolean = reachedEnd
            override fun isLastPage(): Boolean = loadRequested
            override fun loadMore() { loadRequested = true }
        })
    }

    private fun setupButtons() {
        val closeButton = requireView().findViewById<ScaleButton>(button_close_trade)
        closeButton.setBackgroundRes(R.drawable.button_close)
        closeButton.setOnClick {
            audioPlayer.playTap()
            fragmentManager?.popBackStack()
        }

        val filterButton = requireView().findViewById<Button>(filter_button)
        filterButton.setOnClick {
            // Switches between "Offered" and "Needed", and any other text becomes "Offered". The
            // current spinner choice is then applied again so the list follows the new direction.
            if (filterButton.text == "Offered") {
                filterButton.text = "Needed"
            } else {
                filterButton.text = "Offered"
            }
            val spinner = requireView().findViewById<Spinner>(image_filter_trades)
            if (spinner.selectedItemPosition == 0 || spinner.selectedItemPosition == 11) {
                renderTrades(showingMine)
            } else {
                filterTrades(spinner.selectedItemPosition)
            }
        }

        val postButton = requireView().findViewById<ScaleButton>(button_post)
        postButton.setOnClick {
            // The total limit uses tradeCount, the size of the last delivered list: 500 trades
            // blocks posting, while 499 lets the checks go on.
            if (tradeCount >= 500) {
                dialogHelper.showInfoDialogByIds(
                    postButton.context,
                    R.string.post_failed,
                    R.string.post_failed_desc
                )
                return@setOnClick
            }
            // The per-user limit of 3 is counted from a fresh snapshot, not from the adapter,
            // which may be showing a filtered view.
            val snapshot = snapshotTrades()
            if (tradesAdapter.countUserTradesIn(snapshot) >= 3) {
                dialogHelper.showInfoDialogByIds(
                    postButton.context,
                    R.string.post_failed_personal,
                    R.string.post_failed_personal_desc
                )
                return@setOnClick
            }
            tradesAdapter.resetCount()
            mainActivity.showLoading()
            audioPlayer.playTap()
            // Starts the post flow. The overlay shown here stays until observeTradeEvents reaches
            // UserDataLoaded or an empty username.
            tradeViewModel.loadUserName()
        }
    }

    /**
     * A null trade throws here. The view model's answer is handled in observeTradeEvents, which
     * dismisses the overlay.
     */
    override fun onTradeClicked(trade: TradesModel?) {
        mainActivity.showLoading()
        tradeViewModel.checkTradeAvailability(trade!!)
    }

    /**
     * Nothing is deleted unless the user confirms. Only then is the trade id sent to deleteTrade
     * with the overlay shown, so a null trade throws only at that point.
     */
    override fun onDeleteRequested(trade: TradesModel?) {
        dialogHelper.showYesNoDialogByIds(
            context,
            R.string.delete_title,
            R.string.delete_message,
            positive = {
                deleting = true
                mainActivity.showLoading()
                tradeViewModel.deleteTrade(trade!!.id)
            }
        )
    }
}
