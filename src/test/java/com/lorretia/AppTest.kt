package com.lorretia

import android.view.View
import com.google.firebase.StandIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import com.lorretia.view.main.MainActivity
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import android.os.Looper
import java.time.Duration

/** Robolectric has no media decoder: every sound opens as a short clip, as on a device. */
fun hostPlaysMedia() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(30_000, 0) }

/** Each test gets the application the manifest names (Koin started by it) and empty stand-ins. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before fun emptyStandIns() {
        StandIn.reset()
        hostPlaysMedia()
    }

    @After fun stopGraph() {
        StandIn.reset()
        stopKoin()
    }

    /** Signs [uid] in and starts MainActivity as the splash does, then lets it load for [loadMillis]. */
    fun startMain(uid: String, loadMillis: Long = 1000): ActivityController<MainActivity> {
        FirebaseAuth.signInLocalUser(uid)
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle(loadMillis) }
    }

    /** The window of the dialog shown last. */
    fun latestDialogView(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /** The data of each call of the callable [name], in order. */
    fun calls(name: String) = FirebaseFunctions.calls.filter { it.name == name }.map { it.data }

    /** Runs the main looper on for [millis] of clock time, as a device would. */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
