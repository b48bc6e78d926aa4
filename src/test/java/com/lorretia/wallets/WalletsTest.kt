package com.lorretia.wallets

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorretia.AppTest
import com.lorretia.R
import com.lorretia.ResourceIds
import com.lorretia.view.main.MainActivity
import com.google.firebase.StandIn
import com.google.firebase.functions.FirebaseFunctions
import com.lorretia.view.scanqrcode.ScanQrCodeActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.github.mikephil.charting.charts.LineChart
import me.dm7.barcodescanner.zxing.ZXingScannerView
import me.dm7.barcodescanner.core.BarcodeScannerView
import android.os.HandlerThread
import android.Manifest
import android.content.pm.PackageManager
import com.google.firebase.functions.FirebaseFunctionsException
import org.robolectric.shadows.ShadowDialog
import android.graphics.Rect
import android.hardware.Camera
import android.widget.EditText
import android.widget.FrameLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast
import standin.http.ChainStandIn
import java.io.File

/** Key "WalletUser" of the signed-in player; catalog: eth (no withdrawals), old (removed), pht. */
const val WALLETS_SEED = """{
  "c": {
    "pht": {"id": "pht", "n": "Phoneum", "s": "PHT", "ei": "phoneum", "d": 2, "wl": 100.0, "t": "erc20", "we": true,
            "de": "The game's token", "w": "https://example.com", "e": [{"l": "https://exchange.example.com", "n": "Exchange"}]},
    "eth": {"id": "eth", "n": "Ethereum", "s": "ETH", "ei": "ethereum", "d": 4, "wl": 0.05, "we": false},
    "old": {"id": "old", "n": "Oldcoin", "s": "OLD", "ei": "bitcoin", "d": 0, "r": true, "ra": 50, "rr": "Removed"}
  },
  "p": {"WalletUser": {"w": {"pht": {"a": 250.5}, "old": {"a": 3}},
        "t": {"-Na": {"a": 5, "t": 1700000000000, "d": 2, "f": "friend@example.com", "s": "PHT", "to": "e"},
              "-Nb": {"a": 120, "t": 1700000100000, "d": 2, "h": "0xabc", "s": "PHT", "to": "0x9c1b2a3d4e5f60718293a4b5c6d7e8f901234567"}}}},
  "o": {"mCP": false, "vCP": "1.3.3", "vCPn": "1.3.3", "dv": true}
}"""

/** Seeds [seed], signs in the player whose key is [key] and starts MainActivity with its home screen. */
fun AppTest.startHome(seed: String, key: String): MainActivity {
    // Replaces the whole database tree with the JSON; this seed has no "functions" or "auth" key,
    // so only the tree is loaded.
    StandIn.seed(seed)
    return startMain(key + "x".repeat(28 - key.length)).get()
}

/**
 * Returns performClick's result (true when a click listener ran) and runs idle(500) before the
 * caller reads any view.
 */
fun AppTest.tap(view: View) = view.performClick().also { idle(500) }

/** Starts the HTTP stand-in on the project's data files and points the app's coin-price and node settings at it. */
fun startChainStandIn(): ChainStandIn = ChainStandIn.start(File("stubs/standin/coins.json"), File("stubs/standin/chain.json")).also {
    System.setProperty("coin.api.url", it.url)
    System.setProperty("eth.node.url", it.url)
}

fun stopChainStandIn(standIn: ChainStandIn?) {
    standIn?.stop()
    System.clearProperty("coin.api.url")
    System.clearProperty("eth.node.url")
}

class WalletsTest : AppTest() {
    /**
     * Set by openCoin and stopped by stopChain after each test; stays null in tests that open no
     * coin detail.
     */
    private var chain: ChainStandIn? = null

    @After fun stopChain() = stopChainStandIn(chain)

    private fun home() = startHome(WALLETS_SEED, "WalletUser")

    private fun openWallets(activity: MainActivity): RecyclerView {
        tap(activity.findViewById(ResourceIds.button_wallets))
        // The grid is measured and laid out by hand at 1000x2000 so the RecyclerView creates its
        // rows before getChildAt reads them.
        return latestDialogView().findViewById<RecyclerView>(ResourceIds.recycler_view).also { it.measure(0, 0); it.layout(0, 0, 1000, 2000) }
    }

    /** Taps the wallet in [row] of the grid and waits for its coin detail, priced by the HTTP stand-in. */
    private fun openCoin(activity: MainActivity, row: Int): View {
        chain = startChainStandIn()
        // Rows come in the order the first test checks: 0 eth, 1 old, 2 pht.
        tap(openWallets(activity).getChildAt(row).findViewById(ResourceIds.layout_main_wallet))
        // The price comes over HTTP, so this polls up to 100 times, sleeping 50 ms and idling 50
        // each round, and returns as soon as the latest dialog holds the exchange-rate text.
        repeat(100) {
            latestDialogView().findViewById<TextView>(ResourceIds.text_exchange_rate)?.let { return latestDialogView() }
            Thread.sleep(50)
            idle(50)
        }
        throw AssertionError("no coin detail shown")
    }

