package com.lorretia.email

import android.widget.EditText
import com.lorretia.R
import com.lorretia.ResourceIds
import com.lorretia.trade.SeededTest
import org.junit.Assert.assertEquals
import org.junit.Test

class EmailEntryTest : SeededTest() {
    @Test fun invalidEmailIsRefusedAndValidOneSent() {
        start("p/SeedPlayer/d/e" to "\"\"")
        val screen = screen("email_enter")
        val field = screen.findViewById<EditText>(ResourceIds.text_email_address)
        field.setText("player.example.com")
        click(ResourceIds.confirm_button, screen)
        assertEquals(main.getString(R.string.email_wrong), dialogText())
        field.setText(" Player@Example.com ")
        click(ResourceIds.confirm_button, screen)
        click(R.id.positive_button, latestDialogView())
        assertEquals(listOf(mapOf("email" to "player@example.com")), calls("es"))
        assertEquals(null, main.supportFragmentManager.findFragmentByTag("email_enter"))
    }
}
