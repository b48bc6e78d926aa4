/*
 * Drives the trade board of the running app through its views against a seeded database, and
 * checks what the board shows and which server calls it sends. SeededTest writes SEED plus any
 * per-test JSON, signs the seeded player in and starts MainActivity. TradesTest then opens the
 * board from the collectables dialog and reads rows through the recycler's view holders. Server
 * calls are answered by handlers registered per name before the board opens, and tests compare the
 * payloads recorded under that name. Each UI step is followed by idling, so dialogs, fragments and
 * database callbacks settle before anything is asserted.
 */
package com.lorretia.trade

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.StandIn
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.functions.FirebaseFunctions
import com.google.gson.JsonParser
import com.lorretia.AppTest
import com.lorretia.R
import com.lorretia.ResourceIds
import com.lorretia.trades.list.TradeViewHolder
import com.lorretia.trades.list.EndlessScrollListener
import com.lorretia.trades.list.TradeActionListener
import com.lorretia.trades.list.TradesAdapter
import com.lorretia.model.trades.TradesModel
import com.google.firebase.database.Query
import com.google.firebase.functions.FirebaseFunctionsException
import androidx.recyclerview.widget.LinearLayoutManager
import org.robolectric.RuntimeEnvironment
import com.lorretia.view.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Its first ten characters, SeedPlayer, equal the player key in SEED and the uid on trade 41, the
 * trade these tests treat as the player's own.
 */
const val UID = "SeedPlayer0uidOfTwentyEight1"

/** The seeded player (key SeedPlayer) signed in, MainActivity started as the app starts it; shared by this area's tests. */
abstract class SeededTest : AppTest() {
    /**
     * Set by start and read by the helpers below, so start must run before click, dialogText or
     * screen.
     */
    lateinit var main: MainActivity

    /** Seeds the player, then each extra (path to JSON), signs in and starts MainActivity. */
    fun start(vararg extra: Pair<String, String>): MainActivity {
        // The base seed goes first, so each extra written after it replaces or adds just the node
        // at its path; "p/SeedPlayer/d/u" to "\"\"" blanks the username and keeps the rest of the
        // player.
        StandIn.seed(SEED)
        extra.forEach { (path, json) -> FirebaseDatabase.getInstance().reference.child(path).setValue(JsonParser.parseString(json)) }
        main = startMain(UID).get()
        return main
    }

    /**
     * Searches the whole window by default; pass a dialog's view as root to reach buttons inside
     * that dialog. The idle after the click lets the resulting dialogs, fragment changes and
     * database callbacks finish before the caller asserts.
     */
    fun click(id: Int, root: View = main.window.decorView) {
        root.findViewById<View>(id).performClick()
        idle(1000)
    }

    fun dialogText(): String = latestDialogView().findViewById<TextView>(R.id.description_text_view).text.toString()
    fun screen(tag: String): View = main.supportFragmentManager.findFragmentByTag(tag)!!.requireView()

    companion object {
        // Trades 39 and 40 belong to Other00000 and 41 to SeedPlayer, so the board starts with
        // three rows, one of them the player's own.
        const val SEED = """{"p":{"SeedPlayer":{"a":{"n":false,"r":4,"t":0},"g":{"a":0,"r":10,"t":0},"r":{"f":false,"c":"seedcode"},
  "d":{"e":"player@example.com","n":"Seed","u":"seed_1","o":"android"},"s":{"xp":4000,"co":7,"te":2,"q":5,"p":1,"d":"2021-03-15"},
  "w":{"pht":{"a":12.5},"g":{"a":2500}},"c":{"h":{"a":3},"s":{"a":1}}}},
 "o":{"mCP":false,"vCP":"1.3.3","vCPn":"1.3.3","dv":true,"s":{"h":1.5,"s":2.0}},
 "t":{"39":{"uid":"Other00000","u":"other_2","oc":"s","oa":1,"rc":"r","ra":1},
      "40":{"uid":"Other00000","u":"other_2","oc":"s","oa":2,"rc":"h","ra":1},
      "41":{"uid":"SeedPlayer","u":"seed_1","oc":"h","oa":1,"rc":"p","ra":3}}}"""
    }
}

