/*
 * Shows the shop as a list of sections and runs purchases through ShopPresenter. The list is built
 * only after the Slide enter transition ends and the background image callback fires. From then
 * on, each sections emission hides some section types, asks the presenter to load the gold shop
 * and installs a new ShopSectionAdapter. Presenter state events then fill that adapter, play
 * sounds, show dialogs or open the treasure screen. Two flags link the callbacks: purchased comes
 * from the premium status and hides one section type, and offerStarted comes from tapping the
 * start offer, so that premium arriving later closes the shop.
 */
package com.lorretia.shop

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Slide
import app.ext.loadImage
import app.ext.onTransitionEnd
import app.ext.onTransitionStart
import app.ext.setOnClick as setButtonClickListener
import app.ext.setBackgroundRes as setButtonIcon
import com.lorretia.R
import com.lorretia.audio.PurchaseAudio
import com.lorretia.core.helper.dialog.DialogHelper
import com.lorretia.core.helper.dialog.ShopDialogs
import com.lorretia.livedata.ShopSectionsLiveData
import com.lorretia.livedata.auth.PlayerStateLiveData
import com.lorretia.model.shop.ShopItem
import com.lorretia.model.shop.ShopSection
import com.lorretia.quests.QuestStateObserver
import com.lorretia.view.shop.section.DefaultViewHolderFactory
import com.lorretia.view.shop.section.SectionClickListener
import com.lorretia.view.shop.section.ShopSectionAdapter
import com.lorretia.state.ErrorState
import com.lorretia.state.auth.AuthAwareFragment
import com.lorretia.treasure.TreasureFragment
import com.lorretia.view.main.MainActivity
import kotlinx.android.synthetic.main.fragment_shop.*
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.viewModel

class ShopFragment : AuthAwareFragment() {

