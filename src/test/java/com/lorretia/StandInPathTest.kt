/*
 * Drives the real splash and main screens over seeded data. It covers sign-in, a player-creation
 * callable that first goes unanswered and then writes the player, a one-shot wallet load, and a
 * live amount listener that must report each change.
 */
package com.lorretia

import android.app.Activity
import androidx.lifecycle.Observer
import com.google.firebase.StandIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.functions.FirebaseFunctions
import com.lorretia.model.CryptoWallet
import com.lorretia.player.amounts.PlayerAmountHolder
import com.lorretia.remote.PlayerRepository
import com.lorretia.view.main.MainActivity
import com.lorretia.view.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The app's own paths over the stand-ins: sign-in screen, database reads and a live listener, callables. */
class StandInPathTest : AppTest() {

    @Test fun signInThenCallablesAndDatabaseReachTheApp() {
        // Two coins under c, with only PHT carrying d. The wallet assertions at the end depend on
        // both entries.
        StandIn.seed("""{"c":{"eth":{"s":"ETH","n":"Ethereum"},"pht":{"s":"PHT","n":"Phoneum","d":2}}}""")
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        idle(2000)
        // The host runs the sign-in screen the splash asks for and hands its result back.
        val asked = shadowOf(splash.get()).nextStartedActivityForResult
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(asked.intent.component!!.className) as Class<Activity>
        val signIn = Robolectric.buildActivity(screen, asked.intent).setup().get()
        assertTrue(signIn.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).resultCode)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // The player key below takes the first 10 of these 28 characters.
        assertEquals(28, uid.length)
        // Clears earlier starts, so the null check after the first cp call sees only what the
        // splash started since then.
        app.clearNextStartedActivities()
        shadowOf(splash.get()).receiveResult(asked.intent, Activity.RESULT_OK, null)

        // No player node yet: the splash asks the server ("cp"); unanswered, its error branch shows a toast.
        splash.pause().resume()
        idle()
        assertEquals(listOf("cp"), FirebaseFunctions.calls.map { it.name })
        assertEquals(1, ShadowToast.shownToastCount())
        assertFalse(splash.get().isFinishing)
        assertNull(app.nextStartedActivity)

        // Answered (the server makes the player), the splash opens MainActivity.
        val key = uid.take(10)
        val player = FirebaseDatabase.getInstance().reference.child("p").child(key)
        // The handler writes a PHT amount of 2.5 under w and returns true as the callable's reply.
        FirebaseFunctions.register("cp") { player.setValue(mapOf("w" to mapOf("pht" to mapOf("a" to 2.5)))); true }
        splash.pause().resume()
        idle()
        assertEquals(MainActivity::class.java.name, app.nextStartedActivity.component!!.className)
        assertTrue(splash.get().isFinishing)

        val koin = GlobalContext.get().koin
        var wallets: List<CryptoWallet>? = null
        koin.get<PlayerRepository>().loadWallets({ wallets = it }, { throw it })
        idle()
        // ETH has no amount under the player, so it reads 0.0; PHT reads the 2.5 written by the cp
        // handler.
        assertEquals(mapOf("ETH" to 0.0, "PHT" to 2.5), wallets!!.associate { it.s to it.a })
        assertEquals(2, wallets!!.first { it.s == "PHT" }.d)

        val amounts = mutableListOf<Double?>()
        koin.get<PlayerAmountHolder>().observeAmount(splash.get(), Observer { amounts += it })
        idle()
        player.child("w/pht/a").setValue(4.0)
        idle()
        // Getting both values shows a live listener: 2.5 on attach, then 4.0 after the write.
        assertEquals(listOf(2.5, 4.0), amounts)
    }
}