    private fun withdrawDialog(): View {
        val activity = home()
        // Row 2 is pht, the only seeded coin with "we" true and a "wl" of 100.0.
        tap(openCoin(activity, 2).findViewById(ResourceIds.button_withdraw))
        return latestDialogView()
    }

    @Test fun walletsShowSeededBalancesForEveryCatalogCoin() {
        val grid = openWallets(home())
        val amounts = (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(ResourceIds.text_amount).text.toString() }
        // eth has no wallet entry and 4 decimals, giving "0.0000"; old holds 3 with 0 decimals,
        // giving "3"; pht holds 250.5 with 2, giving "250.50".
        assertEquals(listOf("0.0000", "3", "250.50"), amounts)
    }

    @Test fun transactionsListSeededRows() {
        val activity = home()
        tap(activity.findViewById(ResourceIds.button_transactions))
        idle(2000)
        val list = activity.findViewById<RecyclerView>(ResourceIds.recycler_view)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        val titles = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(ResourceIds.text_title).text.toString() }
        // One row per seeded transaction, -Na then -Nb, titled sent and then received.
        assertEquals(listOf(activity.getString(R.string.amount_sent_colon), activity.getString(R.string.amount_received_colon)), titles)
    }

    @Test fun coinDetailShowsTheServedPriceAndThirtyDayChart() {
        val detail = openCoin(home(), 2)
        assertEquals("Current Price: $0.01250", detail.findViewById<TextView>(ResourceIds.text_exchange_rate).text.toString())
        // 250.5 PHT at the served 0.0125 gives 3.13125.
        assertEquals("My Balance: $3.13125", detail.findViewById<TextView>(ResourceIds.text_balance).text.toString())
        // data!! fails the test if no chart data was set; 31 x labels are expected for the thirty
        // days.
        assertEquals(31, detail.findViewById<LineChart>(ResourceIds.chart).data!!.xVals.size)
    }

    @Test fun closingCoinDetailDismissesIt() {
        tap(openCoin(home(), 2).findViewById(ResourceIds.close_details_button))
        // getLatestDialog still returns the dismissed dialog, so the check is that it no longer
        // shows.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing)
    }

    @Test fun failedConversionShowsTheServerMessage() {
        // Callable "c" throws here, and its message has to reach the error dialog's description.
        FirebaseFunctions.register("c") { throw FirebaseFunctionsException("Not enough crypto", FirebaseFunctionsException.Code.INTERNAL, 402) }
        openCoin(home(), 1)
        idle(200)
        // Row 1 is the removed coin old; confirm_button in its detail and then positive_button in
        // the next dialog start the call.
        tap(latestDialogView().findViewById(ResourceIds.confirm_button))
        tap(latestDialogView().findViewById(R.id.positive_button))
        assertEquals("Not enough crypto", latestDialogView().findViewById<TextView>(R.id.description_text_view).text.toString())
    }

    @Test fun removedCoinConvertsThroughC() {
        FirebaseFunctions.register("c") { emptyMap<String, Any>() }
        openCoin(home(), 1)
        idle(200)
        tap(latestDialogView().findViewById(ResourceIds.confirm_button))
        tap(latestDialogView().findViewById(R.id.positive_button))
        // The call carries the catalog id and its "n" name; calls.last() is the most recently
        // recorded call.
        assertEquals(FirebaseFunctions.Call("c", hashMapOf("coinId" to "old", "coinTitle" to "Oldcoin")), FirebaseFunctions.calls.last())
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.conversion_completed),
            latestDialogView().findViewById<TextView>(R.id.title_text_view).text.toString())
    }

    @Test fun withdrawChecksReceiverAndLimitThenSendsWcpAfterConfirming() {
        FirebaseFunctions.register("wCP") { emptyMap<String, Any>() }
        val withdraw = withdrawDialog()
        val send = withdraw.findViewById<View>(ResourceIds.button_withdraw)
        val app = RuntimeEnvironment.getApplication()
        tap(send)
        assertEquals(app.getString(R.string.error_empty_receiver_wallet), ShadowToast.getTextOfLatestToast())
        withdraw.findViewById<EditText>(ResourceIds.edit_text_receiver_wallet).setText("0x9c1b2a3d4e5f60718293a4b5c6d7e8f901234567")
        withdraw.findViewById<EditText>(ResourceIds.edit_text_amount).setText("50")
        tap(send)
        // 50 is under pht's "wl" of 100.0, and the message is formatted with that limit.
        assertEquals(app.getString(R.string.error_amount_less_than_withdraw_limit, 100.0), ShadowToast.getTextOfLatestToast())
        // Neither rejected tap may reach the callable.
        assertTrue(FirebaseFunctions.calls.none { it.name == "wCP" })
        withdraw.findViewById<EditText>(ResourceIds.edit_text_amount).setText("150")
        tap(send)
        tap(latestDialogView().findViewById(R.id.positive_button))
        // The amount goes out as the Double 150.0 together with the receiver and the coin id.
        assertEquals(FirebaseFunctions.Call("wCP", hashMapOf("toWallet" to "0x9c1b2a3d4e5f60718293a4b5c6d7e8f901234567",
            "amountToSend" to 150.0, "coinId" to "pht")), FirebaseFunctions.calls.last())
        assertEquals(app.getString(R.string.transaction_completed), latestDialogView().findViewById<TextView>(R.id.title_text_view).text.toString())
    }

    @Test fun amountKeepsItsDigitLimitsAndAnUnreadableAmountIsRefused() {
        val withdraw = withdrawDialog()
        val amount = withdraw.findViewById<EditText>(ResourceIds.edit_text_amount)
        amount.setText("1.234")
        // "1.234" has three decimals against pht's "d" of 2, and setting it at once leaves the
        // field empty.
        assertEquals("", amount.text.toString())
        "12.57".forEach { amount.text.append(it) }
        amount.text.insert(0, "3")
        assertEquals("312.57", amount.text.toString())
        withdraw.findViewById<EditText>(ResourceIds.edit_text_receiver_wallet).setText("0x9c1b2a3d4e5f60718293a4b5c6d7e8f901234567")
        // A lone "." gets past the receiver check but is no number, giving the empty-amount error.
        amount.setText(".")
        tap(withdraw.findViewById(ResourceIds.button_withdraw))
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_empty_amount), ShadowToast.getTextOfLatestToast())
    }

    @Test fun deniedCameraClosesTheScanner() {
        val withdraw = withdrawDialog()
        val app = RuntimeEnvironment.getApplication()
        tap(withdraw.findViewById(ResourceIds.button_qr))
        // The intent started by the QR button builds the scanner activity, which Robolectric does
        // not launch by itself.
        val scan = Robolectric.buildActivity(ScanQrCodeActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        scan.onRequestPermissionsResult(5002, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(0, scan.findViewById<FrameLayout>(ResourceIds.frame_layout_scan_qr_main).childCount)
        assertTrue(scan.isFinishing)
    }

    @Test fun scannedQrCodeFillsTheReceiver() {
        val withdraw = withdrawDialog()
        val app = RuntimeEnvironment.getApplication()
        // Granting CAMERA and registering camera 0 beforehand lets the scanner open Robolectric's
        // camera without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        tap(withdraw.findViewById(ResourceIds.button_qr))
        val controller = Robolectric.buildActivity(ScanQrCodeActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val scan = controller.get()
        val scanner = scan.findViewById<FrameLayout>(ResourceIds.frame_layout_scan_qr_main).getChildAt(0) as ZXingScannerView
        // The scanner opens the camera on its own thread, which then hands the preview to the main looper.
        val cameraThread = BarcodeScannerView::class.java.getDeclaredField("mCameraHandlerThread").apply { isAccessible = true }
        // Runs what is queued on that thread before idling the main looper.
        shadowOf((cameraThread.get(scanner) as HandlerThread).looper).idle()
        idle(500)
        val wrapper = BarcodeScannerView::class.java.getDeclaredField("mCameraWrapper").apply { isAccessible = true }.get(scanner)
        // The opened camera is taken out by reflection so its release can be checked once the
        // activity stops.
        val camera = wrapper.javaClass.getField("mCamera").get(wrapper) as Camera
        // The camera (Robolectric's, 640x480 frames) sees the code inside the scanner's viewfinder.
        val frame = qrFrame("0x9c1b2a3d4e5f60718293a4b5c6d7e8f901234567", 640, 480, scanner.getFramingRectInPreview(640, 480))
        // The frame goes straight to the preview callback, with a separately opened camera as its
        // argument.
        scanner.onPreviewFrame(frame, Camera.open())
        idle(500)
        assertTrue(scan.isFinishing)
        assertEquals("0x9c1b2a3d4e5f60718293a4b5c6d7e8f901234567",
            withdraw.findViewById<EditText>(ResourceIds.edit_text_receiver_wallet).text.toString())
        controller.pause().stop()
        assertTrue(shadowOf(camera).isReleased)
    }

    /** A camera preview frame (luminance plane first) of [width]x[height] showing [text] as a QR code in [area]. */
    private fun qrFrame(text: String, width: Int, height: Int, area: Rect): ByteArray {
        // The code is square, sized to the shorter side of the viewfinder rectangle.
        val side = minOf(area.width(), area.height())
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
        // The buffer has the YUV 4:2:0 size of NV21, the default preview format: width*height
        // luminance bytes plus half as many chroma bytes, so 640x480 gives 460800 bytes, the first
        // 307200 luminance.
        return ByteArray(width * height * 3 / 2) { i ->
            val x = i % width - area.left
            val y = i / width - area.top
            // A luminance byte inside the code's square is 0 (black) where the module is set;
            // every other byte, chroma included, is -1 (0xFF). With area.left 100 and top 50, i =
            // 53*640 + 105 reads code[5, 3].
            if (i < width * height && x in 0 until side && y in 0 until side && code[x, y]) 0 else -1
        }
    }
}
