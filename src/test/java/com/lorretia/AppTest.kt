package com.lorretia

import com.google.firebase.StandIn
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

    /** Runs the main looper on for [millis] of clock time, as a device would. */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
