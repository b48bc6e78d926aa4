/*
 * Walks the quests list, the dig and progressive quest screens and the earning screen from the
 * home screen, with the database seeded by home and each callable answered through
 * FirebaseFunctions.register. A test first registers the callables it needs, then calls openQuest
 * or openEarning, which seed, start MainActivity and tap the home button; recorded calls are read
 * back with calls. The helpers assert as they go: shown needs exactly one visible fragment of a
 * type, and click needs the view to handle the click, then lets the looper run for half a second.
 */
package com.lorretia.quests

import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.StandIn
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.lorretia.AppTest
import com.lorretia.R
import com.lorretia.ResourceIds
import com.lorretia.earning.EarningFragment
import com.lorretia.prefs.AppPreferences
import com.lorretia.prefs.questReady
import com.lorretia.quest.action.ProgressiveQuestFragment
import com.lorretia.quest.details.QuestDetailsFragment
import com.lorretia.quests.ui.QuestsFragment
import com.lorretia.treasure.TreasureFragment
import com.lorretia.view.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.FutureTask

/** Quests (list, crystal dig, progressive) and earning, opened from the home screen as the player does. */
class QuestsTest : AppTest() {
    /**
     * Twenty-eight characters long; the player node is stored under only its first ten.
     */
    private val uid = "QuestPlayrUidOfTwentyEight00"
    /**
     * "QuestPlayr": every player path below, in the seed and in later writes, uses this key rather
     * than the full uid.
     */
    private val key = uid.take(10)
    /**
     * Returned by the "gt" callable as the server time, so expected dates such as the flip date
     * derive from it.
     */
    private val now = System.currentTimeMillis()
    private lateinit var main: MainActivity
    private lateinit var app: ActivityController<MainActivity>

    /**
     * Builds a visible quest of the given type whose single level has a goal of 3 and pays 40 XP
     * and 15 Crystals.
     */
    private fun quest(type: Int, name: String) =
        """{"v":true,"t":$type,"d":{"c":3,"n":"$name","de":"d","p":"q/$name.png"},"o":{"f":0,"l":[{"gl":3,"c":0,"xp":40,"g":15}]}}"""

    /**
     * earning is spliced into the player object after "s", so it must start with a comma, as
     * openEarning's argument does.
     */
    private fun home(earning: String = "") {
        StandIn.seed("""{"o":{"mCP":false,"vCP":"1.3.3","vCPn":"1.3.3","dv":true},
            "q":{"p":{"dig":${quest(2, "Dig")},"chest":${quest(5, "Chests")},"watch":${quest(7, "Watch")},"off":{"v":false,"t":5}}},
            "p":{"$key":{"q":{"p":{"chest":{"s":1,"p":2,"g":10,"c":0}}},"s":{"l":1}$earning}}}""")
        FirebaseFunctions.register("gt") { mapOf("timestamp" to now) }
        app = startMain(uid, 500)
        main = app.get()
    }

    private inline fun <reified F : Fragment> shown(): View =
        main.supportFragmentManager.fragments.filterIsInstance<F>().single().also { assertTrue(it.isVisible) }.requireView()

    /**
     * performClick returns false when no click listener is set, so a dead button fails here rather
     * than at a later assert.
     */
    private fun click(root: View, id: Int) = assertTrue(root.findViewById<View>(id).performClick()).also { idle(500) }

    private fun dialog(): Dialog = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    private fun openCard(title: String) {
        val list = shown<QuestsFragment>().findViewById<RecyclerView>(R.id.quests_recycler_view)
        // A detached RecyclerView has no children until it is measured and laid out; a height of
        // 4000 pixels fits every card.
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        (0 until list.childCount).map { list.getChildAt(it) }.single { text(it, ResourceIds.title_text_view) == title }.performClick()
        idle(500)
    }

    private fun openQuest(title: String, before: () -> Unit = {}) {
        home()
        // Runs after seeding but before the list opens, so any database writes it makes are
        // already seen by the quest screens.
        before()
        click(main.supportFragmentManager.findFragmentByTag("home")!!.requireView(), ResourceIds.button_quest)
        openCard(title)
    }

    @Test fun listShowsSeededQuestsAndOpensTheirScreens() {
        openQuest("Dig")
        assertEquals("Dig", text(shown<QuestDetailsFragment>(), R.id.title_text_view))
        main.supportFragmentManager.popBackStack(); idle(500)
        assertEquals(3, shown<QuestsFragment>().findViewById<RecyclerView>(R.id.quests_recycler_view).adapter!!.itemCount)
        openCard("Chests")
        val progressive = shown<ProgressiveQuestFragment>()
        assertEquals("Chests", text(progressive, R.id.title_text_view))
        assertEquals("2 / 10", text(progressive, ResourceIds.text_progress))
    }

