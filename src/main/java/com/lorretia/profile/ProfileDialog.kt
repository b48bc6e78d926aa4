/*
 * Builds and shows a player profile popup. show creates a dialog from a custom layout, wires the
 * background and back button to dismiss it, and fills the email and account ID lines. It then
 * hands the player's stats to bindLevel and bindStats. The dialog field is shared state: show
 * returns early while a dialog is still showing, so repeated taps don't stack popups. The
 * experience table and tooltip helper are injected through Koin and resolved when first used.
 */
package com.lorretia.profile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.TextView
import app.ext.findImageView
import app.ext.findScaleButton
import app.ext.findTextView
import app.ext.findView
import app.ext.loadImage
import app.ext.setBackgroundRes
import app.ext.setOnClick
import com.lorretia.R
import com.lorretia.core.helper.UserExperienceTable
import com.lorretia.core.helper.ViewMessenger
import com.lorretia.model2.Player
import com.lorretia.model2.Stats
import com.lorretia.view.extensions.findStatView
import com.google.firebase.auth.FirebaseAuth
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import org.koin.core.KoinComponent
import org.koin.core.inject

class ProfileDialog : KoinComponent {

    /**
     * inject gives a Lazy, so each dependency is looked up on first access through the getters
     * below, not when the dialog object is created.
     */
    private val experienceTableLazy = inject<UserExperienceTable>()
    private val tooltipHelperLazy = inject<ViewMessenger>()

    private val experienceTable get() = experienceTableLazy.value
    private val tooltipHelper get() = tooltipHelperLazy.value

    /**
     * Holds the most recently built dialog. The dismiss handlers and the showing check in show
     * both read it.
     */
    private var dialog: MaterialDialog? = null
    private var levelView: TextView? = null

    /**
     * With null XP the level badge is left untouched. Otherwise the level comes from the
     * experience table, and the text view is kept in levelView.
     */
    private fun bindLevel(view: View?, totalXp: Long?) {
        if (totalXp == null)
            return

        val level = experienceTable.getLevel(totalXp)

        levelView = view?.findTextView(R.id.text_level)?.apply {
            setBackgroundRes(R.drawable.bg_level)
            text = level.toString()
        }
    }

    private fun bindStats(view: View, stats: Stats?) {

         // Every stat below follows the same pattern: its value from the nullable stats becomes
         // the text, and a tap shows a tooltip and plays the shake animation on that stat view.
         view.findStatView (R.id.stat_chests_opened).run {
            text = stats?.co?.toString()
            setOnClick {
                tooltipHelper.showResource(it, R.string.chests_opened)
                this.startAnimation(AnimationUtils.loadAnimation(this.context, R.anim.shake))
            }
        }

        view.findStatView (R.id.stat_players_referred).run {
            text = stats?.te?.toString()
            setOnClick {
                tooltipHelper.showResource(it, R.string.players_referred)
                this.startAnimation(AnimationUtils.loadAnimation(this.context, R.anim.shake))
            }
        }

        view.findStatView (R.id.stat_experience).run {
            text = stats?.xp?.toString()
            setOnClick {
                tooltipHelper.showResource(it, R.string.total_xp)
                this.startAnimation(AnimationUtils.loadAnimation(this.context, R.anim.shake))
            }
        }

        view.findStatView (R.id.stat_quests_completed).run {
            text = stats?.q?.toString()

            setOnClick {
                tooltipHelper.showResource(it, R.string.quests_completed)
                startAnimation(AnimationUtils.loadAnimation(this.context, R.anim.shake))
            }
        }

        view.findStatView (R.id.stat_patch_badges_claimed).run {
            text = stats?.p?.toString()
            setOnClick {
                tooltipHelper.showResource(it, R.string.patch_badges_claimed)
                this.startAnimation(AnimationUtils.loadAnimation(this.context, R.anim.shake))
            }
        }

       // Each replace acts on every occurrence in the string, not only the year. For example,
       // "2019" becomes "19", and "2023" becomes "23" through the second replace.
       view.findStatView(R.id.stat_date_started).run {
            text = stats?.d
                ?.replace("201", "1")
                ?.replace("202", "2")

            setOnClick {
                tooltipHelper.showResource(it, R.string.date_started)
                this.startAnimation(AnimationUtils.loadAnimation(this.context, R.anim.shake))
            }
        }
    }

    fun show(context: Context, player: Player?) {
        // Returning here keeps a second dialog from opening over one that is visible.
        if(dialog?.isShowing == true)
            return

        dialog = MaterialDialog(context).apply {
            customView(R.layout.view_profile)
        }

        // A transparent window background lets the layout's own background and the custom window
        // animation define the look.
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog?.window?.attributes?.windowAnimations = R.style.ProfileDialogAnimation

        dialog?.getCustomView()?.run {
            findImageView(R.id.image_profile_background).loadImage(R.drawable.background_settings_new)

            findImageView(R.id.image_profile_picture).setBackgroundRes(R.drawable.background_profile_image)

            findView(R.id.view_background).setOnClick {
                dialog?.dismiss()
            }

            findScaleButton(R.id.button_back).run {
                setBackgroundRes(R.drawable.button_close)
                setOnClick {
                    dialog?.dismiss()
                }
            }

            findTextView(R.id.text_email_account).run {
                // String templates print "null" when the player or its d is null.
                setText("Email: ${player?.d?.e}")

                setOnClick {
                    tooltipHelper.showResource(it, R.string.email_account)
                }
            }

            findTextView(R.id.text_uid_account).run {
                val userUid: String? = FirebaseAuth.getInstance().currentUser?.uid

                // Only the first 10 characters of the uid are shown. With no signed-in user this
                // prints "null".
                setText("Account ID: ${userUid?.take(10)}")

                setOnClick {
                    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).apply {
                        // The clip copies the text view's whole displayed text, so it holds the
                        // "Account ID: " prefix and the shortened uid, not the full uid.
                        val clip = ClipData.newPlainText("note_copy", this@run.text)
                        this.setPrimaryClip(clip)
                    }

                    tooltipHelper.showResource(it, R.string.uid_account)
                }
            }

            // Only the XP goes to bindLevel, while bindStats receives the whole stats object.
            bindLevel(this, player?.s?.xp)

            bindStats(this, player?.s)
        }

        dialog?.show()
    }
}
