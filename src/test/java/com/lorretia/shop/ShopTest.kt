/*
 * Opens the shop with its chest purchase and treasure reveal, and the VIP and sale screens, from
 * the home screen, with SEED as the database and NOW as the server time. home edits SEED by string
 * replacement: premium and extra player fields go into the player's "s" node, and extra settings
 * go into "o". Tests read results through FirebaseFunctions.calls and the topmost fragment, and
 * each tap lets the looper run for a second, which the countdown assertions count on. No Play
 * Store is present, so the purchase tests expect billing to stay unfinished.
 */
package com.lorretia.shop

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.StandIn
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.gson.Gson
import com.lorretia.AppTest
import com.lorretia.R
import com.lorretia.ResourceIds
import com.lorretia.model.shop.ItemShopSection
import com.lorretia.model.shop.ShopItem
import com.lorretia.shop.adapter.ShopItemViewHolder
import com.lorretia.treasure.TreasureFragment
import com.lorretia.view.main.MainActivity
import com.lorretia.view.shop.section.SectionClickListener
import com.lorretia.view.shop.section.ShopSectionViewHolder
import com.lorretia.vip.VipFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * Every test runs on a screen 1200dp tall.
 */
@Config(qualifiers = "h1200dp")
class ShopTest : AppTest() {
    private lateinit var main: MainActivity
    private lateinit var app: ActivityController<MainActivity>

    /** Seeds the player (with [player] fields) and [more] top-level nodes, signs in and shows home. */
    private fun home(player: String = "", more: String = "", premium: Boolean = false) {
        // SEED holds one "s":{ (the player's stats) and one "o":{, so each replace edits just that
        // node; the inserted text must end in a comma, as callers' strings do.
        StandIn.seed(SEED.replace("\"s\":{", "\"s\":{\"s\":$premium,$player").replace("\"o\":{", "\"o\":{$more"))
        FirebaseFunctions.register("gt") { mapOf("timestamp" to NOW) }
        app = startMain(UID)
        main = app.get()
    }

    private fun tap(id: Int, root: View = main.window.decorView) = root.findViewById<View>(id).performClick().also { idle(1000) }
    private fun text(id: Int, root: View = main.window.decorView) = root.findViewById<TextView>(id).text.toString()
    /**
     * The fragment added last, taken as the screen on top.
     */
    private fun top() = main.supportFragmentManager.fragments.last()
    /**
     * How many "rv" calls have been recorded so far.
     */
    private fun rv() = FirebaseFunctions.calls.count { it.name == "rv" }

    /** Opens the shop from home and returns its section list. */
    private fun shop(premium: Boolean = false): RecyclerView {
        home(premium = premium)
        tap(ResourceIds.button_store)
        // The section list; its first child is the Chests section.
        return main.findViewById(ResourceIds.recycler_view)
    }

    /** Buys the seeded gold chest: its dialog, then its price button. */
    private fun buyChest(list: RecyclerView) {
        // The first section's first item is the silver chest, so its dialog shows that chest's g
        // of 100.
        tap(ResourceIds.main_layout, list.getChildAt(0))
        assertEquals("100", text(ResourceIds.price_text_view, latestDialogView()))
        tap(ResourceIds.price_text_view, latestDialogView())
    }

    @Test fun shopListsSectionsAndGoldItemOpensTreasure() {
        val list = shop()
        assertEquals(3, list.adapter!!.itemCount)
        val items = list.getChildAt(0).findViewById<RecyclerView>(ResourceIds.shop_items_recycler_view)
        assertEquals("Chests", text(ResourceIds.title_text_view, list.getChildAt(0)))
        assertEquals("Silver chest", text(ResourceIds.title_text_view, items.getChildAt(0)))
        // The gold chest is seeded with l true, so it shows the locked text instead of a price.
        assertEquals(main.getString(R.string.locked), text(ResourceIds.price_text_view, items.getChildAt(1)))
        FirebaseFunctions.register("ptc") { REWARDS }
        buyChest(list)
        // chestType 0 is the silver chest's c.
        assertEquals(FirebaseFunctions.Call("ptc", hashMapOf("chestType" to 0)), FirebaseFunctions.calls.last())
        assertTrue(top() is TreasureFragment)
        assertEquals(0, top().requireArguments().getInt("arg:chestType"))
    }

    @Test fun premiumPlayerSeesNoStarterOffer() {
        // One section fewer than the usual three: the start offer is not listed for a premium
        // player.
        assertEquals(2, shop(premium = true).adapter!!.itemCount)
    }

