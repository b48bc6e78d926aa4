/*
 * Starts MainActivity against a seeded player and config node, and checks the top bar, the dialogs
 * shown at start, the bury-gold timer, listener cleanup, back handling and music. seedPlayer signs
 * UID in and writes the player under the first ten characters of UID. Server calls are answered by
 * handlers registered per name, and the tests count the recorded calls. The splash tests import
 * UID, seedPlayer, dialogTitled and confirm from here.
 */
package com.lorretia.view.main

import android.app.Dialog
import android.media.MediaPlayer
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.firebase.StandIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.functions.FirebaseFunctions
import com.lorretia.AppTest
import com.lorretia.R
import com.lorretia.audio.MainAudioPlayer
import com.lorretia.core.platform.customview.BoostView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import com.lorretia.player.amounts.PlayerAmountHolder
import com.lorretia.player.stats.PlayerGoldObserver
import com.lorretia.shovel.observer.ShovelObserver
import org.koin.core.context.GlobalContext
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.security.Permission
import java.util.concurrent.TimeUnit

/** A 28-character uid whose first ten characters (the player key) differ from every other cut of it. */
const val UID = "PlayerKey1DroppedMidTail8chr"

/** Signs [UID] in and seeds its player under p/<uid.take(10)> and the config node o (this app is 1.3.3). */
fun seedPlayer(player: String = """{"s":{"l":2,"xp":1200},"w":{"g":{"a":2500},"pht":{"a":12.5}}}""", maintenance: Boolean = false, version: String = "1.3.3") {
    FirebaseAuth.signInLocalUser(UID)
    // The player lands under UID.take(10), "PlayerKey1". The default 1.3.3 matches the app; the
    // tests expect both versions at 9.0.0 to force the update, while vCP 1.4.0 with vCPn lowered
    // to 1.3.0 does not.
    StandIn.seed("""{"p":{"${UID.take(10)}":$player},"o":{"mCP":$maintenance,"vCP":"$version","vCPn":"$version","dv":true}}""")
}

/** The shown info dialog with the title [title], if any. */
fun dialogTitled(title: Int): Dialog? = ShadowDialog.getShownDialogs().lastOrNull {
    (it as? MaterialDialog)?.getCustomView()?.findViewById<TextView>(R.id.title_text_view)?.text ==
        RuntimeEnvironment.getApplication().getString(title)
}

/**
 * Casts to MaterialDialog, so it throws for any other dialog, then clicks the confirm button
 * inside the custom view.
 */
fun Dialog.confirm() = (this as MaterialDialog).getCustomView().findViewById<View>(R.id.confirm_button).performClick()

/**
 * Carries the requested status out of checkExit; as a SecurityException it is the kind of refusal
 * checkExit reports.
 */
private class Exit(val status: Int) : SecurityException()

/** Runs [block] and returns the status it asked the process to exit with, or null; the process stays. */
fun exitStatus(block: () -> Unit): Int? {
    val before = System.getSecurityManager()
    System.setSecurityManager(object : SecurityManager() {
        // Allows every other permission check, so the code in block and the restore in finally are
        // not refused by this manager.
        override fun checkPermission(perm: Permission) {}
        // System.exit consults checkExit before halting, so throwing here stops the exit and
        // unwinds to the catch with the status.
        override fun checkExit(status: Int) = throw Exit(status)
    })
    return try { block(); null } catch (e: Exit) { e.status } finally { System.setSecurityManager(before) }
}

class MainActivityTest : AppTest() {

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().also { idle(500) }

