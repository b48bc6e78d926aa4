/*
 * Tests the deposit screen opened from the home screen's deposit button in both of its steps. Step
 * one registers a player address with the dcr function; step two reports a transaction hash, which
 * leads to a dp call. Each test seeds a database where o/da is the project address and dr already
 * lists one address. A chain server from startChainStandIn runs around each test to answer lookups
 * for the hashes used. FirebaseFunctions.calls records every function call, so the tests check
 * both what was sent and that nothing was sent when the input is refused.
 */
package com.lorretia.deposit

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.lorretia.AppTest
import com.lorretia.R
import com.lorretia.ResourceIds
import com.lorretia.wallets.startChainStandIn
import com.lorretia.wallets.startHome
import com.lorretia.wallets.stopChainStandIn
import com.lorretia.wallets.tap
import com.google.firebase.functions.FirebaseFunctions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import standin.http.ChainStandIn
import java.io.File
import java.net.ServerSocket

/** The project's deposit address (o/da) and the player's address, as in the chain stand-in's records. */
private const val PROJECT = "0x9c1b2a3d4e5f60718293a4b5c6d7e8f901234567"
private const val PLAYER = "0x4e2f8a1c9b3d7e6f5a4b3c2d1e0f9a8b7c6d5e4f"

class DepositTest : AppTest() {
    /**
     * Nullable and mutable because plainCoinTransferIsRefused replaces the server with one reading
     * its own file; stopChain stops whichever is current.
     */
    private var chain: ChainStandIn? = null

    @Before fun startChain() { chain = startChainStandIn() }

    @After fun stopChain() = stopChainStandIn(chain)

