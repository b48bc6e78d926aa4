/*
 * Exercises MainActivity's home screen: its buttons, dialogs, Firebase function calls and audio.
 * Each test starts from SEED, with optional extra fields in the s node and function answers
 * registered before start. The helpers read the latest dialog through Robolectric's shadow and
 * idle a second after each click, so checks see the most recent dialog once the UI has settled.
 * fail() builds an answer that throws a FirebaseFunctionsException with a numeric detail, which
 * drives the screen's error paths.
 */
package com.lorretia.home

import android.app.Dialog
import android.media.MediaPlayer
import android.view.View
import android.widget.TextView
import com.google.firebase.StandIn
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.lorretia.AppTest
import com.lorretia.R
import com.lorretia.ResourceIds
import com.lorretia.audio.HomeAudioPlayer
import com.lorretia.audio.MainAudioPlayer
import com.lorretia.core.platform.customview.BoostView
import com.lorretia.shop.ShopFragment
import com.lorretia.treasure.TreasureFragment
import com.lorretia.view.kotlininvaders.KotlinInvadersActivity
import com.lorretia.view.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.koin.core.context.GlobalContext
import org.robolectric.shadows.ShadowToast

class HomeFragmentTest : AppTest() {
    private lateinit var screen: ActivityController<MainActivity>
    private val main get() = screen.get()

    /**
     * extra is inserted right after "s":{ by text replacement, so it must end with a comma; for
     * example "v":true, gives "s":{"v":true,"l":3,...}.
     */
    private fun home(extra: String = "", vararg answers: Pair<String, (Any?) -> Any?>) {
        StandIn.seed(SEED.replace("\"s\":{", "\"s\":{$extra"))
        answers.forEach { (name, answer) -> FirebaseFunctions.register(name, answer) }
        // Answers are registered before the activity starts, since va is already answered when the
        // screen opens, as videoRewardShownAndAdReloadsAds asserts right after home().
        screen = startMain(UID)
    }

    private fun click(id: Int, root: View? = null) {
        (root ?: main.window.decorView).findViewById<View>(id).performClick()
        idle(1000)
    }

    private val dialog: Dialog get() = ShadowDialog.getLatestDialog()
    private fun text(id: Int) = dialog.findViewById<TextView>(id).text.toString()
    /**
     * The last fragment in the manager is taken to be the one on top.
     */
    private fun top() = main.supportFragmentManager.fragments.last()
    /**
     * The exception message is x, which buryGoldFailureIsShown expects to see in the toast.
     */
    private fun fail(detail: Int): (Any?) -> Any? = { throw FirebaseFunctionsException("x", FirebaseFunctionsException.Code.INTERNAL, detail) }

    /**
     * Also checks that a pause, stop, restart and resume cycle after going back leaves only the
     * home fragment.
     */
    @Test fun buttonOpensScreenThroughRouter() {
        home()
        click(ResourceIds.layout_gold)
        assertTrue(top() is ShopFragment)
        main.onBackPressed(); idle(1000)
        screen.pause().stop().restart().resume(); idle(1000)
        assertEquals(listOf("home"), main.supportFragmentManager.fragments.map { it.tag })
    }

    @Test fun videoRewardShownAndAdReloadsAds() {
        home("", "va" to { mapOf("a" to 5, "n" to "Crystals", "isQuestReadyToComplete" to false) },
            "cva" to { mapOf("adsAvailable" to true) })
        // The va answer received at start shows as 5 Crystals, and the remaining-ads count matches
        // the seeded a/r of 3.
        assertEquals(main.getString(R.string.received_video_key, 5, "Crystals"), text(ResourceIds.description_text_view))
        assertEquals("3", main.findViewById<TextView>(ResourceIds.text_ads_remaining).text.toString())
        click(ResourceIds.button_video_ad)
        click(ResourceIds.positive_button, dialog.window!!.decorView)
        assertFalse(dialog.isShowing)
        // Confirming the ad dialog closes it and makes no further va call in this test; the one va
        // call is the one made at start.
        assertEquals(1, FirebaseFunctions.calls.count { it.name == "va" })
    }

    /**
     * Error detail 220 from va hides the rewarded-video view.
     */
    @Test fun videoLimitHidesView() {
        home("", "va" to fail(220))
        assertEquals(View.GONE, main.findViewById<View>(ResourceIds.view_rewarded_video_ad).visibility)
    }

    @Test fun chestOpensTreasureOrAsksForPhm() {
        home("", "obc" to { mapOf("treasureReward" to listOf(mapOf("a" to 3, "i" to "i/g.png", "n" to "Gold")), "isQuestReadyToComplete" to false) })
        click(ResourceIds.button_chest)
        click(ResourceIds.positive_button, dialog.window!!.decorView)
        val treasure = top() as TreasureFragment
        // The chest opened from the home button is of type 7.
        assertEquals(7, treasure.requireArguments().getInt("arg:chestType"))
        // Registering obc again replaces its answer; detail 402 brings up the not-enough-PHM
        // dialog.
        FirebaseFunctions.register("obc", fail(402))
        main.onBackPressed(); idle(1000)
        click(ResourceIds.button_chest)
        click(ResourceIds.positive_button, dialog.window!!.decorView)
        assertEquals(main.getString(R.string.not_enough_phm_title), text(ResourceIds.title_text_view))
    }