    @Test fun seededPlayerFillsTheTopBar() {
        seedPlayer()
        val main = start().get()
        fun text(id: Int) = main.findViewById<TextView>(id).text.toString()
        // The seeded gold 2500, 12.5 and level 2 appear as text; xp 1200 at level 2 is expected to
        // read as 200 of 2500.
        assertEquals("2500", text(R.id.gold_text_view))
        assertEquals("12.5", text(R.id.phm_text_view))
        assertEquals("2", text(R.id.level_text_view))
        assertEquals(main.getString(R.string.experience_text, 200, 2500), text(R.id.level_count_text_view))
        // A later write to the gold path reaches the top bar, so the bar follows the live value,
        // not a one-time read.
        FirebaseDatabase.getInstance().reference.child("p/${UID.take(10)}/w/g/a").setValue(3000)
        idle()
        assertEquals("3000", text(R.id.gold_text_view))
        assertNull(dialogTitled(R.string.under_maintenance))
        assertNull(dialogTitled(R.string.update_available))
        // With level 2 and xp 1200 no lvl call is made, whereas the next test's level 1 with the
        // same xp makes one.
        assertFalse(FirebaseFunctions.calls.any { it.name == "lvl" })
    }

    @Test fun levelUpShowsTheRewardThenAsksForARating() {
        seedPlayer("""{"s":{"l":1,"xp":1200},"w":{"g":{"a":1}}}""")
        FirebaseFunctions.register("lvl") { mapOf("g" to 50, "pht" to 2, "l" to 2) }
        val main = start().get()
        val reward = dialogTitled(R.string.level_up)!!
        assertEquals(main.getString(R.string.level_up_info).format(50, 2),
            reward.findViewById<TextView>(R.id.description_text_view).text.toString())
        reward.confirm()
        // The rating dialog is expected only after the reward is confirmed and five seconds have
        // passed.
        idle(5000)
        dialogTitled(R.string.rate_us)!!
    }

