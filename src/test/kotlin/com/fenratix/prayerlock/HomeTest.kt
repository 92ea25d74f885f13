/*
 * Tests Home as MainActivity shows it with a London config and a set clock. It covers the day view
 * from stored history, marking a prayer as qada, pausing, travelling with combined prayers, being
 * excused, and previewing the lock. Most checks read what Home wrote back through Prefs, History,
 * Marks or AppFiles, and rule.texts() gathers every displayed string for membership checks.
 */
package com.fenratix.prayerlock

import com.fenratix.prayerlock.TestKit.click
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.fenratix.lockkit.AppFiles
import com.fenratix.prayerlock.TestKit.texts
import com.fenratix.prayerlock.core.Day
import com.fenratix.prayerlock.core.History
import com.fenratix.prayerlock.core.Marks
import com.fenratix.prayerlock.core.Prefs
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 5 to 10: Home and what it offers, from MainActivity with a config and a set clock. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val launch = Launch()

    /**
     * Defaults to 14:30 on 3 June 2026. combine sets combineWhenTravelling on the copied config.
     */
    private fun home(at: LocalDateTime = LocalDateTime.of(2026, 6, 3, 14, 30), combine: Boolean = false) {
        TestKit.setUp(TestKit.london().copy(combineWhenTravelling = combine), at)
        launch.main()
        rule.waitForIdle()
    }


    @Test
    fun showsTheDayForAKnownPlaceAndDate() {
        // History is written before launch so Home reads it at start. The two days before 1 March
        // give the "Streak: 2 days" line and the F✓ and D✓ cells.
        AppFiles.writeText("history.json", """{"2026-02-27":["Fajr","Dhuhr"],"2026-02-28":["Fajr"]}""")
        home(LocalDateTime.of(2026, 3, 1, 14, 30)) // Sunday, 12 Ramadan 1447
        val texts = rule.texts()
        // Asr is at 3:03 PM and the clock is 2:30 PM, so the banner reads "Asr in 33m". The
        // assertion message shows every text found.
        listOf("London", "Standard Asr, Muslim World League", "12 Ramadan 1447 AH", "Asr", "3:03 PM",
            "PrayerLock — Asr in 33m", "Fajr", "4:54 AM", "Sunrise", "6:45 AM", "Maghrib", "5:42 PM",
            "Suhoor ends 4:54 AM · Iftar 5:42 PM", "Streak: 2 days", "Fri", "F✓", "D✓", "Sun")
            .forEach { assertTrue("$it in $texts", it in texts) }
    }

    @Test
    fun markingAPrayerLogsItAndTakesItOffTheList() {
        home()
        // A qada mark is stored twice: the prayer goes into today's history, and its status goes
        // into Marks.
        rule.click("Mark Fajr as qada")
        val today = Day.key(TestKit.now)
        assertEquals(listOf("Fajr"), History.load()[today])
        assertEquals("qada", Marks.load()[today]?.get("Fajr"))
        assertTrue(rule.onAllNodesWithText("Mark Fajr as qada").fetchSemanticsNodes().isEmpty())
        // Day cells are two-character strings; the last one starting with F is today's Fajr, and
        // "q" shows the qada mark.
        assertEquals("Fq", rule.texts().filter { it.startsWith("F") && it.length == 2 }.last())
    }

    @Test
    fun pauseThenResume() {
        home()
        rule.click("Pause…")
        // From Wednesday 3 June 14:30, "2 days" lands on midnight starting Friday 5 June, not
        // 14:30 on Friday.
        rule.onNodeWithText("2 days").performClick()
        assertEquals(LocalDateTime.of(2026, 6, 5, 0, 0), Prefs.load().pausedUntil)
        rule.onNodeWithText("Paused until Friday 12:00 AM").assertIsDisplayed()
        rule.onNodeWithText("PrayerLock — paused until Friday 12:00 AM").assertIsDisplayed()
        rule.click("Resume locking")
        assertNull(Prefs.load().pausedUntil)
        rule.onNodeWithText("Pause…").assertExists()
    }

    @Test
    fun travellingWithCombineLocksDhuhrWithAsr() {
        // 9:00 is before Dhuhr, so the next lock is the one combined with Asr.
        home(LocalDateTime.of(2026, 6, 3, 9, 0), combine = true)
        rule.click("Travelling…")
        rule.onNodeWithText("Today").performClick()
        // "Today" sets travellingUntil to the next midnight.
        assertEquals(LocalDateTime.of(2026, 6, 4, 0, 0), Prefs.load().travellingUntil)
        TestKit.untilLocked()
        rule.onNodeWithText("Dhuhr & Asr").assertIsDisplayed()
    }

    @Test
    fun excusedOnMarksTheDayThenOff() {
        home()
        rule.click("Excused…")
        rule.onNodeWithText("I'm excused").performClick()
        assertTrue(AppFiles.exists("excused.json"))
        rule.onNodeWithText("PrayerLock — excused").assertIsDisplayed()
        assertEquals("I–", rule.texts().last { it.startsWith("I") && it.length == 2 })
        rule.click("No longer excused")
        rule.onNodeWithText("Resume").performClick()
        rule.onNodeWithText("Excused…").assertExists()
        assertFalse(rule.texts().any { it.startsWith("Excused:") })
    }

    @Test
    fun previewLockShowsForTenSecondsAndLogsNothing() {
        home()
        rule.click("Preview lock")
        // Two nodes read Preview: the kicker and the title.
        assertEquals(2, rule.onAllNodesWithText("Preview").fetchSemanticsNodes().size) // kicker and title
        assertEquals(LockUi.Mode.Lock, LockUi.mode)
        // The next fired alarm ends the preview.
        TestKit.fireAlarm()
        rule.waitForIdle()
        assertEquals(LockUi.Mode.None, LockUi.mode)
        rule.onNodeWithText("Preview lock").assertExists()
        // Ending a preview writes nothing into today's history.
        assertNull(History.load()[Day.key(TestKit.now)])
    }
}