    @Test fun digQuestCompletesAfterTheGoalTaps() {
        FirebaseFunctions.register("fd") { null }
        FirebaseFunctions.register("sq") { mapOf("gl" to 4) }
        FirebaseFunctions.register("cq") { mapOf("l" to mapOf("gl" to 3, "c" to 1, "xp" to 40, "g" to 15)) }
        openQuest("Dig")
        val screen = shown<QuestDetailsFragment>()
        click(screen, R.id.start_button)
        // 604_800_000 ms is seven days, so the flip date is one week after the server time.
        assertEquals(mapOf("flipDate" to now + 604_800_000L), calls("fd").last())
        click(dialog().window!!.decorView, R.id.positive_button)
        assertEquals(listOf(mapOf("questId" to "dig", "questKey" to "p", "questType" to 2)), calls("sq"))
        // "sq" answered with a goal of 4, replacing the seeded 3, so three digs are not enough and
        // the fourth one completes the quest.
        repeat(3) { click(screen, R.id.button_crystal_dig) }
        assertTrue(calls("cq").isEmpty())
        click(screen, R.id.button_crystal_dig)
        assertEquals(listOf(mapOf("questId" to "dig", "questKey" to "p", "questType" to 2)), calls("cq"))
        assertEquals(main.getString(R.string.quest_completed), text(dialog().window!!.decorView, R.id.title_text_view))
        // The 15 and the 40 come from the level returned by "cq".
        assertEquals("You received 15 Crystals and 40 XP.", text(dialog().window!!.decorView, R.id.description_text_view))
    }

    @Test fun progressiveQuestStartsOnYesAndShowsLiveProgress() {
        FirebaseFunctions.register("sq") { mapOf("gl" to 5) }
        openQuest("Watch")
        val screen = shown<ProgressiveQuestFragment>()
        click(screen, ResourceIds.button_start)
        // Declining the confirm dialog must not start the quest.
        click(dialog().window!!.decorView, R.id.negative_button)
        assertTrue(calls("sq").isEmpty())
        click(screen, ResourceIds.button_start)
        click(dialog().window!!.decorView, R.id.positive_button)
        assertEquals(listOf(mapOf("questKey" to "p", "questId" to "watch", "questType" to 7)), calls("sq"))
        assertEquals("0 / 5", text(screen, ResourceIds.text_progress))
        // A live write to the player's watch progress must update the screen without reopening it.
        FirebaseDatabase.getInstance().reference.child("p/$key/q/p/watch/p").setValue(4)
        idle()
        assertEquals("4 / 5", text(screen, ResourceIds.text_progress))
    }

    @Test fun questDoneUnderThePlayerKeyIsListedLastAndItsCardAndScreenShowItDone() {
        // Marks the quest as done under the player key in the quest's own node before the list
        // opens.
        openQuest("Chests") { FirebaseDatabase.getInstance().reference.child("q/p/chest/o/r/$key").setValue("done") }
        assertEquals(main.getString(R.string.reset), text(shown<ProgressiveQuestFragment>(), ResourceIds.button_start))
        main.supportFragmentManager.popBackStack(); idle(500)
        val list = shown<QuestsFragment>().findViewById<RecyclerView>(R.id.quests_recycler_view)
        // The done quest must be the last card even though it is seeded second.
        val last = list.getChildAt(list.childCount - 1)
        assertEquals("Chests", text(last, ResourceIds.title_text_view))
        assertEquals(View.GONE, last.findViewById<View>(ResourceIds.state_image_view).visibility)
    }

    private fun openEarning(lastClaim: Long): View {
        // The earning node holds the amount a and the last claim time t in milliseconds.
        home(""","e":{"a":1440,"t":$lastClaim}""")
        click(main.supportFragmentManager.findFragmentByTag("home")!!.requireView(), ResourceIds.button_earn)
        return shown<EarningFragment>()
    }

