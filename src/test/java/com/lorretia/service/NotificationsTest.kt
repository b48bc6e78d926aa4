/*
 * Follows push messages, the splash screen and the earning reminder into MainActivity, checking
 * which screen a screen_id extra opens and which notification ends up posted. signIn runs before
 * MainActivity or the splash is built; it signs in the local user and seeds the player under the
 * first ten characters of UID. The reminder test replaces WorkManager, which is reset after every
 * test, and waitFor polls for results that arrive on other threads.
 */
package com.lorretia.service

import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.firebase.StandIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import com.lorretia.AppTest
import com.lorretia.R
import com.lorretia.ResourceIds
import com.lorretia.quests.ui.QuestsFragment
import com.lorretia.shop.ShopFragment
import com.lorretia.view.main.MainActivity
import com.lorretia.view.splash.SplashActivity
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class NotificationsTest : AppTest() {
    /**
     * Read on each access, so it follows the application of the current test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Every notification posted through the platform NotificationManager, read fresh on each
     * access.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    private fun signIn() {
        FirebaseAuth.signInLocalUser(UID)
        StandIn.seed("""{"p":{"NotifyPlyr":{"s":{"l":3,"s":false},"w":{"g":{"a":100}}}},"o":{"mCP":false,"dv":false,"vCP":"1.3.3","vCPn":"1.3.3"},
            "functions":{"cp":{},"gt":{"timestamp":1765900000000}}}""")
    }

    /**
     * setup runs the activity from create through resume, then a second of looper time lets the
     * startup work settle.
     */
    private fun main(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle(1000) }

    @Test fun pushMessageNotificationOpensItsScreen() {
        val push = Intent("com.google.firebase.MESSAGING_EVENT")
            .putExtras(Bundle().apply { putString("screen_id", "quests"); putString("gcm.n.title", "New quest") })
        Robolectric.buildService(MessagingService::class.java, push).create().startCommand(0, 1)
        val posted = notifications.single()
        assertEquals("Default", posted.channelId)
        // The tap PendingIntent must be immutable, and its saved intent must carry the screen_id
        // from the message.
        assertTrue(shadowOf(posted.contentIntent).isImmutable)
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals("quests", tap.getStringExtra("screen_id"))
        signIn()
        // Starts MainActivity with the very intent that the notification would fire.
        val main = main(tap)
        assertTrue(main.supportFragmentManager.findFragmentByTag("quests") is QuestsFragment)
        // a second message while the first one's tap is unused: its tap opens its own screen
        Robolectric.buildService(MessagingService::class.java, Intent(push).putExtra("screen_id", "shop")).create().startCommand(0, 1)
        // single() proves that the second message replaced the first notification rather than
        // adding one.
        assertEquals("shop", shadowOf(notifications.single().contentIntent).savedIntent.getStringExtra("screen_id"))
    }

    @Test fun splashPassesScreenIdOnToShop() {
        signIn()
        val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent().putExtra("screen_id", "shop")).setup().get()
        // Three seconds lets the splash finish and start the next activity.
        idle(3000)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals("shop", next.getStringExtra("screen_id"))
        assertTrue(main(next).supportFragmentManager.findFragmentByTag("shop") is ShopFragment)
    }

    @Test fun earningStartSchedulesReminderThatPostsItsTitle() {
        signIn()
        // The host does not start manifest providers: a fresh WorkManager, as WorkManagerInitializer makes it
        val config = Configuration.Builder().build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, config, WorkManagerTaskExecutor(config.taskExecutor)))
        val started = System.currentTimeMillis()
        FirebaseFunctions.register("se") { mapOf("a" to 1000, "t" to started) }
        val main = main(Intent())
        main.findViewById<View>(ResourceIds.button_earn).performClick(); idle(500)
        main.supportFragmentManager.findFragmentByTag("earn")!!.requireView().findViewById<View>(R.id.button_earn).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getCustomView().findViewById<View>(R.id.positive_button).performClick()
        idle(500)
        val jobs = context.getSystemService(JobScheduler::class.java)
        // Exactly one job should be pending: the reminder for the earning just started.
        val job = waitFor { jobs.allPendingJobs.singleOrNull() }
        // The reminder waits 24 hours, with one minute of slack for the time spent in the test.
        assertEquals(24 * 60 * 60_000.0, job.minLatencyMillis.toDouble(), 60_000.0)
        assertTrue(notifications.isEmpty())
        // Runs the work now instead of waiting a day; its spec id travels in the job extras.
        WorkManagerImpl.getInstance(context).startWork(job.extras.getString("EXTRA_WORK_SPEC_ID"))
        val posted = waitFor { notifications.singleOrNull() }
        assertEquals("Digging Completed", shadowOf(posted).contentTitle)
    }

    /**
     * Clears the delegate so that the next test does not reuse this WorkManager.
     */
    @After fun dropWorkManager() = WorkManagerImpl.setDelegate(null)

    private fun <T> waitFor(get: () -> T?): T {
        // Up to 100 tries 50 ms apart, about five seconds in all, each also draining the main
        // looper.
        repeat(100) { get()?.let { return it }; Thread.sleep(50); idle() }
        throw AssertionError("not reached")
    }
}

private const val UID = "NotifyPlyrUidOfTwentyEight00"