    /** Opens the deposit screen from MainActivity's deposit button; [player] is the player's node (p/DepositUsr). */
    private fun deposit(player: String = "{}"): View {
        // The top-level dr entry marks 0x111… as already requested, which
        // knownAddressShowsTheExistsDialog relies on; o/da is the project address the screen shows
        // for payment.
        val activity = startHome("""{"p": {"DepositUsr": $player}, "dr": {"0x1111111111111111111111111111111111111111": 1700000000000},
            "o": {"mCP": false, "vCP": "1.3.3", "vCPn": "1.3.3", "dv": true, "da": "$PROJECT"}}""", "DepositUsr")
        tap(activity.findViewById(ResourceIds.button_deposit))
        // Idles a second so the fragment transaction is committed before the fragment is looked up
        // by the tag deposit.
        idle(1000)
        // The !! fails the test right here if the button did not open the deposit fragment.
        return (activity as FragmentActivity).supportFragmentManager.findFragmentByTag("deposit")!!.requireView()
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * Step one: types the address and taps create-request, leaving the caller to read the outcome
     * from the returned view or the latest dialog.
     */
    private fun requestFor(address: String): View = deposit().also {
        it.findViewById<EditText>(ResourceIds.text_address).setText(address)
        tap(it.findViewById(ResourceIds.button_create_request))
    }

    /**
     * Step two is opened for a player whose node d/dr holds PLAYER, the sender address in the
     * chain records.
     */
    private fun sendHash(hash: String): View = deposit("""{"d": {"dr": "$PLAYER"}}""").also {
        it.findViewById<EditText>(ResourceIds.text_hash).setText(hash)
        tap(it.findViewById(ResourceIds.button_deposit))
        // The node is asked on a worker thread, which hands its answer back to the main looper.
        repeat(40) { Thread.sleep(50); idle(50) }
    }

    /**
     * Reads the description of the most recent dialog, where refusals and transaction states are
     * reported.
     */
    private fun dialogText() = text(latestDialogView(), R.id.description_text_view)

    /**
     * An empty dcr answer makes the call succeed, after which the screen shows step two and the
     * project address to pay to.
     */
    @Test fun newAddressSendsDcrAndShowsStepTwo() {
        FirebaseFunctions.register("dcr") { emptyMap<String, Any>() }
        val screen = requestFor("0x2222222222222222222222222222222222222222")
        assertEquals(FirebaseFunctions.Call("dcr", hashMapOf("depositAddress" to "0x2222222222222222222222222222222222222222")),
            FirebaseFunctions.calls.last())
        assertEquals(screen.context.getString(R.string.deposit_step2), text(screen, ResourceIds.text_instructions))
        assertEquals(PROJECT, text(screen, ResourceIds.text_address_to))
    }

    /**
     * A six-character address is refused on the screen with a field error, before any dcr call.
     */
    @Test fun tooShortAddressIsRefused() {
        val screen = requestFor("0x2222")
        assertEquals(screen.context.getString(R.string.wrong_address), screen.findViewById<EditText>(ResourceIds.text_address).error)
        assertTrue(FirebaseFunctions.calls.none { it.name == "dcr" })
    }

    /**
     * This address is already under dr in the seed, so the exists dialog shows and no dcr call is
     * made.
     */
    @Test fun knownAddressShowsTheExistsDialog() {
        val screen = requestFor("0x1111111111111111111111111111111111111111")
        assertEquals(screen.context.getString(R.string.request_exists), dialogText())
        assertTrue(FirebaseFunctions.calls.none { it.name == "dcr" })
    }

    /**
     * The dialog's amount line must read 123.45, the value the chain records give for this hash.
     */
    @Test fun recordedTransferToTheDepositAddressSendsDp() {
        FirebaseFunctions.register("dp") { emptyMap<String, Any>() }
        val hash = "0xd1d1d1d1d1d1d1d1d1d1d1d1d1d1d1d1d1d1d1d1d1d1d1d1d1d1d1d1d1d1d1d1"
        val screen = sendHash(hash)
        assertEquals(FirebaseFunctions.Call("dp", hashMapOf("transactionHash" to hash)), FirebaseFunctions.calls.last())
        assertEquals(screen.context.getString(R.string.deposit_amount, "123.45"), text(latestDialogView(), R.id.description_text_view4))
    }

    /**
     * The screen is opened once for each hash and the latest dialog is checked each time; neither
     * hash may lead to a dp call.
     */
    @Test fun failedOrPendingTransactionShowsItsDialog() {
        val failed = sendHash("0xf0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0")
        assertEquals(failed.context.getString(R.string.failed_transaction), dialogText())
        val pending = sendHash("0xa7a7a7a7a7a7a7a7a7a7a7a7a7a7a7a7a7a7a7a7a7a7a7a7a7a7a7a7a7a7a7a7")
        assertEquals(pending.context.getString(R.string.pending_transaction), dialogText())
        assertTrue(FirebaseFunctions.calls.none { it.name == "dp" })
    }

    /**
     * ServerSocket(0) takes a free port that accepts connections but never replies, so a node read
     * would hang; the click must return within three seconds, and use closes the socket
     * afterwards.
     */
    @Test fun slowNodeDoesNotHoldTheScreen() = ServerSocket(0).use { node ->
        System.setProperty("eth.node.url", "http://127.0.0.1:${node.localPort}/")
        val screen = deposit("""{"d": {"dr": "$PLAYER"}}""")
        screen.findViewById<EditText>(ResourceIds.text_hash).setText("0x" + "d1".repeat(32))
        val started = System.nanoTime()
        // The click runs without idle, so the timing covers only the main-thread work of the click
        // itself.
        screen.findViewById<View>(ResourceIds.button_deposit).performClick()
        assertTrue(System.nanoTime() - started < 3_000_000_000)
    }

    @Test fun plainCoinTransferIsRefused() {
        val hash = "0x" + "e1".repeat(32)
        // A temporary chain file holds one transaction with input 0x, a value transfer to the
        // project address with no call data.
        val chainFile = File.createTempFile("chain", ".json").apply { deleteOnExit() }
        chainFile.writeText("""{"$hash": {"transaction": {"hash": "$hash", "blockNumber": "0x1", "from": "$PLAYER", "to": "$PROJECT", "value": "0x1", "input": "0x"},
            "receipt": {"transactionHash": "$hash", "blockNumber": "0x1", "from": "$PLAYER", "to": "$PROJECT", "status": "0x1", "logs": []}}}""")
        // The server from @Before is stopped and chain reassigned, so @After stops the new server
        // that reads this file.
        stopChainStandIn(chain)
        chain = ChainStandIn.start(File("stubs/standin/coins.json"), chainFile).also { System.setProperty("eth.node.url", it.url) }
        val screen = sendHash(hash)
        assertEquals(screen.context.getString(R.string.address_no_proper), dialogText())
    }
}
