/*
 * Drives the collectables dialog for badges read from p/SeedPlayer/c, checking the "cs" sell call
 * and its amount checks, the "rpb" redeem call and its errors, and that a closed dialog ignores
 * later database changes. Each test seeds the player's badge node through start, opens the dialog
 * from the home button, and reads the recorded callable calls back with calls.
 */
package com.lorretia.patch

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.lorretia.R
import com.lorretia.ResourceIds
import com.lorretia.trade.SeededTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class PatchBadgesTest : SeededTest() {
    /**
     * Nine badge kinds with one each, except "h", which has three; the "r" kind is left out, so
     * redeeming stays locked until a test adds it.
     */
    private val nine = """{"b":{"a":1},"c":{"a":1},"f":{"a":1},"g":{"a":1},"gm":{"a":1},"h":{"a":3},"p":{"a":1},"s":{"a":1},"t":{"a":1}}"""

    @Test fun sellingABadgeSendsEnteredAmount() {
        FirebaseFunctions.register("cs") { null }
        start()
        click(ResourceIds.button_collectables)
        val badge = latestDialogView().findViewById<View>(ResourceIds.badge_hook)
        click(ResourceIds.badge_hook, latestDialogView())
        latestDialogView().findViewById<EditText>(R.id.text_amount).setText("1")
        click(R.id.price_text_view, latestDialogView())
        // Three "h" badges minus the one sold leaves 2 on the badge's own counter.
        assertEquals(listOf(mapOf("item" to "h", "quantity" to 1)), calls("cs"))
        assertEquals("2", badge.findViewById<TextView>(R.id.text_amount).text)
    }

    @Test fun sellTotalKeepsFractionalPriceAndRefusesTooLongAmount() {
        start()
        click(ResourceIds.button_collectables)
        click(ResourceIds.badge_hook, latestDialogView())
        val amount = latestDialogView().findViewById<EditText>(R.id.text_amount)
        amount.setText("3")
        // Three badges give 4.5, so the fractional half must survive into the total.
        assertEquals("+ 4.5 Crystals", latestDialogView().findViewById<TextView>(R.id.price_text_view).text.toString())
        // Eleven digits exceed Int's ten-digit maximum of 2147483647, so the amount is refused
        // with a toast and no "cs" call.
        amount.setText("99999999999")
        click(R.id.price_text_view, latestDialogView())
        assertEquals(emptyList<Any?>(), calls("cs"))
        assertEquals("Enter an amount to sell.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun dismissedDialogIsNotUpdatedAndRedeemFailureIsShown() {
        FirebaseFunctions.register("rpb") { throw FirebaseFunctionsException("down", FirebaseFunctionsException.Code.INTERNAL, 500) }
        // The only "}}" in nine is its closing pair, so this appends an "r" entry and the player
        // holds all ten kinds.
        start("p/SeedPlayer/c" to nine.replace("}}", "},\"r\":{\"a\":1}}"))
        click(ResourceIds.button_collectables)
        val pool = latestDialogView().findViewById<TextView>(ResourceIds.text_prize_pool)
        val before = pool.text.toString()
        click(ResourceIds.button_back, latestDialogView())
        // Written after the dialog was closed, so the captured prize pool view must keep its old
        // text.
        FirebaseDatabase.getInstance().reference.child("o/cr/p").setValue(42)
        idle()
        assertEquals(before, pool.text.toString())
        click(ResourceIds.button_collectables)
        click(ResourceIds.button_redeem, latestDialogView())
        assertEquals(listOf(null), calls("rpb"))
        assertEquals("down", ShadowToast.getTextOfLatestToast())
    }

    @Test fun redeemNeedsAllTenBadges() {
        FirebaseFunctions.register("rpb") { mapOf("treasureReward" to listOf(mapOf("a" to 5, "i" to "g", "n" to "Crystals")), "isQuestReadyToComplete" to false) }
        start("p/SeedPlayer/c" to nine)
        click(ResourceIds.button_collectables)
        assertFalse(latestDialogView().findViewById<View>(ResourceIds.button_redeem).isEnabled)
        click(ResourceIds.button_back, latestDialogView())
        // Adds the tenth kind; the dialog is reopened so that it reads the new count.
        FirebaseDatabase.getInstance().reference.child("p/SeedPlayer/c/r/a").setValue(1)
        click(ResourceIds.button_collectables)
        click(ResourceIds.button_redeem, latestDialogView())
        assertEquals(listOf(null), calls("rpb"))
        assertNotNull(main.supportFragmentManager.findFragmentByTag("treasure"))
    }
}