@Config(qualifiers = "w411dp-h891dp")
class TradesTest : SeededTest() {
    private fun board(vararg extra: Pair<String, String>): RecyclerView {
        start(*extra)
        click(ResourceIds.button_collectables)
        click(ResourceIds.button_open_trade, latestDialogView())
        return list()
    }

    private fun list() = main.findViewById<RecyclerView>(ResourceIds.trade_recycler_view)
    /**
     * Scrolling and idling first lets the recycler lay out and bind the row; an off-screen
     * position has no holder, and the cast of null then throws.
     */
    private fun row(position: Int): TradeViewHolder {
        list().scrollToPosition(position)
        idle(100)
        return list().findViewHolderForAdapterPosition(position) as TradeViewHolder
    }
    /**
     * Scrolls through every position; a holder may be rebound to a later row during the sweep, so
     * checks read the id text from the same holder whose buttons they test.
     */
    private fun rows() = (0 until list().adapter!!.itemCount).map { row(it) }
    private fun row(number: String) = rows().first { it.tradeIdText.text == "#$number" }

    @Test fun boardListsSeededTradesAndMineFiltersToPlayers() {
        board()
        assertEquals(listOf("#39", "#40", "#41"), rows().map { it.tradeIdText.text.toString() })
        assertEquals(main.getString(R.string.amount_trades, 3), main.findViewById<TextView>(ResourceIds.text_amount_trades).text)
        // Position 11 is the filter this test expects to leave only #41, the player's own trade,
        // and to switch the count to the mine wording.
        main.findViewById<Spinner>(ResourceIds.image_filter_trades).setSelection(11)
        idle(1000)
        assertEquals(listOf("#41"), rows().map { it.tradeIdText.text.toString() })
        assertEquals(main.getString(R.string.amount_trades_mine, 1), main.findViewById<TextView>(ResourceIds.text_amount_trades).text)
    }

    @Test fun acceptSendsTradeNumberOnlyWhenRequestedItemsAreHeld() {
        FirebaseFunctions.register("t") { null }
        board()
        // Trade 39 asks for an item the seeded player lacks, so an error dialog appears and
        // nothing is sent; the single entry in calls("t") below confirms it.
        row("39").tradeButton.performClick()
        idle(1000)
        assertEquals(main.getString(R.string.trade_error_message, 1, "Amethyst"), dialogText())
        row("40").tradeButton.performClick()
        idle(1000)
        click(R.id.positive_button, latestDialogView())
        assertEquals(listOf(mapOf("tradeNumber" to "40")), calls("t"))
        assertEquals(main.getString(R.string.trade_completed), dialogText())
    }

    @Test fun deleteShowsOnlyOnOwnRowsAlsoAfterScrolling() {
        FirebaseFunctions.register("td") { null }
        // Forty trades, 10 to 49; the thirteen multiples of three, 12 through 48, belong to
        // SeedPlayer and the rest to Other00000.
        val trades = (10..49).joinToString(",") { n ->
            """"$n":{"uid":"${if (n % 3 == 0) "SeedPlayer" else "Other00000"}","u":"x","oc":"s","oa":1,"rc":"h","ra":1}"""
        }
        // Writing the whole t node replaces the seeded trades 39 to 41, so exactly these forty are
        // listed.
        board("t" to "{$trades}")
        rows().forEach {
            // Own rows show delete and hide trade, and other rows the reverse; 48 % 3 == 0, so
            // trade 48 can be deleted.
            val own = it.tradeIdText.text.toString().drop(1).toInt() % 3 == 0
            assertEquals(own, it.deleteButton.visibility == View.VISIBLE)
            assertEquals(!own, it.tradeButton.visibility == View.VISIBLE)
        }
        row("48").deleteButton.performClick()
        idle(1000)
        click(R.id.positive_button, latestDialogView())
        assertEquals(listOf(mapOf("tradeNumber" to "48")), calls("td"))
    }

