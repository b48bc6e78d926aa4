/*
 * Builds and shows a fullscreen detail dialog for one CryptoWallet. It fills a price chart, price
 * and balance labels, a description, website and withdraw buttons and an exchange list from the
 * wallet and the optional quote and history passed to show. show inflates the layout, stores the
 * Dialog in a field so dismissDialog can close it later, wires each view, and calls dialog.show
 * last. When wallet.r is set, a deferred block hands off to ConvertDialog or an info dialog and
 * then dismisses this one. The chart and exchange sections are hidden when their data is null.
 */
package com.lorretia.coindetail

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lorretia.R
import com.lorretia.ResourceIds.background_more_details
import com.lorretia.ResourceIds.button_website
import com.lorretia.ResourceIds.button_withdraw
import com.lorretia.ResourceIds.close_details_button
import com.lorretia.ResourceIds.image_icon
import com.lorretia.ResourceIds.layout_picture
import com.lorretia.ResourceIds.llGraph
import com.lorretia.ResourceIds.rv_coins
import com.lorretia.ResourceIds.text_balance
import com.lorretia.ResourceIds.text_description
import com.lorretia.ResourceIds.text_exchange_rate
import com.lorretia.ResourceIds.text_exchanges
import com.lorretia.ResourceIds.text_ticker
import com.lorretia.ResourceIds.text_title
import com.lorretia.convert.ConvertDialog
import com.lorretia.core.helper.ViewMessenger
import com.lorretia.core.helper.ads.ChartHistoryUtil
import com.lorretia.core.helper.dialog.DialogHelper
import com.lorretia.model.CryptoWallet
import com.lorretia.model.Exchange
import com.lorretia.model.HistoricalData
import com.lorretia.model.Data as PriceQuote
import com.lorretia.state.wallet.WithdrawDialog
import com.lorretia.ui.exchange.ExchangeAdapter
import com.lorretia.ui.exchange.ExchangeClickListener

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet

import app.ext.setBackgroundRes as applyBackground
import app.ext.loadFromFirebase
import app.ext.setOnClick as onViewClick
import app.ext.runDelayed
import app.ext.setupButton as styleButtonWithClick

import io.phoneum.kit.customview.ScaleButton

import org.koin.core.KoinComponent

import java.util.ArrayList

