/*
 * Builds and shows a settings dialog from a custom layout, with buttons that open web pages or the
 * store listing, share a text, start a support email, toggle sound and sign out. A call to show is
 * needed first: it stores the user id, creates the MaterialDialog, binds every button against the
 * inflated view and only then shows it. The dialog field is shared by the back button, the
 * background tap and the logout confirmation, all of which dismiss it. Each button handler plays
 * the tap sound through the AudioCoordinator taken from the "mainScope" Koin scope.
 */
package com.lorretia.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Vibrator
import android.view.View
import com.lorretia.R
import com.lorretia.audio.AudioCoordinator
import com.lorretia.core.helper.dialog.DialogHelper
import com.lorretia.prefs.AppPreferences
import com.lorretia.prefs.soundsEnabled
import com.lorretia.prefs.clear
import com.google.firebase.auth.FirebaseAuth
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import app.ext.findImageView
import app.ext.findScaleButton
import app.ext.findView
import app.ext.loadImage
import app.ext.setOnClick
import app.ext.setupButton
import app.ext.vibrate
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named

@Suppress("HardCodedStringLiteral")
class SettingsDialog(context: Context) : KoinComponent {

    /**
     * Null until show runs, and replaced on each call, so dismiss calls inside handlers reach the
     * dialog built most recently.
     */
    private var dialog: MaterialDialog? = null
    /**
     * getOrCreateScope reuses the scope with this id if it exists, so the AudioCoordinator is
     * resolved from it as soon as this object is constructed.
     */
    private val scope = getKoin().getOrCreateScope("mainScope", named("scope:main"))
    private val audioCoordinator = scope.get<AudioCoordinator>()
    private val helper: DialogHelper by inject()
    private val settings: AppPreferences by inject()
    /**
     * Empty until show sets it, and read by the support handler at click time.
     */
    private var userId = ""
    /**
     * Lazy, so the system service is looked up on the first logout click, through the context
     * given to the constructor.
     */
    private val vibrator: Vibrator by lazy { context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator }

    /**
     * A null context returns without building or showing anything. userId is stored here
     * because the support button reads it at click time.
     */
    fun show(context: Context?, uid: String) {
        if (context == null) return
        userId = uid
        dialog = MaterialDialog(context).apply {
            customView(R.layout.view_settings)
        }
        // A transparent window background leaves only the layout's own drawables visible.
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog?.window?.attributes?.windowAnimations = R.style.ProfileDialogAnimation

        // Handlers are bound before dialog?.show() below, so they are in place when the dialog
        // appears.
        dialog?.getCustomView()?.let { view ->
            view.findView(R.id.view_background).setOnClick { dialog?.dismiss() }
            view.findImageView(R.id.image_background_settings)
                    .loadImage(R.drawable.background_settings_new)

            bindBackButton(view)

            bindVolumeButton(view)

            bindShareButton(view)

            bindSupportButton(view)

            bindRateButton(view)

            bindRoadMapButton(view)

            bindFaqButton(view)

            bindInfoButton(view)

            bindLogoutButton(view)

        }

        dialog?.show()
    }

    private fun bindInfoButton(view: View) {
        val info = view.findScaleButton(R.id.button_info)
        info.setupButton(R.drawable.button_background) {
            info.setOnClick {
                // The page opens before the tap sound plays. If no app handles ACTION_VIEW,
                // startActivity throws ActivityNotFoundException and the sound is not played.
                val uri = Uri.parse("https://studio.example")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                view.context.startActivity(intent)
                audioCoordinator.playTapAudio()
            }
        }
    }

    private fun bindBackButton(view: View) {
        val button = view.findScaleButton(R.id.button_back_settings)
        button.setupButton(R.drawable.button_close) {
            button.setOnClick {
                audioCoordinator.playTapAudio()
                // The sound plays first, then the dialog closes.
                dialog?.dismiss()
            }
        }
    }

    private fun bindFaqButton(view: View) {
        val faq = view.findScaleButton(R.id.button_faq)
        faq.setupButton(R.drawable.button_background) {
            faq.setOnClick {
                val uri = Uri.parse("https://studio.example/#faq")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                view.context.startActivity(intent)
                audioCoordinator.playTapAudio()
            }
        }
    }