    @Test fun failedDeleteShowsAnError() {
        board()
        row("41").deleteButton.performClick()
        idle(1000)
        click(R.id.positive_button, latestDialogView())
        assertEquals(main.getString(R.string.failed), ShadowToast.getTextOfLatestToast())
    }

    @Test fun mineToggleAndPostWorkBeforeTradesArrive() {
        // Unlike board, nothing idles after the trade screen opens, so the filter, the filter
        // button and the post button are used before any trade data arrives; screen("post") at the
        // end throws unless posting still opened.
        start()
        click(ResourceIds.button_collectables)
        latestDialogView().findViewById<View>(ResourceIds.button_open_trade).performClick()
        main.supportFragmentManager.executePendingTransactions()
        main.findViewById<Spinner>(ResourceIds.image_filter_trades).setSelection(11)
        main.findViewById<View>(ResourceIds.filter_button).performClick()
        click(ResourceIds.button_post)
        screen("post")
    }

    @Test fun closedBoardLeavesNoTradeListeners() {
        board()
        main.findViewById<Spinner>(ResourceIds.image_filter_trades).setSelection(3)
        idle(1000)
        click(ResourceIds.button_close_trade)
        // Reads the database singleton's registrations by reflection; each holds a query whose
        // path is compared with listOf("t"), which matches listeners on the whole trades node,
        // including any added after the filter change.
        val store = Class.forName("com.google.firebase.database.Store").let { it.getDeclaredField("INSTANCE").get(null) }
        val registrations = store.javaClass.getDeclaredField("registrations").apply { isAccessible = true }.get(store) as List<*>
        val paths = registrations.map { r -> r!!.javaClass.getDeclaredField("query").apply { isAccessible = true }.get(r)
            .let { q -> Query::class.java.getDeclaredField("path").apply { isAccessible = true }.get(q) } }
        assertEquals(emptyList<Any>(), paths.filter { it == listOf("t") })
    }

    @Test fun scrollingNearTheEndOfAShortListLoadsMore() {
        val list = RecyclerView(RuntimeEnvironment.getApplication())
        val layout = LinearLayoutManager(list.context).also { list.layoutManager = it }
        list.adapter = TradesAdapter(list.context, arrayListOf(TradesModel().apply { id = "1" }), object : TradeActionListener {
            override fun onTradeClicked(trade: TradesModel?) {}
            override fun onDeleteRequested(trade: TradesModel?) {}
        })
        // A 400×800 layout with a single trade keeps the last item on screen, so the list already
        // sits at its end.
        list.measure(0, 0); list.layout(0, 0, 400, 800)
        var loads = 0
        // The listener is never attached; onScrolled is called directly with a downward dy of 10,
        // and with no last page and no load running, loadMore is expected to run once.
        object : EndlessScrollListener(layout) {
            override fun isLastPage() = false
            override fun isLoading() = false
            override fun loadMore() { loads++ }
        }.onScrolled(list, 0, 10)
        assertEquals(1, loads)
    }

    @Test fun postingIsRefusedToAPlayerWithThreeTrades() {
        // Adding 42 and 43 gives SeedPlayer three trades together with 41, which the test expects
        // to be refused before the post screen opens.
        board("t/42" to """{"uid":"SeedPlayer","oc":"s","oa":1,"rc":"h","ra":1}""", "t/43" to """{"uid":"SeedPlayer","oc":"s","oa":1,"rc":"t","ra":1}""")
        click(ResourceIds.button_post)
        assertEquals(main.getString(R.string.post_failed_personal_desc), dialogText())
        assertEquals(null, main.supportFragmentManager.findFragmentByTag("post"))
    }

