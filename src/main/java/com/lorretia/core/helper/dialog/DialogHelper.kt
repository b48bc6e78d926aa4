/*
 * Builds and shows the app's modal dialogs on top of MaterialDialog, each builder inflating its
 * own custom layout and filling it in place. Every builder follows the same order: return early on
 * a null or finishing context, create the dialog with its layout and cancelable flag, clear the
 * window background, fetch the inflated view, set texts, backgrounds and images, attach click
 * handlers, and only then call show. Each handler that takes a callback runs it first and
 * dismisses the dialog after it, so a null callback still closes the dialog. The ByIds and
 * ByTitleRes variants only resolve string resources and forward to the String-taking builders; the
 * class holds no state, so every call creates an independent dialog.
 */
package com.lorretia.core.helper.dialog

import android.app.Activity
import android.content.Context
import app.ext.setBackgroundRes as applyBackground
import app.ext.disableClickFor
import app.ext.findButton
import app.ext.findImageView
import app.ext.findTextView
import app.ext.loadImage
import app.ext.runDelayed
import app.ext.setOnClick
import com.lorretia.R
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView

/**
 * Has no fields or constructor arguments, so one shared instance and a fresh instance per call
 * behave exactly alike.
 */
class DialogHelper {
    /**
     * Shows a three-button rating prompt where the never, later and confirm buttons map to
     * negative, neutral and positive. title is a string resource id resolved with getString, which
     * throws if the id does not exist, while content is shown as given, null showing as empty
     * text. A non-null buttonText replaces the label of all three buttons alike; when null, each
     * keeps the label from the layout.
     */
    fun showRateDialog(context: Context?, title: Int, content: String?, buttonText: String? = null, cancelable: Boolean = true, positive: (() -> Unit)? = null, negative: (() -> Unit)? = null, neutral: (() -> Unit)? = null) {
        // With a null context nothing can host the dialog, so the call silently does nothing and
        // no callback ever fires.
        if (context == null) return
        // A finishing Activity can no longer host a new dialog window, so the call is skipped, and
        // none of the callbacks fire in that case either.
        if ((context as Activity).isFinishing) return

        // apply returns the dialog itself, so dialog is fully configured here but stays invisible
        // until show at the end of the method.
        val dialog = MaterialDialog(context).apply {
            // The layout must be set before getCustomView below, which reads back the view
            // inflated here.
            customView(R.layout.dialog_rate)

            // Does dialog can dismiss from outside.
            cancelable(cancelable)
        }

        // Transparent window background
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Root of the inflated dialog_rate layout, so every lookup below searches only this
        // dialog's views.
        val view = dialog.getCustomView()

        val backgroundImageView = view.findImageView(R.id.background_image_view)
        // Every builder loads the same background_about drawable into the dialog's background
        // image.
        backgroundImageView.loadImage(R.drawable.background_about)

        val titleTextView = view.findTextView(R.id.title_text_view)
        titleTextView.text = context.getString(title)

        val descriptionTextView = view.findTextView(R.id.description_text_view)
        // apply returns the TextView itself, so the text assignment after the block targets the
        // same view that got the background.
        descriptionTextView.apply {
            applyBackground(R.drawable.background_blue)
        }.text = content


        val buttonNever = view.findButton(R.id.button_never)
        buttonNever.apply {
            // A null buttonText leaves the layout's own label in place.
            buttonText?.let { text = it }
            applyBackground(R.drawable.button_background)
        }.setOnClick {
            // The callback runs before dismiss, so the caller's code executes while the dialog is
            // still showing.
            negative?.invoke()
            dialog.dismiss()
        }

        val buttonLater = view.findButton(R.id.button_later)
        buttonLater.apply {
            buttonText?.let { text = it }
            applyBackground(R.drawable.button_background)
        }.setOnClick {
            neutral?.invoke()
            dialog.dismiss()
        }

        val confirmButton = view.findButton(R.id.confirm_button)
        confirmButton.apply {
            buttonText?.let { text = it }
            applyBackground(R.drawable.button_background)
        }.setOnClick {
            positive?.invoke()
            dialog.dismiss()
        }

        // Nothing is visible until here, so by the time the dialog appears every view is filled
        // and every button already has its handler.
        dialog.show()
    }