    @Test fun gamesDialogShowsCountsAndGates() {
        // With s/v seeded as true, the asteroid button reports no more games, while the protector
        // button starts KotlinInvadersActivity.
        home("\"v\":true,")
        click(ResourceIds.button_game)
        assertEquals("2/15", text(ResourceIds.text_planet_protector_games))
        assertEquals("0/15", text(ResourceIds.text_asteroid_destroyer_games))
        click(ResourceIds.button_asteroid, dialog.window!!.decorView)
        assertEquals(main.getString(R.string.no_more_game), text(ResourceIds.title_text_view))
        click(ResourceIds.button_game)
        click(ResourceIds.button_protector, dialog.window!!.decorView)
        assertEquals(KotlinInvadersActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test fun buryGoldSendsChosenAmount() {
        // gt answers with NOW, so an end time one hour after NOW makes the countdown start at
        // 00:59.
        home("", "bg" to { mapOf("isQuestReadyToComplete" to false) }, "gt" to { mapOf("timestamp" to NOW) })
        click(ResourceIds.button_incubator)
        // The 3000-gold option must send goldToBury 400 and show the 16-hour description, as the
        // two assertions below pin.
        click(ResourceIds.button_3000_gold, dialog.window!!.decorView)
        assertEquals(main.getString(R.string.dig_gold_desc_16h, 400), text(ResourceIds.description_text_view))
        click(ResourceIds.positive_button, dialog.window!!.decorView)
        assertEquals(FirebaseFunctions.Call("bg", hashMapOf("goldToBury" to 400)), FirebaseFunctions.calls.last())
        val boost = main.findViewById<BoostView>(ResourceIds.boost_bury_gold)
        // The boost reads loading until an end time appears in the database.
        assertEquals(main.getString(R.string.loading), boost.text)
        // Writes the bury end time, NOW plus one hour, under p/SeedPlayer/i/sh/x; the view then
        // counts down from just under an hour.
        FirebaseDatabase.getInstance().reference.child("p/SeedPlayer/i/sh/x").setValue(NOW + 3_600_000)
        idle(1000)
        assertTrue(boost.text, boost.text.startsWith("00:59:"))
    }

    @Test fun buryGoldFailureIsShown() {
        home("", "bg" to fail(500))
        click(ResourceIds.button_incubator)
        click(ResourceIds.button_3000_gold, dialog.window!!.decorView)
        click(ResourceIds.positive_button, dialog.window!!.decorView)
        // A bg failure is shown as a toast carrying the exception's message.
        assertEquals("x", ShadowToast.getTextOfLatestToast())
    }

    @Test fun settingsSoundToggleMutes() {
        home()
        click(ResourceIds.button_settings)
        click(ResourceIds.button_volume, dialog.window!!.decorView)
        // Kotlin keeps a by-lazy property in a field named after the property with $delegate
        // added, so renaming mainMusicPlayer breaks this reflective lookup.
        val player = MainAudioPlayer::class.java.getDeclaredField("mainMusicPlayer\$delegate").apply { isAccessible = true }
            .get(main.audioPlayer) as Lazy<*>
        // Muting sets the music player's left volume to 0.
        assertEquals(0f, shadowOf(player.value as MediaPlayer).leftVolume)
    }

    @Test fun homeAudioReleaseFreesItsPlayers() {
        home()
        // HomeAudioPlayer is taken from the scope with id mainScope, which must already exist once
        // startMain returns.
        val audio = GlobalContext.get().koin.getScope("mainScope").get<HomeAudioPlayer>()
        audio.release()
        val player = HomeAudioPlayer::class.java.getDeclaredField("startDigPlayer\$delegate").apply { isAccessible = true }
            .get(audio) as Lazy<*>
        // END is the state MediaPlayer.release leaves a player in.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player.value as MediaPlayer).state)
    }
}

/**
 * Fixed time in milliseconds used as the gt answer, so countdowns do not depend on the real clock.
 */
private const val NOW = 1_765_900_000_000L
/**
 * 28-character uid whose first ten characters, SeedPlayer, are the player key in SEED.
 */
private const val UID = "SeedPlayer0uidOfTwentyEight1"
/**
 * The s node opens with "s":{, the text home() finds to insert extra fields.
 */
private const val SEED = """{"p":{"SeedPlayer":{"a":{"r":3},"g":{"r":2,"a":0},"d":{"e":"p@example.com","n":"Seed"},"r":{"f":false},"s":{"l":3,"xp":1200,"s":false},"w":{"g":{"a":2500}}}},
 "o":{"mCP":false,"vCP":"1.3.3","vCPn":"1.3.3","dv":true}}"""
