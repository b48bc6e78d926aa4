/*
 * Runs the splash screen in four start states (offline, signed out, signed in with a seeded
 * player, signed in without one) and checks which screen it opens next. Helpers from
 * MainActivityTest seed the player and find dialogs by title.
 */
package com.lorretia.view.splash

import android.content.Intent
import android.net.ConnectivityManager
import com.firebase.ui.auth.StandInSignInActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.lorretia.AppTest
import com.lorretia.R
import com.lorretia.view.main.MainActivity
import com.lorretia.view.main.UID
import com.lorretia.view.main.confirm
import com.lorretia.view.main.dialogTitled
import com.lorretia.view.main.seedPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SplashFlowTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The idle after setup lets the splash finish its start-up checks and navigation before the
     * test asserts.
     */
    private fun splash(intent: Intent = Intent(app, SplashActivity::class.java)) =
        Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get().also { idle(2500) }

    /**
     * Takes the next started intent and keeps it only if it targets MainActivity; each call
     * consumes that intent.
     */
    private fun startedMain() = shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == MainActivity::class.java.name }

    @Test fun offlineShowsTheConnectionDialogWhoseButtonCloses() {
        // A null active network makes the device look offline.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val screen = splash()
        val dialog = dialogTitled(R.string.internet_connection_required)!!
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.confirm()
        assertTrue(screen.isFinishing)
        assertNull(startedMain())
    }

    @Test fun signedOutOpensTheSignIn() {
        val request = shadowOf(splash()).nextStartedActivityForResult
        assertEquals(StandInSignInActivity::class.java.name, request.intent.component?.className)
        assertEquals(123, request.requestCode)
    }

    @Test fun knownPlayerOpensMainWithTheScreenId() {
        seedPlayer()
        val screen = splash(Intent(app, SplashActivity::class.java).putExtra("screen_id", "quests"))
        assertEquals("quests", startedMain()!!.getStringExtra("screen_id"))
        assertTrue(screen.isFinishing)
        // A player that already exists needs no cp call.
        assertFalse(FirebaseFunctions.calls.any { it.name == "cp" })
    }

    @Test fun unknownPlayerIsCreatedOrTheFailureShown() {
        // Signed in but with no player seeded, so the splash calls cp.
        FirebaseAuth.signInLocalUser(UID)
        FirebaseFunctions.register("cp") { throw FirebaseFunctionsException("down", FirebaseFunctionsException.Code.UNAVAILABLE, null) }
        val failed = splash()
        assertEquals(listOf("cp"), FirebaseFunctions.calls.map { it.name })
        assertEquals(app.getString(R.string.failed), ShadowToast.getTextOfLatestToast())
        assertNull(startedMain())
        // After a failure the splash stays open with the failed toast.
        assertFalse(failed.isFinishing)

        // An empty reply lets creation succeed on the next splash, which then opens MainActivity
        // and finishes.
        FirebaseFunctions.register("cp") { emptyMap<String, Any>() }
        val created = splash()
        assertTrue(startedMain() != null && created.isFinishing)
    }
}