    private fun bindLogoutButton(view: View) {
        val logout = view.findScaleButton(R.id.button_logout)
        logout.setupButton(R.drawable.button_logout) {
            logout.setOnClick {
                // Vibration and sound run on every click, confirmed or not. On confirm, the
                // settings dialog closes, the stored preferences are cleared and then the Firebase
                // user is signed out.
                vibrate(vibrator)
                audioCoordinator.playTapAudio()
                // Signs out only after the user confirms
                helper.showYesNoDialogByIds(view.context, R.string.logout_question, R.string.logout_confirm_question, positive = {
                    dialog?.dismiss()
                    settings.clear()
                    FirebaseAuth.getInstance().signOut()
                })
            }
        }
    }

    private fun bindRateButton(view: View) {
        val rate = view.findScaleButton(R.id.button_rate)
        rate.setupButton(R.drawable.button_background) {
            rate.setOnClick {
                // Opens the store listing for the app's package id, the same link that the share
                // message carries.
                val uri = Uri.parse("https://play.google.com/store/apps/details?id=com.lorretia")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                view.context.startActivity(intent)
                audioCoordinator.playTapAudio()
            }
        }
    }

    private fun bindRoadMapButton(view: View) {
        val roadMap = view.findScaleButton(R.id.button_road_map)
        roadMap.setupButton(R.drawable.button_background) {
            roadMap.setOnClick {
                val uri = Uri.parse("https://studio.example/#roadmap")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                view.context.startActivity(intent)
                audioCoordinator.playTapAudio()
            }
        }
    }

    private fun bindShareButton(view: View) {
        val share = view.findScaleButton(R.id.button_share)
        share.setupButton(R.drawable.button_share) {
            share.setOnClick {
                val shareMessage = "Start your Crypto Planet adventure today! Download and play now: https://play.google.com/store/apps/details?id=com.lorretia"
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.type = "text/plain"
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
                val context = view.context
                // createChooser makes the system show an app picker titled with R.string.share,
                // instead of sending straight to a default app.
                context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share)))
                audioCoordinator.playTapAudio()
            }
        }
    }

    private fun bindSupportButton(view: View) {
        val support = view.findScaleButton(R.id.button_support)
        support.setupButton(R.drawable.button_background) {
            support.setOnClick {
                val emailIntent = Intent(Intent.ACTION_SENDTO)
                // ACTION_SENDTO with a bare mailto: URI limits the handlers to email apps. The
                // recipient goes in the EXTRA_EMAIL array instead.
                emailIntent.data = Uri.parse("mailto:")
                emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("contact@studio.example"))
                // At most the first 10 characters are used. For example, "abcdefghijkl" gives
                // "abcdefghij". An empty id leaves nothing after the colon.
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Crypto Planet User ID: ${userId.take(10)}")
                // The subject uses the userId from the latest show call.
                view.context.startActivity(emailIntent)
                audioCoordinator.playTapAudio()
            }
        }
    }

    private fun bindVolumeButton(view: View) {
        val volume = view.findScaleButton(R.id.button_volume)
        volume.setupButton(R.drawable.button_close) {
            // The activated flag mirrors whether sounds are currently enabled
            val enable = settings.soundsEnabled
            // The starting state is read from preferences each time the dialog is built, so it
            // matches changes made elsewhere.
            volume.isActivated = if (enable) {
                volume.setBackgroundResource(R.drawable.button_volume_on)
                true
            } else {
                volume.setBackgroundResource(R.drawable.button_volume_off)
                false
            }

            volume.setOnClickListener {
                // Trace: with sounds on, isActivated is true. A click sets the off drawable, mutes
                // all audio, stores false, and then the flag flips to false. The next click
                // reverses every step.
                if (it.isActivated) {
                    it.setBackgroundResource(R.drawable.button_volume_off)
                    audioCoordinator.muteAll()
                    settings.soundsEnabled = false
                } else {
                    it.setBackgroundResource(R.drawable.button_volume_on)
                    audioCoordinator.unmuteAll()
                    settings.soundsEnabled = true
                }
                // The flip comes after the branch, so the branch tests the state from before the
                // click.
                it.isActivated = !it.isActivated
                // The tap sound plays last, after the mute or unmute call.
                audioCoordinator.playTapAudio()
            }
        }
    }
}