    @Test fun postingWithoutUsernameOpensUsernameScreenWhichSetsOne() {
        FirebaseFunctions.register("su") { null }
        board("p/SeedPlayer/d/u" to "\"\"")
        click(ResourceIds.button_post)
        val username = screen("username")
        // Text with a link is refused with a toast and no su call, which single() below would
        // catch.
        username.findViewById<EditText>(ResourceIds.username_text).setText("see www.x.io")
        click(ResourceIds.button_set, username)
        assertEquals("Your username contains links, which are not allowed", ShadowToast.getTextOfLatestToast())
        username.findViewById<EditText>(ResourceIds.username_text).setText("Alex")
        click(ResourceIds.button_set, username)
        assertTrue((calls("su").single() as Map<*, *>)["un"].toString().matches(Regex("Alex_\\d{5}")))
        assertTrue(main.supportFragmentManager.findFragmentByTag("trades")!!.isVisible)
    }

    @Test fun postingSendsOfferAndRefusesZeroOrUnheldItem() {
        FirebaseFunctions.register("pt") { null }
        board()
        click(ResourceIds.button_post)
        val post = screen("post")
        val offered = post.findViewById<Spinner>(ResourceIds.image_first_item)
        val amount = post.findViewById<EditText>(ResourceIds.text_offer_amount)
        // Positions 1 and 3 go out as the codes h and p, as the last assertion shows; the request
        // amount field is left alone and is sent as 1.
        offered.setSelection(1)
        post.findViewById<Spinner>(ResourceIds.image_second_item).setSelection(3)
        amount.setText("0")
        click(ResourceIds.button_post_trade, post)
        assertEquals(main.getString(R.string.error_no_offer_amount), ShadowToast.getTextOfLatestToast())
        amount.setText("1")
        // Position 10 is an item the player cannot offer here: a dialog names Collectibles and no
        // pt call is made.
        offered.setSelection(10)
        click(ResourceIds.button_post_trade, post)
        assertEquals(main.getString(R.string.post_trade_error_message, "Collectibles"), dialogText())
        assertEquals(emptyList<Any?>(), calls("pt"))
        offered.setSelection(1)
        amount.setText("2")
        click(ResourceIds.button_post_trade, post)
        click(R.id.positive_button, latestDialogView())
        // postNumber 42 is one above the highest seeded trade, 41; the amounts are numbers, unlike
        // the string trade numbers sent by accept and delete.
        assertEquals(listOf(mapOf("postNumber" to 42, "offeredItem" to "h", "offeredAmount" to 2, "requestedItem" to "p", "requestedAmount" to 1)), calls("pt"))
        assertEquals(main.getString(R.string.success_trade_post), dialogText())
    }

    @Test fun unreadableAmountsAreRefusedAndAFailedOfferIsReported() {
        FirebaseFunctions.register("pt") { throw FirebaseFunctionsException("unavailable", FirebaseFunctionsException.Code.UNAVAILABLE, null) }
        board()
        click(ResourceIds.button_post)
        val post = screen("post")
        post.findViewById<Spinner>(ResourceIds.image_first_item).setSelection(1)
        post.findViewById<Spinner>(ResourceIds.image_second_item).setSelection(3)
        // 12345678901 exceeds the Int maximum of 2147483647 and is expected to be refused with the
        // same toast as a missing offer amount.
        post.findViewById<EditText>(ResourceIds.text_offer_amount).setText("12345678901")
        click(ResourceIds.button_post_trade, post)
        assertEquals(main.getString(R.string.error_no_offer_amount), ShadowToast.getTextOfLatestToast())
        post.findViewById<EditText>(ResourceIds.text_offer_amount).setText("2")
        post.findViewById<EditText>(ResourceIds.text_request_amount).setText("-")
        click(ResourceIds.button_post_trade, post)
        assertEquals(main.getString(R.string.error_no_request_amount), ShadowToast.getTextOfLatestToast())
        post.findViewById<EditText>(ResourceIds.text_request_amount).setText("1")
        click(ResourceIds.button_post_trade, post)
        click(R.id.positive_button, latestDialogView())
        assertEquals("unavailable", ShadowToast.getTextOfLatestToast())
    }
}
