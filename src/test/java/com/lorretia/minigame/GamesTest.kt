/*
 * Plays the two minigames from the home screen's games dialog and checks the reward call each one
 * sends at the end. The asteroid game sends ar with the hit count, and the invaders game sends ppr
 * with the kill count. Before each test the seed supplies a player and a fixed gt answer,
 * MainActivity starts, and the games dialog opens, so pick() only taps a game in it. The asteroid
 * game advances only as the main looper idles. The invaders game runs its own thread, so its test
 * uses real sleeps and touch events.
 */
package com.lorretia.minigame

import android.graphics.Point
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.firebase.StandIn
import com.google.firebase.functions.FirebaseFunctions
import com.lorretia.AppTest
import com.lorretia.R
import com.lorretia.ResourceIds
import com.lorretia.view.kotlininvaders.InvaderShip
import com.lorretia.view.kotlininvaders.InvadersView
import com.lorretia.view.kotlininvaders.KotlinInvadersActivity
import com.lorretia.view.kotlininvaders.PlayerShip
import com.lorretia.view.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.IOException

class GamesTest : AppTest() {
    private lateinit var main: MainActivity
    /**
     * Answer for both games; its a of 7 is the number assertReward expects in the reward text.
     */
    private val reward = mapOf("a" to 7, "n" to "Gold", "isQuestReadyToComplete" to false)

    @Before fun openHome() {
        // The functions entry supplies the gt answer through the seed, without a register call.
        StandIn.seed("""{"p":{"GamesPlayr":{"g":{"a":3,"r":3},"s":{"l":3}}},"o":{"mCP":false,"dv":false,"vCP":"1.3.3","vCPn":"1.3.3"},
            "functions":{"gt":{"timestamp":1765900000000}}}""")
        main = startMain("GamesPlayrUidOfTwentyEight00", 500).get()
        main.findViewById<View>(ResourceIds.button_game).performClick(); idle(500)
    }

    /**
     * Taps a game in the latest dialog's custom view and idles half a second so the chosen game
     * can open.
     */
    private fun pick(game: Int) = dialogView().findViewById<View>(game).performClick().also { idle(500) }

    private fun dialogView() = (ShadowDialog.getLatestDialog() as MaterialDialog).getCustomView()

    private fun assertReward() =
        assertEquals(main.getString(R.string.reward_info, 7), dialogView().findViewById<TextView>(R.id.description_text_view).text.toString())

    @Test fun asteroidSendsHitsAtTheEnd() {
        FirebaseFunctions.register("ar") { reward }
        pick(R.id.button_asteroid)
        val game = main.supportFragmentManager.findFragmentByTag("minigame")!!.requireView()
        game.findViewById<View>(R.id.button_start).performClick(); idle(2000)
        val targets = listOf(R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4, R.id.imageView5,
            R.id.imageView6, R.id.imageView7, R.id.imageView8, R.id.imageView9).map { game.findViewById<View>(it) }
        var hits = 0
        // Exactly one of the nine targets is visible at each check; single() fails if none or
        // several are.
        repeat(6) {
            idle(1000)
            targets.single { it.visibility == View.VISIBLE }.performClick(); hits++
        }
        // 31 seconds more runs the round to its end, when ar is sent once.
        idle(31_000)
        // Each hit counts twice, so six hits send quantity 12.
        assertEquals(listOf(FirebaseFunctions.Call("ar", hashMapOf("quantity" to 2 * hits))), FirebaseFunctions.calls.filter { it.name == "ar" })
        assertReward()
    }

    /**
     * Leaving the game five seconds into the round must stop it: 40 more seconds pass and ar is
     * never sent.
     */
    @Test fun asteroidRoundEndsWithItsView() {
        FirebaseFunctions.register("ar") { reward }
        pick(R.id.button_asteroid)
        main.supportFragmentManager.findFragmentByTag("minigame")!!.requireView().findViewById<View>(R.id.button_start).performClick()
        idle(5000)
        main.supportFragmentManager.popBackStack()
        idle(40_000)
        assertTrue(calls("ar").isEmpty())
    }

    @Test fun invadersRewardFailureIsShown() {
        FirebaseFunctions.register("ppr") { throw IOException("offline") }
        pick(R.id.button_protector)
        // Started, not resumed: the game that ends in startLevel is not run here.
        val game = Robolectric.buildActivity(KotlinInvadersActivity::class.java, shadowOf(main).nextStartedActivity).create().start()
        game.get().startLevel(3)
        idle(500)
        // An IOException from ppr must show the internet-connection toast.
        assertTrue(ShadowToast.showedToast(main.getString(R.string.internet_connection_error)))
    }

    @Test fun invadersMoveFireKillAndSendKillsAtTheEnd() {
        FirebaseFunctions.register("ppr") { reward }
        pick(R.id.button_protector)
        // setup() resumes the game, which starts its own thread; it draws a frame at each refresh.
        val game = Robolectric.buildActivity(KotlinInvadersActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val view = game.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as InvadersView
        // The display size gives the touch points: the bottom right to steer, the centre to fire.
        val size = Point().also { game.get().windowManager.defaultDisplay.getSize(it) }
        fun touch(action: Int, x: Int, y: Int) =
            view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x.toFloat(), y.toFloat(), 0))

        // The private player field is read by reflection to track the ship's position.
        val ship = field(view, "player") as PlayerShip
        val start = ship.bounds.left
        touch(MotionEvent.ACTION_DOWN, size.x - 10, size.y - 10); Thread.sleep(200)
        touch(MotionEvent.ACTION_UP, size.x - 10, size.y - 10)
        // After a 200 ms hold at the bottom right, the ship's left edge must have moved right.
        assertTrue(ship.bounds.left > start)
        var n = 0
        // Taps the centre every 50 ms until ppr is sent, giving up after 1200 rounds, about a
        // minute.
        while (FirebaseFunctions.calls.none { it.name == "ppr" } && n++ < 1200) {
            touch(MotionEvent.ACTION_DOWN, size.x / 2, size.y / 2)
            touch(MotionEvent.ACTION_UP, size.x / 2, size.y / 2)
            Thread.sleep(50)
        }
        // InvaderShip.invaderCount holds the invaders still alive, so 50 minus it gives the kills;
        // this only works if the count starts at 50 for the round.
        val kills = 50 - InvaderShip.invaderCount
        assertTrue(kills > 0)
        // Exactly one ppr call is sent, carrying those kills.
        assertEquals(listOf(FirebaseFunctions.Call("ppr", hashMapOf("quantity" to kills))), FirebaseFunctions.calls.filter { it.name == "ppr" })
        idle(500)
        assertReward()
        // Confirming the reward dialog finishes the game activity.
        dialogView().findViewById<View>(R.id.confirm_button).performClick()
        assertTrue(game.get().isFinishing)
        game.pause()
    }

    /**
     * Reads a private field by name through reflection; the name must match the declared field, or
     * getDeclaredField throws.
     */
    private fun field(of: Any, name: String) = of.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(of)
}
