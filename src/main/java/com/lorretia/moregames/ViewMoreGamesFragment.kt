/*
 * Shows a screen of buttons, most of which confirm through a yes/no dialog and then ask
 * MainActivity to open another app by its package name. A close button pops the back stack, and a
 * site button opens a web page. The DialogHelper comes from Koin injection, and the tap sound
 * player comes from the Koin scope named mainScope. Every button handler plays that sound. When
 * the fragment is destroyed it clears MainActivity's isPhmPending flag.
 */
package com.lorretia.moregames

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import app.ext.setBackgroundRes as setButtonDrawable
import app.ext.setOnClick
import com.lorretia.R
import com.lorretia.ResourceIds
import com.lorretia.audio.tap.TapAudio
import com.lorretia.core.helper.dialog.DialogHelper
import com.lorretia.base.BaseFragment
import com.lorretia.view.main.MainActivity
import io.phoneum.kit.customview.ScaleButton
import org.koin.android.ext.android.getKoin
import org.koin.android.ext.android.inject
import org.koin.core.scope.Scope

class ViewMoreGamesFragment : BaseFragment() {

  override val layoutId = R.layout.view_more_games
  /**
   * Koin's inject is lazy, so the helper is resolved only on its first use inside a click handler.
   */
  private val helperLazy = inject<DialogHelper>()
  private val helper: DialogHelper get() = helperLazy.value

  /**
   * Runs during construction, so the mainScope scope must already exist by the time this fragment
   * is instantiated.
   */
  private val scope: Scope = getKoin().getScope("mainScope")
  private val tapAudio: TapAudio = scope.get()

  /**
   * The activity is looked up only when first needed, and the cast fails if the host is not a
   * MainActivity.
   */
  private val activityLazy = lazy { activity as MainActivity }
  private val mainActivity: MainActivity
    get() = activityLazy.value

  override fun onDestroy() {
    super.onDestroy()
    // The flag is cleared however the screen is left, whether by the close button or by any other
    // back-stack pop.
    mainActivity.isPhmPending = false
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    //<editor-fold desc="Buttons">
    val buttonCancel = requireView().findViewById<ScaleButton>(ResourceIds.button_close_withdraw)
    // setBackgroundRes is imported under the alias setButtonDrawable, so this sets the close
    // button's background resource.
    buttonCancel.setButtonDrawable(R.drawable.button_close)
    buttonCancel.setOnClick {
      tapAudio.playTap()
      // fragmentManager is nullable here; when it is null the tap still plays but nothing is
      // popped.
      fragmentManager?.popBackStack()
    }

    val buttonCt = requireView().findViewById<ScaleButton>(ResourceIds.button_ct)
    buttonCt.setOnClick {
      // The app is opened only from the positive callback. Declining the dialog does nothing, and
      // the tap sound plays right after the dialog is requested, not after the choice.
      helper.showYesNoDialogByIds(
        buttonCt.context,
        R.string.phm_game,
        R.string.crypto_treasures_open_desc,
        positive = {
          val appPackageName = "com.cryptotreasures"
          mainActivity.openApp(appPackageName)
        }
      )

      tapAudio.playTap()
    }

    val buttonCp = requireView().findViewById<ScaleButton>(ResourceIds.button_cp)
    buttonCp.setOnClick {
      helper.showYesNoDialogByIds(
        buttonCp.context,
        R.string.phm_game,
        R.string.co2game_desk,
        positive = {
          val appPackageName = "com.co2game"
          mainActivity.openApp(appPackageName)
        }
      )

      tapAudio.playTap()
    }

    val buttonCe = requireView().findViewById<ScaleButton>(ResourceIds.button_ce)
    buttonCe.setOnClick {
      helper.showYesNoDialogByIds(
        buttonCe.context,
        R.string.phm_app,
        R.string.cloud_earning_start_question,
        positive = {
          val appPackageName = "com.cloud.earning"
          mainActivity.openApp(appPackageName)
        }
      )

      tapAudio.playTap()
    }

    val buttonCc = requireView().findViewById<ScaleButton>(ResourceIds.button_cc3)
    buttonCc.setOnClick {
      helper.showYesNoDialogByIds(
        buttonCc.context,
        R.string.phm_game,
        R.string.crypto_connect_open_desc,
        positive = {
          val appPackageName = "com.crypto.connect3"
          mainActivity.openApp(appPackageName)
        }
      )

      tapAudio.playTap()
    }

    val buttonPhm = requireView().findViewById<ScaleButton>(ResourceIds.button_wallet)
    buttonPhm.setOnClick {
      helper.showYesNoDialogByIds(
        buttonPhm.context,
        R.string.phm_app,
        R.string.phm_wallet_start_question,
        positive = {
          val appPackageName = "com.phoneumwallet"
          mainActivity.openApp(appPackageName)
        }
      )

      tapAudio.playTap()
    }

    val buttonSite = requireView().findViewById<ScaleButton>(ResourceIds.button_site)
    buttonSite.setOnClick {
      // Unlike the other buttons, this one starts an ACTION_VIEW intent directly, without a
      // confirmation dialog, using the root view's context.
      val uri = Uri.parse("https://company-site.example")

      val intent = Intent(Intent.ACTION_VIEW, uri)
      view.context.startActivity(intent)

      tapAudio.playTap()
    }
    //</editor-fold>
  }
}