    /**
     * Same flow as the rate dialog but with a single confirm button and no default arguments, so
     * callers must pass cancelable and positive explicitly; a null positive makes the button
     * dismiss only.
     */
    fun showReferralDialog(context: Context?, title: Int, content: String?, cancelable: Boolean, positive: (() -> Unit)?) {
        if (context == null) return
        // The cast requires context to be an Activity; it fails for any other Context.
        if ((context as Activity).isFinishing) return

        val dialog = MaterialDialog(context).apply {
            customView(R.layout.dialog_referral)

            // Does dialog can dismiss from outside.
            cancelable(cancelable)
        }

        // Transparent window background
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val view = dialog.getCustomView()

        val backgroundImageView = view.findImageView(R.id.background_image_view)
        backgroundImageView.loadImage(R.drawable.background_about)

        val titleTextView = view.findTextView(R.id.title_text_view)
        titleTextView.text = context.getString(title)

        val descriptionTextView = view.findTextView(R.id.description_text_view)
        descriptionTextView.apply {
            // Uses the brown description background where the other titled dialogs use blue.
            applyBackground(R.drawable.background_brown)
        }.text = content


        val confirmButton = view.findButton(R.id.confirm_button)
        confirmButton.apply {
            // The confirm label is never overridden here, so it always comes from dialog_referral.
            applyBackground(R.drawable.button_background)
        }.setOnClick {
            positive?.invoke()
            dialog.dismiss()
        }

        dialog.show()
    }


    /**
     * Defaults cancelable to false, so unless the caller passes true the dialog is left only
     * through its controls: watch ad, close, or the cancel text once it is wired. It has no title
     * or description to fill.
     */
    fun showQuestChestDialog(context: Context?, cancelable: Boolean = false, watchAd: (() -> Unit)? = null, close: (() -> Unit)? = null, cancel: (() -> Unit)? = null) {
        if (context == null) return
        if ((context as Activity).isFinishing) return

        val dialog = MaterialDialog(context).apply {
            customView(R.layout.dialog_quest_chest)

            // Does dialog can dismiss from outside.
            cancelable(cancelable)
        }

        // Transparent window background
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val view = dialog.getCustomView()

        val backgroundImageView = view.findImageView(R.id.background_about)
        backgroundImageView.loadImage(R.drawable.background_about)

        val buttonWatchAd = view.findButton(R.id.button_watch_ad)
        buttonWatchAd.apply {
            applyBackground(R.drawable.button_watch_ads)
        }.setOnClick {
            watchAd?.invoke()
            dialog.dismiss()
        }



        // The cancel text gets its click handler only after a delay
        val textCancel = view.findTextView(R.id.text_cancel)
        // Because setOnClick sits inside this block, a tap on textCancel before the block runs
        // reaches no handler set by this method; meanwhile watch ad and close are the only wired
        // controls.
        runDelayed(3000L) {
            // Called right before setOnClick inside the same delayed block, so both take effect
            // together only once the delay has passed.
            textCancel.disableClickFor(2000L)
            textCancel.setOnClick {
                cancel?.invoke()
                dialog.dismiss()
            }
        }

        // Close reports through its own close callback, separate from cancel, so callers can tell
        // the two exits apart.
        val buttonCloseDialog = view.findButton(R.id.close_close_dialog)
        buttonCloseDialog.apply {
            applyBackground(R.drawable.button_close)
        }.setOnClick {
            close?.invoke()
            dialog.dismiss()
        }


        // show runs immediately while the cancel wiring is still pending in runDelayed, so the
        // dialog appears before this code makes textCancel clickable.
        dialog.show()
    }