    @Test fun profileAndDepositButtons() {
        seedPlayer()
        val main = start().get()
        main.findViewById<View>(R.id.profile_image_view).performClick()
        assertEquals("Account ID: ${UID.take(10)}", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.text_uid_account).text)
        main.findViewById<View>(R.id.button_deposit).performClick()
        idle(500)
        assertEquals("deposit", main.supportFragmentManager.fragments.last().tag)
    }

    @Test fun buryGoldTimerEndsInAClaim() {
        val now = 1_700_000_000_000L
        // The shovel timer ends 10 seconds after now, and gt below reports now as the server time,
        // so 10 seconds remain at start.
        seedPlayer("""{"i":{"sh":{"x":${now + 10_000}}},"w":{"g":{"a":1}}}""")
        FirebaseFunctions.register("gt") { mapOf("timestamp" to now) }
        FirebaseFunctions.register("bgr") { mapOf("treasureReward" to listOf(mapOf("a" to 5, "i" to "gold", "n" to "Gold")), "isQuestReadyToComplete" to false) }
        val main = start().get()
        val boost = main.findViewById<BoostView>(R.id.boost_bury_gold)
        assertEquals(View.VISIBLE, boost.visibility)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5)) // the main thread stalls: ticks are skipped
        idle()
        // Timer text is zero-padded and fixed-width, so string order matches time order; being
        // below "00:00:05" shows the text follows the moved clock, not the skipped ticks.
        assertTrue(boost.text.toString(), boost.text.toString() < "00:00:05")
        idle(11_000)
        assertEquals(main.getString(R.string.claim), boost.text)
        boost.performClick()
        idle(500)
        assertEquals("treasure", main.supportFragmentManager.fragments.last().tag)
    }

    @Test fun maintenanceAndForcedUpdateBlock() {
        seedPlayer(maintenance = true)
        val main = start().get()
        val maintenance = dialogTitled(R.string.under_maintenance)!!
        assertFalse(shadowOf(maintenance).isCancelable)
        maintenance.confirm()
        assertTrue(main.isFinishing)

        seedPlayer(version = "9.0.0")
        val old = start().get()
        val update = dialogTitled(R.string.update_available)!!
        assertFalse(shadowOf(update).isCancelable)
        update.confirm()
        assertEquals("http://bit.ly/2BbQva9", shadowOf(old).nextStartedActivity.dataString)
        assertTrue(old.isFinishing)
    }

    @Test fun buildThatMeetsTheMinimumIsNotForcedToUpdate() {
        seedPlayer(version = "1.4.0")
        // Only the minimum is lowered: vCP stays 1.4.0 while vCPn becomes 1.3.0, at or below the
        // app's 1.3.3.
        FirebaseDatabase.getInstance().reference.child("o/vCPn").setValue("1.3.0")
        start()
        assertNull(dialogTitled(R.string.update_available))
    }

    @Test fun amountListenersGoWithTheirOwners() {
        seedPlayer()
        val koin = GlobalContext.get().koin
        val gold = koin.get<PlayerGoldObserver>()
        val phm = koin.get<PlayerAmountHolder>()
        val shovel = ShovelObserver(koin.get(), koin.get(), koin.get(), koin.get())
        /** Changes of [path] seen by a live observer once another observer's owner is destroyed. */
        fun seen(path: String, value: Any, observe: (LifecycleOwner, () -> Unit) -> Unit): Int {
            val gone = Owner(); val kept = Owner(); var count = 0
            observe(gone) {}; observe(kept) { count++ }; idle()
            gone.registry.currentState = Lifecycle.State.DESTROYED
            // Reset after registration so deliveries made on the first observe are not counted;
            // only the change written next is.
            count = 0
            FirebaseDatabase.getInstance().reference.child("p/${UID.take(10)}/$path").setValue(value); idle()
            return count
        }
        assertEquals(1, seen("w/g/a", 7) { owner, count -> gold.observe(owner, Observer { count() }) })
        assertEquals(1, seen("w/pht/a", 7.5) { owner, count -> phm.observeAmount(owner, Observer { count() }) })
        assertEquals(1, seen("i/sh/a", 7) { owner, count -> shovel.observeAmount(owner, Observer { count() }) })
    }

    private class Owner : LifecycleOwner {
        /**
         * Starts resumed so observers count as active at once; the registry is exposed so seen can
         * move it to DESTROYED.
         */
        val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        override fun getLifecycle(): Lifecycle = registry
    }

    @Test fun vipExpiresAYearAfterPurchaseByServerTime() {
        val bought = 1_700_000_000_000L
        seedPlayer("""{"s":{"v":true,"ve":$bought},"w":{"g":{"a":1}}}""")
        // Re-registering gt replaces the server time seen by the next start; each answer is the
        // purchase time plus the given days.
        fun serverTime(days: Long) = FirebaseFunctions.register("gt") { mapOf("timestamp" to bought + TimeUnit.DAYS.toMillis(days)) }
        serverTime(364)
        val main = start().get()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.button_getvip).visibility)
        assertTrue(FirebaseFunctions.calls.any { it.name == "gt" })
        assertFalse(FirebaseFunctions.calls.any { it.name == "rv" })
        assertNull(dialogTitled(R.string.vip_expired))

        serverTime(366)
        start()
        // calls keeps the records of both starts, and the first made no rv, so exactly one here
        // comes from the start at 366 days.
        assertEquals(1, FirebaseFunctions.calls.count { it.name == "rv" })
        dialogTitled(R.string.vip_expired)!!
    }

    @Test fun backTwiceLeaves() {
        seedPlayer()
        val main = start().get()
        main.onBackPressed()
        assertEquals(main.getString(R.string.exit), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        // The second back asks the process to exit with status 0; exitStatus turns that into a
        // return value instead of ending the test run.
        assertEquals(0, exitStatus { main.onBackPressed() })
        assertTrue(main.isFinishing)
    }

    @Suppress("UNCHECKED_CAST")
    @Test fun mainMusicPlaysWithTheScreen() {
        seedPlayer()
        val screen = start()
        // by lazy keeps the player in a field with the $delegate suffix; reading value creates the
        // player if it does not exist yet.
        val music = (MainAudioPlayer::class.java.getDeclaredField("mainMusicPlayer\$delegate")
            .apply { isAccessible = true }.get(screen.get().audioPlayer) as Lazy<MediaPlayer>).value
        assertTrue(music.isPlaying)
        screen.pause()
        assertFalse(music.isPlaying)
        screen.resume()
        assertTrue(music.isPlaying)
    }
}