    @Test fun chestWithoutEnoughGoldShowsDialog() {
        val list = shop()
        // A failure carrying 203 is expected to show the not-enough-gold dialog while the shop
        // stays on top.
        FirebaseFunctions.register("ptc") { throw FirebaseFunctionsException("gold", FirebaseFunctionsException.Code.INTERNAL, 203) }
        buyChest(list)
        assertEquals(main.getString(R.string.not_enough_gold), text(ResourceIds.title_text_view, latestDialogView()))
        assertTrue(top() is ShopFragment)
    }

    @Test fun playOfferStartsBillingAndStaysUnpaid() {
        val list = shop()
        // With no Play Store the product query never succeeds: the Play section (t=5, "Gold") stays hidden.
        assertEquals(listOf("Chests", null), (0..1).map { list.getChildAt(it).findViewById<TextView>(ResourceIds.title_text_view)?.text?.toString() })
        tap(ResourceIds.image_section_background, list.getChildAt(1))
        idle(5000)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertNotNull(latestDialogView().findViewById(ResourceIds.loading_ship))
        assertNull(shadowOf(main).nextStartedActivity)
        // Billing never completes here, so no "iap" call is sent.
        assertFalse(FirebaseFunctions.calls.any { it.name == "iap" })
    }

    @Test fun treasureRevealsEachRewardThenSummary() {
        val list = shop()
        FirebaseFunctions.register("ptc") { REWARDS }
        buyChest(list)
        tap(ResourceIds.view_click)
        // Each tap on view_click reveals the next reward in REWARDS order; 2.5 keeps its fraction.
        assertEquals("Gold" to "+5", text(ResourceIds.text_reward_title) to text(ResourceIds.text_reward_amount))
        tap(ResourceIds.view_click)
        assertEquals("Crystals" to "+2.5", text(ResourceIds.text_reward_title) to text(ResourceIds.text_reward_amount))
        tap(ResourceIds.view_click)
        val summary = main.findViewById<RecyclerView>(ResourceIds.rewards_recycler_view)
        // The third tap shows the summary, with both rewards in order.
        assertEquals(listOf("Gold", "Crystals"), (0..1).map { text(ResourceIds.text_reward_title, summary.getChildAt(it)) })
        assertEquals(View.VISIBLE, main.findViewById<View>(ResourceIds.button_collect).visibility)
        tap(ResourceIds.button_collect)
        assertTrue(top() is ShopFragment)
    }

    @Test fun vipShowsTimeLeft() {
        // ve is set so that ve plus YEAR lies 90_061_000 - 3000 ms after NOW; 90_061_000 ms is one
        // day, one hour, one minute and one second.
        home(player = "\"v\":true,\"ve\":${NOW - YEAR + 90_061_000 - 3000},")
        tap(ResourceIds.button_getvip)
        assertEquals(main.getString(R.string.vip_active_desc, "01 D : 01 H : 01 M : 00 S"), text(ResourceIds.textView13))
        // An expiry still ahead sends no "rv".
        assertEquals(0, rv())
    }

    @Test fun vipPastExpirySendsRevoke() {
        // ve plus YEAR lies four seconds before NOW, so the VIP has already expired.
        home(player = "\"v\":true,\"ve\":${NOW - YEAR - 4000},")
        // One "rv" on reaching home, and another on opening the VIP screen.
        assertEquals(1, rv())
        tap(ResourceIds.button_getvip)
        assertEquals(2, rv())
        assertEquals(main.getString(R.string.vip_expired), text(ResourceIds.title_text_view, latestDialogView()))
    }

    @Test fun vipPurchaseWithoutStoreStaysUnpaid() {
        home(player = "\"v\":false,")
        tap(ResourceIds.button_getvip)
        tap(ResourceIds.button_purchase)
        idle(5000)
        assertEquals(View.VISIBLE, main.findViewById<View>(ResourceIds.progress_circle2).visibility)
        assertFalse(FirebaseFunctions.calls.any { it.name == "iap" })
        assertTrue(top() is VipFragment)
    }

    @Test fun saleCountsDownToSeededEnd() {
        home(more = "\"sd\":{\"t\":${NOW + 90_061_000},\"i\":\"s/sale.png\"},")
        tap(ResourceIds.button_sale)
        // The sale ends 90_061_000 ms after NOW; after the one-second idle in tap, the display is
        // one second short of 01 D : 01 H : 01 M : 01 S.
        assertEquals("01 D : 01 H : 01 M : 00 S", text(ResourceIds.text_time_left))
        idle(1000)
        // One more second of looper time takes one more second off.
        assertEquals("01 D : 01 H : 00 M : 59 S", text(ResourceIds.text_time_left))
        tap(ResourceIds.button_open_shop)
        assertTrue(top() is ShopFragment)
    }

