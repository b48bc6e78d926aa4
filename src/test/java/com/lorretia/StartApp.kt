/*
 * Walks the app through its screens one intent at a time inside a single Robolectric test method,
 * saving a shot whenever the shown activity changes. Each loop step idles the main looper for half
 * a second. It then takes the next intent from the current activity or the application. A newly
 * started activity pushes the one it covers onto a stack with its request code. A finishing
 * activity that starts nothing pops that stack, sends its result back when the code is not
 * negative, and brings the caller back. The field lastRequest carries the request code from one
 * step into the start on the next.
 */
package com.lorretia

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.google.firebase.StandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import standin.http.ChainStandIn
import java.io.File
import java.time.Duration

/**
 * The start command (see README): the host's part only. Starts the launcher activity of the application the
 * manifest names, then each activity the app asks for, passing results back; runs the main looper on and saves
 * a PNG of each screen under target/screens. -Dseed=file seeds the stand-ins first; the coin-price and Ethereum
 * settings point at the HTTP stand-in on this machine. Not a test: run by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * Paths are relative to the working directory; mkdirs runs when the instance is built and
     * leaves an existing directory as it is.
     */
    private val out = File("target/screens").apply { mkdirs() }
    /**
     * Numbers the PNG files so that sorting them by name gives the order they were taken in.
     */
    private var shots = 0

    @Test fun start() {
        hostPlaysMedia()
        // Seeding happens before any activity starts, so the first screen already reads the seeded
        // data; an unset or blank property skips it.
        System.getProperty("seed")?.takeIf { it.isNotBlank() }?.let { StandIn.seedFile(it) }
        val chain = ChainStandIn.start(File("stubs/standin/coins.json"), File("stubs/standin/chain.json"))
        // Both settings get the same URL, so coin prices and chain calls go to the one local
        // server started just above.
        System.setProperty("coin.api.url", chain.url)
        System.setProperty("eth.node.url", chain.url)
        val app = RuntimeEnvironment.getApplication()
        // The intent to start at the top of the next step; null means nothing new has been asked
        // for.
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // Covered activities, newest last, each with the request code it used and the intent it
        // started, so a result can go back to the right caller.
        val callers = ArrayDeque<Triple<ActivityController<out Activity>, Int, Intent>>()
        var current: ActivityController<out Activity>? = null
        // Each step idles 500 ms, so the default of 20 seconds gives 40 steps; a value that is not
        // a number throws here.
        val seconds = (System.getProperty("seconds") ?: "20").toInt()
        repeat(seconds * 2) {
            intent?.let { next ->
                val started = start(next)
                // The covered activity is pushed with lastRequest from the previous step, then
                // paused and stopped as a real launch would leave it.
                current?.let { shown -> callers.addLast(Triple(shown, lastRequest, next)); shown.pause().stop() }
                current = started
                intent = null
            }
            // With nothing shown the loop cannot continue; this return leaves start() itself, so
            // the final shot below is skipped.
            val shown = current ?: return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            val activity = shown.get()
            // A start that expects a result is looked for first; only if there is none is the
            // application's plain queue of started activities read.
            val forResult = shadowOf(activity).nextStartedActivityForResult
            intent = forResult?.intent ?: shadowOf(app).nextStartedActivity
            lastRequest = forResult?.requestCode ?: -1
            // The for-result start is also queued on the application, so this read discards that
            // entry and it is not started a second time on the next step.
            if (forResult != null) shadowOf(app).nextStartedActivity
            // Only an activity that is finishing and asks for nothing new is torn down and
            // replaced by its caller.
            if (intent == null && activity.isFinishing) {
                shown.pause().stop().destroy()
                // An empty stack means the first activity has finished, so the run ends here.
                val (caller, request, asked) = callers.removeLastOrNull() ?: return
                // A request code of -1 marks a plain start, so no result is delivered.
                if (request >= 0) shadowOf(caller.get()).receiveResult(asked, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
                current = caller.restart().resume()
                snap(caller.get())
            } else if (intent != null) {
                // Shoots this activity before the new one covers it; the new activity's own first
                // shot is taken in start().
                snap(activity)
            }
        }
        // Captures whichever activity is still shown when the steps run out.
        current?.let { snap(it.get()) }
    }

    private var lastRequest = -1

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent): ActivityController<out Activity> {
        // The intent must name an explicit component, since the activity class is loaded by that
        // name.
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() takes the activity through create, start, post-create, resume and visible in one
        // call.
        val controller = Robolectric.buildActivity(type, intent).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        snap(controller.get())
        return controller
    }

    private fun snap(activity: Activity) {
        // Names of visible fragments go into the file name, so one activity showing different
        // screens gives distinct files; an activity that is not a FragmentActivity adds nothing.
        val screens = (activity as? FragmentActivity)?.supportFragmentManager?.fragments
            ?.filter { it.isVisible }?.joinToString(",") { it.javaClass.simpleName }.orEmpty()
        val name = activity.javaClass.simpleName + if (screens.isEmpty()) "" else "+$screens"
        val root = activity.window.decorView
        // A view not laid out yet has zero size, which createBitmap rejects, so each side is at
        // least 1 pixel.
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // For example, shot 3 of MainActivity showing HomeFragment is saved as
        // 03-MainActivity+HomeFragment.png; commas between fragment names become underscores.
        val file = File(out, "%02d-%s.png".format(++shots, name.replace(',', '_')))
        // The quality argument of 100 has no effect for PNG, which is lossless.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen $shots: $name -> $file")
    }
}
