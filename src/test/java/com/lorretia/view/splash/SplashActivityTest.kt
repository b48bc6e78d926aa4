/*
 * Starts the splash screen and checks that the application class is PhoneumApp and that the
 * version text reads 1.3.3.
 */
package com.lorretia.view.splash

import android.widget.TextView
import com.lorretia.AppTest
import com.lorretia.PhoneumApp
import com.lorretia.R
import com.lorretia.ResourceIds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class SplashActivityTest : AppTest() {

    @Test fun appStartsAndSplashShowsVersion() {
        assertTrue(RuntimeEnvironment.getApplication() is PhoneumApp)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val version = splash.findViewById<TextView>(ResourceIds.version_text_view)
        assertEquals(splash.getString(R.string.version_text, "1.3.3"), version.text.toString())
        // Both id sources find the same view, so ResourceIds.version_text_view and
        // R.id.version_text_view name one view.
        assertSame(version, splash.findViewById(R.id.version_text_view))
    }
}