class CoinDetailDialog(private val viewMessenger: ViewMessenger,
                       private val withdrawDialog: WithdrawDialog,
                       private val convertDialog: ConvertDialog,
                       private val dialogHelper: DialogHelper) : KoinComponent {
    /**
     * Holds only the most recent dialog; a second show call overwrites it without dismissing the
     * first, so dismissDialog reaches only the latest.
     */
    private var dialog: Dialog? = null
    /**
     * One adapter instance is reused by every show call; each call gives it a new click listener
     * and exchange list before attaching it.
     */
    private val coinAdapter = ExchangeAdapter()

    fun dismissDialog() {
        dialog?.dismiss()
    }

    fun show(context: Context,
             wallet: CryptoWallet,
             quote: Any?,
             historicalData: HistoricalData?,
             allowWithdraw: Boolean) {
        val dialog = Dialog(context, R.style.ThemeFullscreenDialog)
        this.dialog = dialog
        // Clears the window background so only the layout's own drawables are drawn.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setContentView(R.layout.view_crypto_detail2)

        val layout = dialog.findViewById<LinearLayout>(background_more_details)
        layout.applyBackground(R.drawable.background_about)
        val pictureLayout = dialog.findViewById<RelativeLayout>(layout_picture)
        pictureLayout.applyBackground(R.drawable.background_profile_crypto)
        val graphLayout = dialog.findViewById<LinearLayout>(llGraph)
        graphLayout.applyBackground(R.drawable.background_brown)

        val values = ArrayList<Entry>()
        val xAxis = ArrayList<String>()
        // When wallet.r is true, the deferred block picks a follow-up: a nonzero wallet.a opens
        // the convert dialog, and zero shows the coin_removed info with wallet.n formatted into
        // its text. Either way it then dismisses the local dialog it captured, so it closes this
        // instance even if show runs again.
        if (wallet.r) {
            runDelayed(100) {
                if (wallet.a != 0.0) {
                    convertDialog.showConvertDialog(context, wallet)
                } else
                    dialogHelper.showInfoDialog(context,
                            R.string.coin_removed,
                            String.format(context.getString(R.string.coin_removed_desc),
                                    wallet.n),
                            null, false) {
                        // Do nothing here
                    }
                dialog.dismiss()
            }
        }
        if (historicalData != null) {
            // Each daily point becomes one entry whose y is point.sum / point.count and whose x is
            // its list index, with point.date as the matching label; e.g. a sum of 300 over a
            // count of 3 plots 100 at that index. Values and labels stay aligned because they are
            // appended together.
            val points = ChartHistoryUtil.toDailyPoints(historicalData.prices)
            points.forEachIndexed { index, point ->
                val value = point.sum / point.count
                values.add(Entry(value, index))
                xAxis.add(point.date)
            }

            val dataSet = LineDataSet(values, "")
            dataSet.setColor(Color.YELLOW)
            dataSet.setCircleColor(Color.WHITE)
            dataSet.setValueTextColor(Color.WHITE)
            dataSet.setLineWidth(2f)

            // LineData pairs the label list with the data set; each entry finds its label through
            // the index given to Entry.
            val data = LineData(xAxis, dataSet)

            dialog.findViewById<LineChart>(com.lorretia.ResourceIds.chart).data = data

            dialog.findViewById<LineChart>(com.lorretia.ResourceIds.chart).xAxis.setTextColor(Color.WHITE)
            dialog.findViewById<LineChart>(com.lorretia.ResourceIds.chart).axisLeft.setTextColor(Color.WHITE)
            dialog.findViewById<LineChart>(com.lorretia.ResourceIds.chart).axisRight.setTextColor(Color.WHITE)
            dialog.findViewById<LineChart>(com.lorretia.ResourceIds.chart).legend.setTextColor(Color.WHITE)
            // The legend is hidden and, below, the right axis is disabled, leaving the left axis
            // and bottom labels; animateX draws the line over 1000 ms.
            dialog.findViewById<LineChart>(com.lorretia.ResourceIds.chart).legend.isEnabled = false
            dialog.findViewById<LineChart>(com.lorretia.ResourceIds.chart).setDescription("30 Day Chart")
            dialog.findViewById<LineChart>(com.lorretia.ResourceIds.chart).setDescriptionColor(Color.WHITE)
            dialog.findViewById<LineChart>(com.lorretia.ResourceIds.chart).setDrawGridBackground(false)
            dialog.findViewById<LineChart>(com.lorretia.ResourceIds.chart).xAxis.position = XAxis.XAxisPosition.BOTTOM
            dialog.findViewById<LineChart>(com.lorretia.ResourceIds.chart).axisRight.isEnabled = false
            dialog.findViewById<LineChart>(com.lorretia.ResourceIds.chart).animateX(1000)
            //refresh
            dialog.findViewById<LineChart>(com.lorretia.ResourceIds.chart).invalidate()
        } else
            dialog.findViewById<LinearLayout>(llGraph).visibility = View.GONE

        val image = dialog.findViewById<ImageView>(image_icon)
        image.loadFromFirebase(wallet.i)

        // Both prices are fixed once here so the click toggles below capture stable values; a
        // quote that is non-null but not a PriceQuote leaves both at 0.0, so the labels show zero
        // prices.
        val usdPrice: Double
        val ethPrice: Double
        // With a null quote, both labels and their toggles are left untouched and keep whatever
        // the layout defines.
        if (quote != null) {
            var usd = 0.0
            var eth = 0.0
            if (quote is PriceQuote) {
                usd = quote.usd
                eth = quote.eth
            }
            usdPrice = usd
            ethPrice = eth
            val exchange = dialog.findViewById<TextView>(text_exchange_rate)
            // "%.5f" uses the default locale, so the decimal separator follows the device
            // settings.
            exchange.text = String.format("Current Price: $%s", String.format("%.5f", usdPrice))
            exchange.onViewClick {
                // The toggle state lives in the label text itself: text containing "ETH" flips
                // back to USD with 5 decimals, and anything else switches to ETH with 8 decimals.
                if (exchange.text.contains("ETH"))
                    exchange.text = "Current Price: $" + String.format("%.5f", usdPrice)
                else
                    exchange.text = "Current Price: ETH " + String.format("%.8f", ethPrice)
            }
            val balance = dialog.findViewById<TextView>(text_balance)
            val balanceValue = wallet.a
            // The USD balance is price times wallet.a, e.g. 2.5 × 4.0 gives "My Balance:
            // $10.00000".
            val balanceUsd = usdPrice * balanceValue
            val decimals = wallet.d
            balance.text = String.format("My Balance: $%s", String.format("%.5f", balanceUsd))
            balance.onViewClick {
                // The toggle checks for "$" in the text. From USD it shows wallet.a in wallet.s
                // units, formatted with wallet.d decimals when that is positive (4.0 with 2 gives
                // "4.00") or truncated by toInt otherwise (4.7 gives 4). From the unit form it
                // returns to the USD string.
                if (balance.text.contains("$")) {
                    if (wallet.d > 0) {
                        val significantDigits = String.format("%." + decimals + "f", balanceValue)
                        balance.text = "My Balance: " + significantDigits + " " + wallet.s
                    } else
                        balance.text = "My Balance: " + balanceValue.toInt().toString() + " " + wallet.s
                } else
                    balance.text = "My Balance: $" + String.format("%.5f", balanceUsd)
            }
        }

        val description = dialog.findViewById<TextView>(text_description)
        description.applyBackground(R.drawable.background_brown)
        description.text = wallet.de

        val webSite = dialog.findViewById<ScaleButton>(button_website)
        webSite.applyBackground(R.drawable.button_background)
        // Opens wallet.w with ACTION_VIEW; if no app can handle the Uri, startActivity throws
        // ActivityNotFoundException.
        webSite.onViewClick {
            val url = Uri.parse(wallet.w)
            val intent = Intent(Intent.ACTION_VIEW, url)
            webSite.context.startActivity(intent)
        }
        // Returning true consumes the long press, so the click handler does not also fire.
        webSite.setOnLongClickListener {
            viewMessenger.showMessage(it, wallet.w)
            true
        }

        val withdraw = dialog.findViewById<ScaleButton>(button_withdraw)
        withdraw.styleButtonWithClick(R.drawable.button_background) {
            // The withdraw handler is bound from inside the styled-click callback
            withdraw.onViewClick {
                // wallet.we picks the branch: true opens WithdrawDialog and passes allowWithdraw
                // through, while false shows the weekend-withdrawal info dialog with an empty
                // callback.
                if (wallet.we)
                    withdrawDialog.show(context, wallet, allowWithdraw)
                else
                    dialogHelper.showInfoDialog(context,
                            R.string.withdrawals_weekends_title,
                            withdraw.context.getString(R.string.withdrawals_currently_weekends),
                            null, false, {})
            }
        }

        val close = dialog.findViewById<ScaleButton>(close_details_button)
        close.applyBackground(R.drawable.button_close)
        close.onViewClick {
            dialog.dismiss()
        }

        if (wallet.e != null) {
            // A value that is not an ArrayList throws ClassCastException here, and a map missing
            // key "l" or "n" makes the !! throw NullPointerException.
            val coins = wallet.e as ArrayList<HashMap<String, String>>
            val exchanges = ArrayList<Exchange>()
            for (map in coins)
                exchanges.add(Exchange(map["l"]!!, map["n"]!!))
            val exchangeList = dialog.findViewById<RecyclerView>(rv_coins)
            exchangeList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            exchangeList.applyBackground(R.drawable.background_blue)
            // An item tap opens the exchange's l value through ACTION_VIEW, using the
            // RecyclerView's context to start the activity.
            coinAdapter.setOnClickListener(object : ExchangeClickListener {
                override fun onExchangeClick(exchange: Exchange) {
                    val url = Uri.parse(exchange.l)
                    val intent = Intent(Intent.ACTION_VIEW, url)
                    exchangeList.context.startActivity(intent)
                }
            })
            // The adapter receives its list before it is attached to the RecyclerView.
            coinAdapter.updateExchanges(exchanges)
            exchangeList.adapter = coinAdapter
        } else {
            // Without exchange data, both the list and its heading are hidden.
            dialog.findViewById<RecyclerView>(rv_coins).visibility = View.GONE
            dialog.findViewById<TextView>(text_exchanges).visibility = View.GONE
        }

        val title = dialog.findViewById<TextView>(text_title)
        title.text = wallet.n
        val ticker = dialog.findViewById<TextView>(text_ticker)
        ticker.text = wallet.s

        // The dialog is shown only after every view above has been configured.
        dialog.show()
    }
}
