/*
 * Tests importing a masjid timetable from pasted text, a picked CSV document or a rendered photo,
 * clearing it, the error messages for bad input, and exporting history as CSV. importScreen sets
 * the default config at 9:00 on 25 June 2026, opens Settings and then the import screen. dhuhr()
 * reads the effective Dhuhr time for a June day, so each test can show whether imported times took
 * over from computed ones.
 */
package com.fenratix.prayerlock

import com.fenratix.prayerlock.TestKit.click
import com.fenratix.prayerlock.TestKit.waitFor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.fenratix.lockkit.AppFiles
import com.fenratix.prayerlock.core.Config
import com.fenratix.prayerlock.core.PrayerTimes
import com.fenratix.prayerlock.core.Timetable
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Jobs 17 and 18: a masjid timetable by paste, CSV or photo, clearing it, and the history as CSV. */
@RunWith(RobolectricTestRunner::class)
class ImportTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val launch = Launch()

    private fun importScreen() {
        // No config argument, so the default config from TestKit is used.
        TestKit.setUp(at = LocalDateTime.of(2026, 6, 25, 9, 0))
        launch.main()
        rule.onNodeWithText("Settings").performClick()
        rule.click("Import a timetable…")
    }


    /**
     * The name becomes the temp file's suffix, giving it a .csv or .png extension.
     */
    private fun file(name: String, text: String) = Uri.fromFile(File.createTempFile("test", name).apply { writeText(text) })


    /**
     * LocalTime.toString drops zero seconds, so a Dhuhr of 13:30:00 reads "13:30".
     */
    private fun dhuhr(day: Int) = PrayerTimes.effective(LocalDate.of(2026, 6, day), Config.load()).final.getValue("Dhuhr").toLocalTime().toString()

    @Test
    fun pastedMonthIsReadMappedAndImportedThenCleared() {
        importScreen()
        // Each row is a day number and 11 times, matching the 11 time columns in the header line.
        val rows = (1..30).joinToString("\n") { "$it  02:50 03:15 04:43 13:05 13:30 17:20 17:45 21:15 21:20 22:45 23:00" }
        rule.onNode(hasSetTextAction()).performTextInput(
            "Day Fajr Begins Jamaat Sunrise Zuhr Begins Jamaat Asr Begins Jamaat Maghrib Begins Jamaat Isha Begins Jamaat\n$rows")
        rule.click("Read Text")
        rule.waitFor("Found 30 rows with 11 times each.")
        // Columns count from 1. Column 5 is the row's fifth time, 13:30, under the Zuhr Jamaat
        // heading, and the import makes it Dhuhr rather than the fourth time, 13:05.
        rule.onNodeWithText("Column 5  (13:30)").assertExists()
        // The month picker shows July here, so June is picked to place rows 1 to 30 on June days.
        rule.click("July")
        rule.onNodeWithText("June").performClick()
        rule.onNodeWithText("Import").performClick()
        rule.onNodeWithText("Masjid timetable: 30 days, 1 Jun 2026 – 30 Jun 2026").assertExists()
        assertEquals("13:30", dhuhr(24))

        rule.click("Clear it")
        rule.onNodeWithText("Clear").performClick()
        rule.onNodeWithText("No masjid timetable.").assertExists()
        // After clearing, Dhuhr on the 24th falls back to a time other than 13:30.
        assertTrue(dhuhr(24) != "13:30")
    }

    @Test
    fun csvDocumentIsReadTheSameWay() {
        importScreen()
        rule.click("Open CSV…")
        launch.pick(file(".csv", "date,fajr,dhuhr,asr,maghrib,isha\n" +
            (1..3).joinToString("\n") { "2026-06-0$it,03:00,13:15,17:30,21:10,22:40" }))
        rule.waitFor("Found 3 rows with 5 times each.")
        rule.onNodeWithText("Import").performClick()
        assertEquals("13:15", dhuhr(2))
        // Only the three imported dates are stored.
        assertEquals(setOf("2026-06-01", "2026-06-02", "2026-06-03"), Timetable.all().keys)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun photoOfAPrintedTimetableIsReadIntoRows() {
        // Native graphics mode makes the drawing and PNG encoding real. Three monospace lines are
        // drawn at baselines 70, 140 and 210 in black on white, each with a day and five times.
        val bitmap = Bitmap.createBitmap(1000, 260, Bitmap.Config.ARGB_8888)
        val paint = Paint().apply { color = Color.BLACK; textSize = 44f; typeface = Typeface.MONOSPACE; isAntiAlias = true }
        Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            listOf("1  03:15  13:30  17:45  21:20  23:00", "2  03:14  13:30  17:46  21:21  23:01", "3  03:12  13:31  17:46  21:22  23:02")
                .forEachIndexed { i, line -> drawText(line, 30f, 70f + 70 * i, paint) }
        }
        val png = File.createTempFile("timetable", ".png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        importScreen()
        rule.click("Read a Photo…")
        launch.pick(Uri.fromFile(png))
        rule.waitFor("Read from a photo")
        rule.onNodeWithText("Found 3 rows with 5 times each.", substring = true).assertExists()
        rule.click("July")
        rule.onNodeWithText("June").performClick()
        rule.onNodeWithText("Import").performClick()
        // The third row's Dhuhr is 13:31.
        assertEquals("13:31", dhuhr(3))
    }

    @Test
    fun unreadablePhotoShowsWhy() {
        importScreen()
        rule.click("Read a Photo…")
        // Plain text with a .png suffix, so decoding fails and the reason is shown.
        launch.pick(file(".png", "not an image"))
        rule.waitFor("Couldn't read the image")
    }

    @Test
    fun textWithoutTimesSaysNoRowsFound() {
        importScreen()
        rule.onNode(hasSetTextAction()).performTextInput("Ramadan timetable\nsee the noticeboard")
        rule.click("Read Text")
        rule.onNodeWithText("No timetable rows found. Each row needs at least three times, like 5:12 or 13:30.").assertExists()
    }

    @Test
    fun historyExportWritesTheCsvIntoTheChosenDocument() {
        AppFiles.writeText("history.json", """{"2026-06-23":["Fajr","Dhuhr"],"2026-06-24":["Asr"]}""")
        AppFiles.writeText("marks.json", """{"2026-06-24":{"Asr":"qada"}}""")
        // The excused span runs from 18:00 on the 24th to 06:00 on the 25th. The expected CSV
        // lists Maghrib and Isha on the 24th and Fajr on the 25th as excused.
        AppFiles.writeText("excused.json", """[{"start":"2026-06-24T18:00","end":"2026-06-25T06:00"}]""")
        importScreen()
        // Cancel leaves the import screen, so the export entry on Settings can be clicked.
        rule.onNodeWithText("Cancel").performClick()
        rule.click("Export history (CSV)…")
        val out = File.createTempFile("history", ".csv")
        launch.pick(Uri.fromFile(out))
        // Rows follow date order, then prayer order. Asr on the 24th appears as qada, from
        // marks.json, instead of locked.
        assertEquals("date,prayer,status\n2026-06-23,Fajr,locked\n2026-06-23,Dhuhr,locked\n2026-06-24,Asr,qada\n" +
            "2026-06-24,Maghrib,excused\n2026-06-24,Isha,excused\n2026-06-25,Fajr,excused\n", out.readText())
    }
}
