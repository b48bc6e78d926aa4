/*
 * Checks the games screen's two buttons against the package manager: one target has no installed
 * launcher activity, the other has one registered here. Each button opens a dialog whose positive
 * button either starts a Play Store details URL or launches the installed component.
 */
package com.lorretia.moregames

import android.content.Intent
import android.content.IntentFilter
import android.content.ComponentName
import com.lorretia.R
import com.lorretia.ResourceIds
import com.lorretia.trade.SeededTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MoreGamesTest : SeededTest() {
    @Test fun gameButtonOpensInstalledAppOrItsStorePage() {
        start()
        val installed = ComponentName("com.co2game", "com.co2game.Main")
        // Registering the component with a MAIN/LAUNCHER filter is what makes its package count as
        // installed for the second button.
        shadowOf(main.packageManager).apply {
            addActivityIfNotPresent(installed)
            addIntentFilterForActivity(installed, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        click(ResourceIds.button_games)
        click(ResourceIds.button_ct, screen("phoneum"))
        click(R.id.positive_button, latestDialogView())
        assertEquals("https://play.google.com/store/apps/details?id=com.cryptotreasures", shadowOf(main).nextStartedActivity.dataString)
        click(ResourceIds.button_cp, screen("phoneum"))
        click(R.id.positive_button, latestDialogView())
        assertEquals(installed, shadowOf(main).nextStartedActivity.component)
    }
}