    /**
     * Resolved when the fragment is constructed, so the named scope must already exist then; the
     * two values taken from it below are eager too, unlike the lazy global lookups.
     */
    private val koinScope = getKoin().getScope("mainScope")
    override val layoutId = R.layout.fragment_shop
    private val shopViewModel by viewModel<ShopPresenter>()
    private val purchaseAudio = koinScope.get<PurchaseAudio>()
    private val dialogHelper by lazy { getKoin().get<DialogHelper>()}
    private val purchaseHelper by lazy { getKoin().get<ShopDialogs>() }
    private val shopSections by lazy { getKoin().get<ShopSectionsLiveData>() }
    private val questState = koinScope.get<QuestStateObserver>()
    private val purchaseStatus by lazy { getKoin().get<PlayerStateLiveData>() }
    private lateinit var shopSectionAdapter: ShopSectionAdapter
    /**
     * Lazy, so the cast runs on first use and fails if the host activity is not a MainActivity.
     */
    private val mainActivity by lazy { this.activity as MainActivity }
    /**
     * Set by the premium status observer and read on the next sections emission to hide the type 6
     * section.
     */
    private var purchased = false
    /**
     * Set when the start offer is tapped; if premium status arrives afterwards, the shop closes.
     */
    private var offerStarted = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // All list setup is nested inside this block, so with no enter transition nothing below
        // runs, and a transition that is not a Slide fails the cast.
        enterTransition?.let {
            val transition = it as Slide
            transition onTransitionStart {
                transition onTransitionEnd {
                    recycler_view?.apply {
                        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                    }
                    addScrollListener()
                    image_arrow.startAnimation(AnimationUtils.loadAnimation(context, R.anim.floating))
                    image_items_background?.let { shopBackground ->
                        shopBackground.loadImage(R.drawable.background_badges_section, { _, _ ->
                            shopSections.observe(this, Observer { sections ->
                                // Sections marked here are hidden from the list below
                                val toFilter = ArrayList<ShopSection>()
                                // Only a section whose d is exactly false is marked and passed on;
                                // a null d is neither hidden nor passed. If the same objects are
                                // emitted again, d is already true, so they stay hidden but are
                                // not added to toFilter again.
                                sections.firstOrNull { it.t == 5 }?.let { chestSection ->
                                    if (chestSection.d == false) {
                                        chestSection.d = true
                                        toFilter.add(chestSection)
                                    }
                                }
                                // Unlike the other two types, this one is hidden without being
                                // added to toFilter, and it stays hidden once marked.
                                sections.firstOrNull { it.t == 6 }?.let { cpkSection ->
                                    if (purchased) {
                                        cpkSection.d = true
                                    }
                                }
                                sections.firstOrNull { it.t == 2 }?.let { gdaSection ->
                                    if (gdaSection.d == false) {
                                        gdaSection.d = true
                                        toFilter.add(gdaSection)
                                    }
                                }

                                // The presenter gets the sections just hidden. For example, types
                                // 2, 5 and 6 all with d false and nothing purchased give toFilter
                                // [type 5, type 2], and only type 6 stays in the list.
                                shopViewModel.loadGoldShop(context, toFilter)
                                // Every emission builds a fresh adapter and replaces the
                                // previous one.
                                shopSectionAdapter = ShopSectionAdapter(
                                    typeFactory = DefaultViewHolderFactory(),
                                    onSectionClickListener = object : SectionClickListener {
                                        // Loading stays visible until a presenter state event
                                        // dismisses it.
                                        override fun onItemClick(shopItemId: String?) {
                                            mainActivity.showLoading()
                                            shopViewModel.purchaseById(mainActivity, shopItemId)
                                            if (shopItemId == "cp_start_offer") {
                                                offerStarted = true
                                            }
                                        }
                                    }, onItemClicked = { shopItem, position ->
                                        purchaseAudio.playTap()
                                        if (!shopItem.adsdisabled!!) {
                                            showPurchaseDialog(shopItem, position)
                                        }
                                    })

                                // Keeps sections whose d is false or null.
                                val tmp = sections.filter { it.d != true }
                                shopSectionAdapter.appendSections(tmp)
                                recycler_view?.apply {
                                    adapter = shopSectionAdapter
                                }
                                // Runs on every emission, so the requested item's dialog can open
                                // more than once.
                                openRequestedItemFromArgs()
                            })
                        })
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mainActivity.isShopPending = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered before the adapter exists, so ProductsLoadedEvent relies on a sections
        // emission having created shopSectionAdapter first.
        observeShopState()
        back_button.apply {
            setButtonIcon(R.drawable.button_close)
            setButtonClickListener {
                fragmentManager?.popBackStack()
                purchaseAudio.playTap()
            }
        }
        // Only a true value acts; a false value leaves both flags and the screen as they are.
        purchaseStatus.observe(viewLifecycleOwner, Observer { hasPremium ->
            if (hasPremium) {
                purchased = true
                if (offerStarted) {
                    mainActivity.onBackPressed()
                }
            }
        })

    }

    private fun observeShopState() {
        shopViewModel.state.observe(viewLifecycleOwner, Observer { state ->
            state ?: return@Observer
            when (state) {
                is ShopPresenter.ProductsLoadedEvent -> {
                    mainActivity.dismissLoading()
                    shopSectionAdapter.addProductSections(
                        state.products,
                        state.goldShopSection,
                        state.isOwned, context
                    )
                }
                is ShopPresenter.PurchaseCompleteEvent -> {
                    purchaseAudio.playPurchase()
                    mainActivity.dismissLoading()
                    purchaseHelper.showSuccessDialog(context)
                }
                is ShopPresenter.TreasureRewardsEvent -> {
                    purchaseAudio.playPurchase()
                    // The navigator is reset before the treasure screen replaces this one with the
                    // rewards and chest type in its arguments.
                    mainActivity.navigator.reset()
                    val treasureFragment = TreasureFragment()
                    val args = Bundle()
                    args.putParcelableArrayList(
                        "arg:treasureReward",
                        state.rewards
                    )
                    args.putInt("arg:chestType", state.chestType)
                    treasureFragment.arguments = args
                    replaceFragment(treasureFragment, "treasure")

                    // The pair carries the event's quest flag together with the number 5.
                    questState.update(Pair(state.isQuestReadyToComplete, 5))
                }
                is ShopPresenter.ChestLockedEvent -> {
                    dialogHelper.showInfoDialogByIds(
                        context,
                        R.string.not_enough_gold,
                        R.string.not_enough_gold_desc)
                    mainActivity.dismissLoading()
                    purchaseAudio.playReject()
                }
                is ErrorState -> {
                    mainActivity.dismissLoading()
                    // The error text and the message resource are separate checks, so both toasts
                    // can show for one state.
                    state.error?.localizedMessage?.let { showToast(it) }
                    state.messageResId?.let { showToast(it) }
                }
            }
        })
    }

    private fun addScrollListener() {
        // Any scroll state change hides the arrow, and nothing shown here restores it.
        recycler_view.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                image_arrow.alpha = 0.0f
            }
        })
    }

    private fun showPurchaseDialog(
        shopItem: ShopItem,
        position: Int
    ) {
        purchaseHelper.showShopItemDialog(
            context,
            shopItem.n,
            shopItem.de,
            shopItem.g?.toInt()?.toString() ?: shopItem.local?.price,
            shopItem.im
        ) {
            // Runs only when the dialog's confirm callback fires.
            mainActivity.showLoading()
            shopViewModel.purchaseShopItem(mainActivity, shopItem, position)
        }
    }

    private fun openRequestedItemFromArgs() {
        // Bundle.getInt returns 0 for a missing key, so whenever arguments exist, a lookup runs
        // with type 0 even if no item was requested.
        arguments?.getInt("shop_item_type")?.let { type ->
            val (sectionItem, position) = shopSectionAdapter.findSectionItem(type)
            // The dialog opens only when the adapter finds both an item and its position.
            if (sectionItem != null && position != null) {
                showPurchaseDialog(sectionItem, position)
            }
        }
    }
}
