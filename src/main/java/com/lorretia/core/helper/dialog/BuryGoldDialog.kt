/*
 * Shows the bury-gold dialog with three reward buttons, worth 200, 400 and 600, and wires each tap
 * to two actions. The tap opens a confirm dialog through DialogHelper, whose positive action
 * reports the amount to listener and dismisses the bury-gold dialog held in dialog. In the same
 * tap it schedules a notification through NotificationHandler for 8, 16 or 24 hours later.
 * showBuryGoldDialog must run first so that dialog is set before any confirm action tries to
 * dismiss it.
 */
package com.lorretia.core.helper.dialog

import android.content.Context
import androidx.work.Data
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.lorretia.R
import com.lorretia.core.helper.NotificationHandler
import app.ext.setBackgroundRes as applyBackground
import app.ext.findImageView
import app.ext.findScaleButton
import app.ext.loadImage
import app.ext.setOnClick as onClick
import java.util.Calendar
import java.util.UUID

class BuryGoldDialog(private val dialogHelper: DialogHelper) {
    /**
     * Receives onRewardClaimed(amount) only when the confirm dialog's positive action runs; while
     * it is null, claims go unreported.
     */
    var listener: RewardListener? = null
    /**
     * Holds the most recently built bury-gold dialog so the confirm action can close it; other
     * classes can read it, but only this class sets it.
     */
    var dialog: MaterialDialog? = null
    private set
    /**
     * Packs the fixed notification title and text, plus the given id, into WorkManager Data.
     */
    private fun build(id: Int): Data {
        val builder = Data.Builder()
        builder.putString("title", "Incubation Completed")
        builder.putString("text", "Claim your Incubator reward now.")
        builder.putInt("id", id)

        return builder.build()
    }

    private fun uuid (): String {
        return UUID.randomUUID().toString()
    }
    /**
     * Returns an absolute epoch time in ms, not a duration, so callers subtract the current time
     * to get a delay.
     */
    private fun calculateTimeInMinutes(minutes: Int): Long {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.MINUTE, minutes)
        return calendar.timeInMillis
    }
    private fun showRewardDialog(context: Context, amount: Int, vip: Boolean) {
        val title = context.getString(R.string.bury_gold_title)
        // Picks the text by amount and vip flag, with amount as the format argument: 200 maps to
        // the 8h strings, 400 to 16h and 600 to 24h, and any other amount gets an empty
        // description.
        val description = when (amount) {
            200 -> {
                if (vip == false) {
                    String.format(
                        context.getString(R.string.dig_gold_desc_8h),
                        amount
                    )
                } else {
                    String.format(
                        context.getString(R.string.dig_gold_desc_8h_vip),
                        amount
                    )
                }
            }
            400 -> {
                if (vip == false) {
                    String.format(
                        context.getString(R.string.dig_gold_desc_16h),
                        amount
                    )
                } else {
                    String.format(
                        context.getString(R.string.dig_gold_desc_16h_vip),
                        amount
                    )
                }
            }
            600 -> {
                if(vip == false) {
                    String.format(
                        context.getString(R.string.dig_gold_desc_24h),
                        amount
                    )
                } else {
                    String.format(
                        context.getString(R.string.dig_gold_desc_24h_vip),
                        amount
                    )
                }
            }
            else -> ""
        }

        // The positive action reports the amount first and then dismisses the bury-gold dialog
        // held in dialog.
        dialogHelper.showConfirmDialog(
            context = context,
            title = title,
            description = description,
            positive = { listener?.onRewardClaimed(amount); dialog?.dismiss() }
        )
    }

    fun showClaimRewardDialog(context: Context?) {
        if (context == null) return

        dialogHelper.showInfoDialogByIds(
            context = context,
            title = R.string.claim_bury_gold_reward,
            description = R.string.claim_bury_gold_reward_desc
        )
    }

    fun showBuryGoldDialog(context: Context?, vip: Boolean) {
        if (context == null) return

        val dialog = MaterialDialog(context)
        dialog.customView(R.layout.dialog_bury_gold)
        // Stored before the buttons are wired, because each confirm action later dismisses the
        // dialog through this field.
        this.dialog = dialog

        // Clears the window background so only the layout's own background image shows.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)


        //region ------- bury gold dialog view -------
        this.dialog?.getCustomView()?.run {
            val backgroundImageView = findImageView(R.id.image_background)
            backgroundImageView.loadImage(R.drawable.background_bury_gold_view)

            //region ------- 200 -------
            val button1 = findScaleButton(R.id.button_1000_gold)
            button1.applyBackground(R.drawable.button_200)
            button1.onClick { showRewardDialog(context, 200, vip)
                // Math.random() gives a value in [0,1), so times 50 plus 1, truncated, yields a
                // notification id from 1 to 50, and separate taps can repeat an id.
                val data = build((Math.random() * 50 + 1).toInt())
                // About 480 × 60,000 = 28,800,000 ms, eight hours; this is scheduled on the tap
                // itself, without waiting for the confirm action.
                val delay = calculateTimeInMinutes(480) - System.currentTimeMillis()
                // Each tap passes a fresh random UUID string as the third argument.
                val uuid = uuid()
                NotificationHandler.scheduleNotification(delay, data, uuid)
            }
            //endregion

            //region ------- 400 ------
            val button3 = findScaleButton(R.id.button_3000_gold)
            button3.applyBackground(R.drawable.button_400)
            button3.onClick { showRewardDialog(context, 400, vip)
                val data = build((Math.random() * 50 + 1).toInt())
                // Same scheme as the 200 button: 960 minutes is about 57,600,000 ms, sixteen
                // hours.
                val delay = calculateTimeInMinutes(960) - System.currentTimeMillis()
                val uuid = uuid()
                NotificationHandler.scheduleNotification(delay, data, uuid)
            }
            //endregion

            //region ------ 600  -------
            val button5 = findScaleButton(R.id.button_5000_gold)
            button5.applyBackground(R.drawable.button_600)
            button5.onClick { showRewardDialog(context, 600, vip)
                val data = build((Math.random() * 50 + 1).toInt())
                // 1440 minutes is about 86,400,000 ms, twenty-four hours.
                val delay = calculateTimeInMinutes(1440) - System.currentTimeMillis()
                val uuid = uuid()
                NotificationHandler.scheduleNotification(delay, data, uuid)
            }
            //endregion
        }
        //endregion

        dialog.show()
    }
}
