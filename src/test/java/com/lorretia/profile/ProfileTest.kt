/*
 * Opens the profile dialog from the avatar and compares its account lines, its level and six stat
 * views against the player seeded by SeededTest.
 */
package com.lorretia.profile

import android.widget.TextView
import com.lorretia.R
import com.lorretia.core.platform.customview.StatView
import com.lorretia.trade.SeededTest
import org.junit.Assert.assertEquals
import org.junit.Test

class ProfileTest : SeededTest() {
    @Test fun profileShowsSeededPlayersLevelAndStats() {
        start()
        click(R.id.profile_image_view)
        val profile = latestDialogView()
        assertEquals("Email: player@example.com", profile.findViewById<TextView>(R.id.text_email_account).text)
        assertEquals("Account ID: SeedPlayer", profile.findViewById<TextView>(R.id.text_uid_account).text)
        assertEquals("3", profile.findViewById<TextView>(R.id.text_level).text)
        // The stats are read in this fixed order so that the expected list below lines up with
        // them one to one.
        val stats = listOf(R.id.stat_chests_opened, R.id.stat_players_referred, R.id.stat_experience, R.id.stat_quests_completed,
            R.id.stat_patch_badges_claimed, R.id.stat_date_started).map { profile.findViewById<StatView>(it).text }
        assertEquals(listOf("7", "2", "4000", "5", "1", "21-03-15"), stats)
    }
}
