/*
 * Builds three MaterialDialog popups with custom layouts and transparent windows: a buy dialog, a
 * sell dialog with a live total, and a success splash. The buy and sell dialogs hand the decision
 * back through the caller's lambda when the price label is tapped, then dismiss themselves. The
 * success dialog dismisses itself after three seconds. Each call builds a new dialog and returns
 * at once if the context is null.
 */
package com.lorretia.core.helper.dialog

import android.content.Context
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.lorretia.R
import app.ext.setBackgroundRes as applyBackground
import app.ext.findImageView
import app.ext.findTextView
import app.ext.loadFromFirebase
import app.ext.loadImage
import app.ext.setOnClick as onClick
import app.ext.addScaleEffect as setupClickable

class ShopDialogs(dialogHelper: DialogHelper) {

    fun showShopItemDialog(
        context: Context?,
        title: String?,
        description: String?,
        price: String?,
        iconPath: String,
        onPurchaseConfirmed: () -> Unit
    ) {
        if (context == null) return

        //region ------- item detail dialog -------
        val dialog = MaterialDialog(context)
        dialog.customView(R.layout.dialog_shop_item)

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        with(dialog.getCustomView()) {

            val backgroundImageView =
                findImageView(R.id.background_image_view)
            backgroundImageView.loadImage(R.drawable.background_shop_item_dialog_new)

            val titleTextView =
                findTextView(R.id.title_text_view)
            titleTextView.text = title

            val descriptionTextView =
                findTextView(R.id.description_text_view)
            descriptionTextView.text = description

            val priceTextView =
                findTextView(R.id.price_text_view)
            priceTextView.text = price
            // price must be non-null here; a value starting with "$", such as "$0.99", gets the
            // cash background, and any other, such as "50", gets the crystals one.
            if (price!!.startsWith("$")) {
                priceTextView.applyBackground(R.drawable.button_background_cash)
            } else {
                priceTextView.applyBackground(R.drawable.button_background_crystals)
            }

            // The price label doubles as the confirm button.
            priceTextView.setupClickable()
            priceTextView.onClick {
                onPurchaseConfirmed()
                dialog.dismiss()
            }

            findImageView(R.id.icon_image_view).loadFromFirebase(iconPath)
        }

        dialog.show()
        //endregion
    }

    fun showSellItemDialog(
        context: Context?,
        name: String?,
        price: Double?,
        iconRes: Int,
        onSellConfirmed: (amount: String) -> Unit
    ) {
        if (context == null) return

        //region ------- item detail dialog -------
        val dialog = MaterialDialog(context)
        dialog.customView(R.layout.dialog_sell_item)

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        with(dialog.getCustomView()) {
            val backgroundImageView =
                findImageView(R.id.background_image_view)
            backgroundImageView.loadImage(R.drawable.background_shop_item_dialog_new)

            val titleTextView =
                findTextView(R.id.title_text_view)
            titleTextView.text = context.getString(R.string.sell)

            val amountTextView =
                findTextView(R.id.text_amount)
            // This is set before the watcher is attached, so the initial "1" does not trigger it,
            // and the matching initial total is written separately below.
            amountTextView.text = "1"

            // This is the same view as amountTextView, looked up again as an EditText so a text
            // watcher can be attached; priceTextView and priceTextView2 likewise share one view.
            val amount = findViewById<EditText>(R.id.text_amount)
            val priceTextView = findViewById<TextView>(R.id.price_text_view)
            amount.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { }

                override fun afterTextChanged(s: Editable) {
                    // An empty field leaves the last total shown. Non-numeric input makes
                    // toBigDecimal throw.
                    if (amount.text.length > 0) {
                        // The price keeps its fraction: 3 items at 2.5 gives "+ 7.5 Crystals".
                        priceTextView.text = "+ ${(amount.text.toString().toBigDecimal().times(price!!.toBigDecimal()).stripTrailingZeros().toPlainString())} Crystals"
                    }
                }

            })

            val priceTextView2 =
                findTextView(R.id.price_text_view)
            // Initial total for one item: a price of 2.5 shows "+ 2.5 Crystals", and 3.0 loses its
            // ".0" to show "+ 3 Crystals".
            priceTextView2.text = "+ ${price.toString().removeSuffix(".0")} Crystals"

            priceTextView2.setupClickable()
            priceTextView2.onClick {
                // Passes the raw field text without parsing it, so the callback can receive ""
                // when the field was cleared.
                onSellConfirmed(amount.text.toString())
                dialog.dismiss()
            }

            // The icon comes from a drawable resource here, while the buy dialog loads it by path.
            findImageView(R.id.icon_image_view).setImageResource(iconRes)
        }

        dialog.show()
        //endregion
    }

    fun showSuccessDialog(context: Context?) {
        if (context == null) return

        val dialog = MaterialDialog(context)
        dialog.customView(R.layout.dialog_success)
        with(dialog.getCustomView()) {
            findImageView(R.id.background_image_view)
                .loadImage(R.drawable.dialog_success)
        }
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()

        // The Handler has no explicit Looper, so it posts to the calling thread's looper, and the
        // dialog closes 3000 ms later with no user action.
        Handler().postDelayed(
            {
                dialog.dismiss()
            }, 3000L
        )
    }
}