    @Test fun saleAndVipCountdownsRunOnAfterAPause() {
        home(player = "\"v\":true,\"ve\":${NOW - YEAR + 90_061_000 - 3000},", more = "\"sd\":{\"t\":${NOW + 90_061_000}},")
        tap(ResourceIds.button_sale)
        // Pausing and resuming must not stop the countdown: one more second passes, as in the test
        // above.
        app.pause().resume()
        idle(1000)
        assertEquals("01 D : 01 H : 00 M : 59 S", text(ResourceIds.text_time_left))
        // Leaves the sale screen so that the VIP button on home can be tapped.
        main.supportFragmentManager.popBackStack()
        tap(ResourceIds.button_getvip)
        app.pause().resume()
        idle(1000)
        assertEquals(main.getString(R.string.vip_active_desc, "01 D : 01 H : 00 M : 59 S"), text(ResourceIds.textView13))
    }

    @Test fun recycledHoldersShowTheCoinAndTheTitleAgain() {
        home()
        val parent = FrameLayout(main)
        val item = ShopItemViewHolder(LayoutInflater.from(main).inflate(R.layout.item_shop_item, parent, false))
        // Binds a locked item first, then rebinds the same holder with a priced one, so leftover
        // state from the first bind would hide the coin.
        item.bindItem(ShopItem(n = "Gold chest", l = true)) { _, _ -> }
        item.bindItem(ShopItem(n = "Silver chest", g = 100.0, t = 6)) { _, _ -> }
        assertEquals(View.VISIBLE, item.itemView.findViewById<View>(ResourceIds.price_icon_image_view).visibility)
        val section = ShopSectionViewHolder(LayoutInflater.from(main).inflate(R.layout.item_shop_section, parent, false))
        val listener = object : SectionClickListener { override fun onItemClick(itemId: String?) {} }
        // A blank section name first, then a real one on the same holder, checks that the title
        // comes back.
        section.bind(Gson().fromJson("{\"n\":\"\",\"t\":1}", ItemShopSection::class.java), listener) { _, _ -> }
        section.bind(Gson().fromJson("{\"n\":\"Chests\",\"t\":1}", ItemShopSection::class.java), listener) { _, _ -> }
        assertEquals(View.VISIBLE, section.itemView.findViewById<View>(ResourceIds.title_text_view).visibility)
    }

    @Test fun saleAfterItsEndIsDone() {
        // An end time already past shows the done text and hides the open-shop button.
        home(more = "\"sd\":{\"t\":${NOW - 1}},")
        tap(ResourceIds.button_sale)
        assertEquals(main.getString(R.string.sale_done), text(ResourceIds.text_time_left))
        assertEquals(View.GONE, main.findViewById<View>(ResourceIds.button_open_shop).visibility)
    }
}

private const val UID = "SeedPlayer0uidOfTwentyEight1"
private const val NOW = 1_765_900_000_000L
private const val YEAR = 365L * 24 * 60 * 60 * 1000
private val REWARDS = mapOf("isQuestReadyToComplete" to false,
    "treasureReward" to listOf(mapOf("a" to 5, "i" to "r/g.png", "n" to "Gold"), mapOf("a" to 2.5, "i" to "r/c.png", "n" to "Crystals")))
private const val SEED = """{"p":{"SeedPlayer":{"d":{"e":"p@example.com","n":"Seed","u":"seed_1"},"s":{"l":3,"xp":1200},
 "w":{"g":{"a":2500}},"a":{"n":false}}},
 "sh":{"0":{"t":1,"i":0,"n":"Chests","it":[{"id":"chest_silver","n":"Silver chest","g":100,"t":6,"c":0,"im":"i/s.png"},{"id":"chest_gold","n":"Gold chest","g":900,"t":6,"c":1,"l":true}]},
       "1":{"t":5,"i":1,"d":false,"n":"Gold","it":[{"id":"gold_100","n":"100 gold","t":7}]},
       "2":{"t":4,"i":2,"id":"cp_limited","im":"i/l.png"},"3":{"t":6,"i":3,"id":"cp_start_offer","im":"i/st.png"}},
 "o":{"mCP":false,"vCP":"1.3.3","vCPn":"1.3.3","dv":true}}"""