    @Test fun earningStartCountsDownAndSchedulesTheNotification() {
        // Initialises WorkManager only when no instance exists yet, so that the schedule can be
        // read back below.
        if (WorkManagerImpl.getInstance() == null) WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build())
        FirebaseFunctions.register("se") { mapOf("a" to 1440, "t" to now) }
        val screen = openEarning(0)
        click(screen, R.id.button_earn)
        click(dialog().window!!.decorView, R.id.positive_button)
        assertEquals(listOf(null), calls("se"))
        assertEquals(main.getString(R.string.earning), text(screen, R.id.button_earn))
        // After two seconds of a 24-hour count, the timer reads 23 H : 59 M and a seconds value in
        // the fifties.
        idle(2_000)
        assertTrue(text(screen, R.id.text_timer), text(screen, R.id.text_timer).startsWith("23 H : 59 M : 5"))
        val work = WorkManagerImpl.getInstance(main)
        val dao = work.workDatabase.workSpecDao()
        // WorkManager's serial background executor runs this after the enqueue that is already waiting there.
        val titles = FutureTask<List<String?>> {
            dao.allUnfinishedWork.map { dao.getWorkSpec(it).input.getString("title") }
        }.also { work.workTaskExecutor.executeOnBackgroundThread(it) }.get()
        // "Digging Completed" is the title that the scheduled notification work carries.
        assertTrue(titles.toString(), "Digging Completed" in titles)
    }

    @Test fun earningClaimWith999ShowsNotReady() {
        FirebaseFunctions.register("ce") { throw FirebaseFunctionsException("not ready", FirebaseFunctionsException.Code.FAILED_PRECONDITION, 999) }
        // A last claim 25 hours back makes the button offer a claim.
        val screen = openEarning(now - 25 * 3_600_000L)
        assertEquals(main.getString(R.string.claim), text(screen, R.id.button_earn))
        click(screen, R.id.button_earn)
        assertEquals(listOf(null), calls("ce"))
        assertEquals(main.getString(R.string.not_ready_yet), text(dialog().window!!.decorView, R.id.title_text_view))
        // Confirming closes the earning screen and allows back presses again.
        click(dialog().window!!.decorView, R.id.confirm_button)
        assertTrue(main.supportFragmentManager.fragments.none { it is EarningFragment })
        assertTrue(main.backPressEnabled)
    }

    @Test fun earningClaimFailingGivesBackTheButtons() {
        FirebaseFunctions.register("ce") { throw FirebaseFunctionsException("down", FirebaseFunctionsException.Code.INTERNAL, 500) }
        val screen = openEarning(now - 25 * 3_600_000L)
        click(screen, R.id.button_earn)
        assertEquals(listOf(null), calls("ce"))
        // After the failed claim, both buttons and back press must be usable again.
        assertTrue(screen.findViewById<View>(R.id.button_earn).isEnabled)
        assertTrue(screen.findViewById<View>(R.id.back_button).isEnabled)
        assertTrue(main.backPressEnabled)
    }

    @Test fun earningCountdownRunsOnAfterAPause() {
        // A claim one hour ago leaves a countdown on screen.
        val screen = openEarning(now - 3_600_000L)
        app.pause().resume()
        idle(1000)
        val shown = text(screen, R.id.text_timer)
        idle(1000)
        // Two readings one second apart must differ, so the timer kept ticking after the resume.
        assertNotEquals(shown, text(screen, R.id.text_timer))
    }

    @Test fun questWithEveryTierUsedAsksBeforeItsReset() {
        FirebaseFunctions.register("rq") { null }
        // Overwrites the chest quest with c set to 1 before opening it, which the test expects to
        // show as every tier used, with a reset on offer.
        openQuest("Chests") { FirebaseDatabase.getInstance().reference.child("p/$key/q/p/chest").setValue(mapOf("s" to 0, "p" to 0, "g" to 10, "c" to 1)) }
        val screen = shown<ProgressiveQuestFragment>()
        // Opening the screen alone must not send the reset.
        assertTrue(calls("rq").isEmpty())
        assertEquals(main.getString(R.string.reset), text(screen, ResourceIds.button_start))
        click(screen, ResourceIds.button_start)
        click(dialog().window!!.decorView, R.id.positive_button)
        assertEquals(listOf(mapOf("questKey" to "p", "questId" to "chest", "questType" to 5)), calls("rq"))
    }

    @Test fun earningClaimShowsTheRewardAndReachesTheQuestBanner() {
        FirebaseFunctions.register("ce") { mapOf("isQuestReadyToComplete" to true, "a" to 1440) }
        val screen = openEarning(now - 25 * 3_600_000L)
        // The pending balance shows the seeded amount a.
        assertEquals("1440", text(screen, R.id.text_pending_balance))
        click(screen, R.id.button_earn)
        assertEquals("+1440 Crystals", text(screen, R.id.text_claim_earn))
        assertEquals(main.getString(R.string.start_earning), text(screen, R.id.button_earn))
        // isQuestReadyToComplete from the "ce" reply must end up stored in
        // AppPreferences.questReady.
        assertTrue(GlobalContext.get().koin.get<AppPreferences>().questReady)
    }

    @Test fun progressiveQuestCompletesAndItsChestOpensTheTreasure() {
        FirebaseFunctions.register("cq") { mapOf("l" to mapOf("gl" to 10, "c" to 1, "ch" to 0, "xp" to 40, "g" to 15)) }
        FirebaseFunctions.register("ptc") { mapOf("treasureReward" to listOf(mapOf("a" to 5, "i" to "x.png", "n" to "Gold")), "isQuestReadyToComplete" to false) }
        // Progress 10 equals the seeded goal of 10, so the start button completes the quest.
        openQuest("Chests") { FirebaseDatabase.getInstance().reference.child("p/$key/q/p/chest/p").setValue(10) }
        click(shown<ProgressiveQuestFragment>(), ResourceIds.button_start)
        assertEquals(listOf(mapOf("questId" to "chest", "questKey" to "p", "questType" to 5)), calls("cq"))
        click(dialog().window!!.decorView, R.id.confirm_button)
        click(dialog().window!!.decorView, R.id.button_watch_ad)
        // Watching the ad opens chest type 6 through "ptc", and the treasure screen follows.
        assertEquals(listOf(mapOf("chestType" to 6)), calls("ptc"))
        shown<TreasureFragment>()
    }
}