    /**
     * theAmount is non-null and shown verbatim, so any formatting is up to the caller. cancelable
     * defaults to false, which leaves the positive and negative buttons as the way out unless the
     * caller opts in.
     */
    fun showDepositCompletedDialog(context: Context?, theAmount: String, cancelable: Boolean = false, positive: (() -> Unit)? = null, negative: (() -> Unit)? = null) {
        if (context == null) return
        if ((context as Activity).isFinishing) return

        val dialog = MaterialDialog(context).apply {
            customView(R.layout.dialog_completed_deposit)

            // Does dialog can dismiss from outside.
            cancelable(cancelable)
        }

        // Transparent window background
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val view = dialog.getCustomView()

        val backgroundImageView = view.findImageView(R.id.background_image_view)
        backgroundImageView.loadImage(R.drawable.background_about)


        val buttonNegative = view.findButton(R.id.negative_button)
        buttonNegative.apply {
            applyBackground(R.drawable.button_close)
        }.setOnClick {
            negative?.invoke()
            dialog.dismiss()
        }

        val amount = view.findTextView(R.id.description_text_view4)
        amount.apply {
            applyBackground(R.drawable.background_brown)
        }.text = theAmount


        val buttonPositive = view.findButton(R.id.positive_button)
        buttonPositive.apply {
            applyBackground(R.drawable.button_background)
        }.setOnClick {
            positive?.invoke()
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * A two-button dialog whose content is fixed: apart from the background image nothing is
     * filled in, so all visible text comes from dialog_buy_pht_chest.
     */
    fun showBuyPhtChestDialog(context: Context?, cancelable: Boolean = true, positive: (() -> Unit)? = null, negative: (() -> Unit)? = null) {
        if (context == null) return
        if ((context as Activity).isFinishing) return

        val dialog = MaterialDialog(context).apply {
            customView(R.layout.dialog_buy_pht_chest)

            // Does dialog can dismiss from outside.
            cancelable(cancelable)
        }

        // Transparent window background
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val view = dialog.getCustomView()

        val backgroundImageView = view.findImageView(R.id.background_image_view)
        backgroundImageView.loadImage(R.drawable.background_about)


        val negativeButton = view.findButton(R.id.negative_button)
        negativeButton.apply {
            applyBackground(R.drawable.button_close)
        }.setOnClick {
            negative?.invoke()
            dialog.dismiss()
        }


        val positiveButton = view.findButton(R.id.positive_button)
        positiveButton.apply {
            // Only this dialog gives its positive button the button_pht_background drawable.
            applyBackground(R.drawable.button_pht_background)
        }.setOnClick {
            positive?.invoke()
            dialog.dismiss()
        }

        dialog.show()
    }


    /**
     * Both ids are resolved before showYesNoDialog runs its guards. With a null context both
     * strings become null and showYesNoDialog then returns at once; a finishing Activity still has
     * its strings looked up before being rejected.
     */
    fun showYesNoDialogByIds(context: Context?, title: Int, content: Int, cancelable: Boolean = true, positive: (() -> Unit)? = null, negative: (() -> Unit)? = null) {
        showYesNoDialog(context, context?.getString(title), context?.getString(content), cancelable, positive, negative)
    }

    /**
     * Mixes a title resource with a literal content string; otherwise it forwards exactly like
     * showYesNoDialogByIds.
     */
    fun showYesNoDialogByTitleRes(context: Context?, title: Int, content: String, cancelable: Boolean = true, positive: (() -> Unit)? = null, negative: (() -> Unit)? = null) {
        showYesNoDialog(context, context?.getString(title), content, cancelable, positive, negative)
    }

    /**
     * Unlike the Int-title builders, title arrives as a ready string and may be null, which shows
     * as empty text instead of risking a lookup of a bad resource id.
     */
    fun showYesNoDialog(context: Context?, title: String?, description: String?, cancelable: Boolean = true, positive: (() -> Unit)? = null, negative: (() -> Unit)? = null) {
        if (context == null) return
        if ((context as Activity).isFinishing) return

        val dialog = MaterialDialog(context).apply {
            customView(R.layout.dialog_yes_no)

            // Does dialog can dismiss from outside.
            cancelable(cancelable)
        }

        // Transparent window background
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val view = dialog.getCustomView()

        val backgroundImageView = view.findImageView(R.id.background_image_view)
        backgroundImageView.loadImage(R.drawable.background_about)

        val titleTextView = view.findTextView(R.id.title_text_view)
        titleTextView.text = title

        val descriptionTextView = view.findTextView(R.id.description_text_view)
        descriptionTextView.apply {
            applyBackground(R.drawable.background_blue)
        }.text = description

        val buttonNegative = view.findButton(R.id.negative_button)
        buttonNegative.apply {
            applyBackground(R.drawable.button_background)
        }.setOnClick {
            // negative runs only on a tap of this button; when cancelable is true, a back press or
            // outside touch closes the dialog without calling either callback, since no dismiss or
            // cancel listener is set.
            negative?.invoke()
            dialog.dismiss()
        }

        val buttonPositive = view.findButton(R.id.positive_button)
        buttonPositive.apply {
            applyBackground(R.drawable.button_background)
        }.setOnClick {
            positive?.invoke()
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Builds the same dialog_yes_no layout with the same backgrounds and wiring as
     * showYesNoDialog, so a change meant for both must be made in each.
     */
    fun showConfirmDialog(context: Context?, title: String?, description: String?, cancelable: Boolean = true, positive: (() -> Unit)? = null, negative: (() -> Unit)? = null) {
        if (context == null) return
        if ((context as Activity).isFinishing) return

        val dialog = MaterialDialog(context).apply {
            customView(R.layout.dialog_yes_no)

            // Does dialog can dismiss from outside.
            cancelable(cancelable)
        }

        // Transparent window background
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val view = dialog.getCustomView()

        val backgroundImageView = view.findImageView(R.id.background_image_view)
        backgroundImageView.loadImage(R.drawable.background_about)

        val titleTextView = view.findTextView(R.id.title_text_view)
        titleTextView.text = title

        val descriptionTextView = view.findTextView(R.id.description_text_view)
        descriptionTextView.apply {
            applyBackground(R.drawable.background_blue)
        }.text = description

        val buttonNegative = view.findButton(R.id.negative_button)
        buttonNegative.apply {
            applyBackground(R.drawable.button_background)
        }.setOnClick {
            negative?.invoke()
            dialog.dismiss()
        }

        val buttonPositive = view.findButton(R.id.positive_button)
        buttonPositive.apply {
            applyBackground(R.drawable.button_background)
        }.setOnClick {
            positive?.invoke()
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * buttonText is an optional resource id: null is forwarded as null, so showInfoDialog keeps
     * the layout's label, while a given id is turned into its string first. title stays an Int
     * because showInfoDialog resolves it itself.
     */
    fun showInfoDialogByIds(context: Context?, title: Int, description: Int, buttonText: Int? = null, cancelable: Boolean = true, positive: (() -> Unit)? = null) {
        showInfoDialog(context, title, context?.getString(description), buttonText?.let { context?.getString(it) }, cancelable, positive)
    }

    /**
     * Single-button dialog; the title resource is resolved only after both guards pass, using the
     * Activity itself as the context.
     */
    fun showInfoDialog(context: Context?, title: Int, description: String?, buttonText: String? = null, cancelable: Boolean = true, positive: (() -> Unit)? = null) {
        if (context == null) return
        if ((context as Activity).isFinishing) return

        val dialog = MaterialDialog(context).apply {
            customView(R.layout.dialog_info)

            // Does dialog can dismiss from outside.
            cancelable(cancelable)
        }

        // Transparent window background
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val view = dialog.getCustomView()

        val backgroundImageView = view.findImageView(R.id.background_image_view)
        backgroundImageView.loadImage(R.drawable.background_about)

        val titleTextView = view.findTextView(R.id.title_text_view)
        titleTextView.text = context.getString(title)

        val descriptionTextView = view.findTextView(R.id.description_text_view)
        descriptionTextView.apply {
            applyBackground(R.drawable.background_blue)
        }.text = description

        val button = view.findButton(R.id.confirm_button)
        button.apply {
            buttonText?.let { text = it }
            applyBackground(R.drawable.button_background)
        }.setOnClick {
            positive?.invoke()
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Same structure and wiring as showInfoDialog, differing only in the dialog_level layout it
     * inflates.
     */
    fun showLevelDialog(context: Context?, title: Int, description: String?, buttonText: String? = null, cancelable: Boolean = true, positive: (() -> Unit)? = null) {
        if (context == null) return
        if ((context as Activity).isFinishing) return

        val dialog = MaterialDialog(context).apply {
            customView(R.layout.dialog_level)

            // Does dialog can dismiss from outside.
            cancelable(cancelable)
        }

        // Transparent window background
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val view = dialog.getCustomView()

        val backgroundImageView = view.findImageView(R.id.background_image_view)
        backgroundImageView.loadImage(R.drawable.background_about)

        val titleTextView = view.findTextView(R.id.title_text_view)
        titleTextView.text = context.getString(title)

        val descriptionTextView = view.findTextView(R.id.description_text_view)
        descriptionTextView.apply {
            applyBackground(R.drawable.background_blue)
        }.text = description

        val button = view.findButton(R.id.confirm_button)
        button.apply {
            buttonText?.let { text = it }
            applyBackground(R.drawable.button_background)
        }.setOnClick {
            positive?.invoke()
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Same structure and wiring as showInfoDialog, inflating dialog_planet_protector instead.
     */
    fun showPlanetProtectorDialog(context: Context?, title: Int, description: String?, buttonText: String? = null, cancelable: Boolean = true, positive: (() -> Unit)? = null) {
        if (context == null) return
        if ((context as Activity).isFinishing) return

        val dialog = MaterialDialog(context).apply {
            customView(R.layout.dialog_planet_protector)

            // Does dialog can dismiss from outside.
            cancelable(cancelable)
        }

        // Transparent window background
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val view = dialog.getCustomView()

        val backgroundImageView = view.findImageView(R.id.background_image_view)
        backgroundImageView.loadImage(R.drawable.background_about)

        val titleTextView = view.findTextView(R.id.title_text_view)
        titleTextView.text = context.getString(title)

        val descriptionTextView = view.findTextView(R.id.description_text_view)
        descriptionTextView.apply {
            applyBackground(R.drawable.background_blue)
        }.text = description

        val button = view.findButton(R.id.confirm_button)
        button.apply {
            buttonText?.let { text = it }
            applyBackground(R.drawable.button_background)
        }.setOnClick {
            positive?.invoke()
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Shows the remaining count for each of two games and lets the user start one. isExtended only
     * picks the denominator printed after each count, 15 when true and 10 otherwise; the counts
     * are printed as given, with no check against that denominator.
     */
    fun showGamesDialog(context: Context?,
                        isExtended: Boolean,
                        leftPlanetProtector: Int, leftAsteroidDestroyer: Int,
                        cancelable: Boolean = true,
                        onAsteroidButtonClicked: (() -> Unit)? = null,
                        onPlanetProtectorButtonClicked: (() -> Unit)? = null) {

        if (context == null) return
        if ((context as Activity).isFinishing) return

        val dialog = MaterialDialog(context).apply {
            customView(R.layout.dialog_games)

            // Does dialog can dismiss from outside.
            cancelable(cancelable)
        }

        // Transparent window background
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val view = dialog.getCustomView()

        val backgroundImageView = view.findImageView(R.id.background_image_view)
        backgroundImageView.loadImage(R.drawable.background_about)

        val planetProtectorTextView = view.findTextView(R.id.text_planet_protector_games)
        // Example: leftPlanetProtector 7 with isExtended true gives 7/15, and with false gives
        // 7/10. String.format uses the default locale, so the digits follow the device's locale.
        planetProtectorTextView.text =
                if (isExtended) String.format("%d/15", leftPlanetProtector)
                else String.format("%d/10", leftPlanetProtector)

        val asteroidDestroyerTextView = view.findTextView(R.id.text_asteroid_destroyer_games)
        asteroidDestroyerTextView.text =
                if (isExtended) String.format("%d/15", leftAsteroidDestroyer)
                else String.format("%d/10", leftAsteroidDestroyer)

        val planetProtectorButton = view.findButton(R.id.button_protector)
        // None of these buttons is given a background here, so they keep whatever the layout
        // defines.
        planetProtectorButton.setOnClick {
            onPlanetProtectorButtonClicked?.invoke()
            dialog.dismiss()
        }

        val gamesCloseButton = view.findButton(R.id.button_close_games)
        // Close only dismisses; no callback tells the caller that the user left without choosing a
        // game.
        gamesCloseButton.setOnClick {
            dialog.dismiss()
        }

        val asteroidDestroyerButton = view.findButton(R.id.button_asteroid)
        asteroidDestroyerButton.setOnClick {
            onAsteroidButtonClicked?.invoke()
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Same two-button shape as showBuyPhtChestDialog, but its positive button uses the generic
     * button_background.
     */
    fun showPhtPrizePoolDialog(context: Context?, cancelable: Boolean = true, positive: (() -> Unit)? = null, negative: (() -> Unit)? = null) {
        if (context == null) return
        if ((context as Activity).isFinishing) return

        val dialog = MaterialDialog(context).apply {
            customView(R.layout.dialog_pht_prize_pool)

            // Does dialog can dismiss from outside.
            cancelable(cancelable)
        }

        // Transparent window background
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val view = dialog.getCustomView()

        val backgroundImageView = view.findImageView(R.id.background_image_view)
        backgroundImageView.loadImage(R.drawable.background_about)

        val negativeButton = view.findButton(R.id.negative_button)
        negativeButton.apply {
            applyBackground(R.drawable.button_close)
        }.setOnClick {
            negative?.invoke()
            dialog.dismiss()
        }

        val positiveButton = view.findButton(R.id.positive_button)
        positiveButton.apply {
            applyBackground(R.drawable.button_background)
        }.setOnClick {
            positive?.invoke()
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Same structure and wiring as showInfoDialog, inflating dialog_quest_completed instead.
     */
    fun showQuestCompletedDialog(context: Context?, title: Int, description: String?, buttonText: String? = null, cancelable: Boolean = true, positive: (() -> Unit)? = null) {
        if (context == null) return
        if ((context as Activity).isFinishing) return

        val dialog = MaterialDialog(context).apply {
            customView(R.layout.dialog_quest_completed)

            // Does dialog can dismiss from outside.
            cancelable(cancelable)
        }

        // Transparent window background
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val view = dialog.getCustomView()

        val backgroundImageView = view.findImageView(R.id.background_image_view)
        backgroundImageView.loadImage(R.drawable.background_about)

        val titleTextView = view.findTextView(R.id.title_text_view)
        titleTextView.text = context.getString(title)

        val descriptionTextView = view.findTextView(R.id.description_text_view)
        descriptionTextView.apply {
            applyBackground(R.drawable.background_blue)
        }.text = description

        val button = view.findButton(R.id.confirm_button)
        button.apply {
            buttonText?.let { text = it }
            applyBackground(R.drawable.button_background)
        }.setOnClick {
            positive?.invoke()
            dialog.dismiss()
        }

        // As in every builder, the dialog appears only after all its views and handlers are set.
        dialog.show()
    }

}
