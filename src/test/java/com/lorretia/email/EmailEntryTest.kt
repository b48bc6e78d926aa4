/*
 * Walks the email entry screen through a refused address, a failed es call and a successful one,
 * starting from SeededTest's main screen with p/SeedPlayer/d/e seeded as an empty string.
 */
package com.lorretia.email

import android.widget.EditText
import com.lorretia.R
import com.lorretia.ResourceIds
import com.lorretia.trade.SeededTest
import com.google.firebase.functions.FirebaseFunctions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class EmailEntryTest : SeededTest() {
    @Test fun invalidEmailIsRefusedAndValidOneSent() {
        start("p/SeedPlayer/d/e" to "\"\"")
        val screen = screen("email_enter")
        val field = screen.findViewById<EditText>(ResourceIds.text_email_address)
        // Text without an @ is refused with the wrong-email dialog before any call is made.
        field.setText("player.example.com")
        click(ResourceIds.confirm_button, screen)
        assertEquals(main.getString(R.string.email_wrong), dialogText())
        field.setText(" Player@Example.com ")
        click(ResourceIds.confirm_button, screen)
        // A confirmation dialog comes first, and the call is made only from its positive button.
        click(R.id.positive_button, latestDialogView())
        // "es" is not answered yet, so the call fails: the error shows and the screen stays
        assertEquals(main.getString(R.string.an_error_occurred), dialogText())
        assertNotNull(main.supportFragmentManager.findFragmentByTag("email_enter"))
        FirebaseFunctions.register("es") { emptyMap<String, Any>() }
        click(ResourceIds.confirm_button, screen)
        click(R.id.positive_button, latestDialogView())
        // Both attempts, the failed one and the successful one, are recorded with the same
        // cleaned-up email, hence two entries.
        assertEquals(List(2) { mapOf("email" to "player@example.com") }, calls("es"))
        // Only a successful call removes the entry fragment.
        assertEquals(null, main.supportFragmentManager.findFragmentByTag("email_enter"))
    }
}
