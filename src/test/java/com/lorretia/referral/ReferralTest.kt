/*
 * Covers the referral code screen that the tests expect at start when p/SeedPlayer/r/f is true,
 * and the invite screen's counters and claims. Entered codes are checked against the r node: a
 * match sends its referrer through "rr", skipping sends "nfCP" with no data, and a claim sends its
 * reward kind through "crr", with each success dialog compared to a formatted string.
 */
package com.lorretia.referral

import android.widget.EditText
import android.widget.TextView
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.lorretia.R
import com.lorretia.ResourceIds
import com.lorretia.core.helper.dialog.DialogHelper
import com.lorretia.trade.SeededTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ReferralTest : SeededTest() {
    @Test fun codeFoundInReferralsSendsReferrerAndUnknownCodeIsRefused() {
        FirebaseFunctions.register("rr") { null }
        // The r node stores the referrer uid under the code key; the seeded value is JSON, hence
        // the inner quotes.
        start("p/SeedPlayer/r/f" to "true", "r/friendcode" to "\"Other00000\"")
        val screen = screen("referralCode")
        val code = screen.findViewById<EditText>(ResourceIds.text_referral_code)
        code.setText("nobody")
        click(ResourceIds.button_positive, screen)
        assertEquals(main.getString(R.string.referral_code_invalid), screen.findViewById<TextView>(ResourceIds.text_referral_error).text)
        // Typed with capitals, yet it resolves to the lower-case r/friendcode entry.
        code.setText("FriendCode")
        click(ResourceIds.button_positive, screen)
        assertEquals(listOf(mapOf("referrer" to "Other00000")), calls("rr"))
        assertEquals(main.getString(R.string.referral_info, 200, 200), dialogText())
        // After a success, the code screen is removed.
        assertEquals(null, main.supportFragmentManager.findFragmentByTag("referralCode"))
    }

    @Test fun failedReferrerRewardIsShownAsAnError() {
        FirebaseFunctions.register("rr") { throw FirebaseFunctionsException("down", FirebaseFunctionsException.Code.INTERNAL, 500) }
        start("p/SeedPlayer/r/f" to "true", "r/friendcode" to "\"Other00000\"")
        screen("referralCode").findViewById<EditText>(ResourceIds.text_referral_code).setText("FriendCode")
        click(ResourceIds.button_positive, screen("referralCode"))
        assertEquals(listOf(mapOf("referrer" to "Other00000")), calls("rr"))
        assertEquals("down", ShadowToast.getTextOfLatestToast())
    }

    @Test fun skippingTheCodeSendsNoCode() {
        start("p/SeedPlayer/r/f" to "true")
        click(ResourceIds.button_negative, screen("referralCode"))
        // Skipping still sends one "nfCP" call, with null data.
        assertEquals(listOf(null), calls("nfCP"))
        assertEquals(null, main.supportFragmentManager.findFragmentByTag("referralCode"))
    }

    @Test fun referralScreenShowsCodeAndCountersAndClaimSendsItsKind() {
        FirebaseFunctions.register("crr") { mapOf("g" to 300, "xp" to 150) }
        // Four players were invited; l3 and lx each hold a count c and a count r.
        start("p/SeedPlayer/r/i" to "4", "p/SeedPlayer/r/a" to """{"l3":{"c":2,"r":0},"lx":{"c":1,"r":1},"c":{"c":0,"r":0}}""")
        click(ResourceIds.button_invite)
        val screen = screen("referral")
        assertEquals("seedcode", screen.findViewById<TextView>(ResourceIds.text_my_referral_code).text)
        // l3's count c of 2 is shown against the 4 invited.
        assertEquals(main.getString(R.string.referral_counters, 2, 4), screen.findViewById<TextView>(ResourceIds.text_reached_level_3).text)
        assertEquals(main.getString(R.string.referral_counters, 1, 4), screen.findViewById<TextView>(ResourceIds.text_reached_level_10).text)
        assertEquals(main.getString(R.string.referral_claim, 1), screen.findViewById<TextView>(ResourceIds.button_claim_level10).text)
        click(ResourceIds.button_claim_level10, screen)
        // The lx claim sends its kind and an amount of 1.
        assertEquals(listOf(mapOf("reward" to "lx", "amount" to 1)), calls("crr"))
        // 300 and 150 are the g and xp of the "crr" reply.
        assertEquals(main.getString(R.string.referral_info, 300, 150), dialogText())
    }

    @Test fun referralDialogWithoutContextShowsNothing() {
        // With a null context, the call must return without showing a dialog.
        DialogHelper().showReferralDialog(null, R.string.video_ad_success, "info", false) {}
        assertEquals(null, ShadowDialog.getLatestDialog())
    }
}
