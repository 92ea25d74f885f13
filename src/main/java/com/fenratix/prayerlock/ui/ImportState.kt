package com.fenratix.prayerlock.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.fenratix.prayerlock.core.ParsedRow
import com.fenratix.prayerlock.core.PrayerTimes
import com.fenratix.prayerlock.core.TimetableParser
import java.time.LocalDate

/**
 * The timetable-paste screen's state and how to read it. A paste arrives as raw
 * lines, and [read] reduces those lines to parsed rows.
 */
class ImportState(today: LocalDate = LocalDate.now()) {
    /**
     * Raw pasted text; read parses it only when called, so edits alone change nothing else.
     */
    var text by mutableStateOf("")
    var status by mutableStateOf("Nothing read yet.")
    var rows by mutableStateOf(listOf<ParsedRow>())
    var sample by mutableStateOf<ParsedRow?>(null)   // a row showing every column
    var count by mutableStateOf(0)                   // times per row
    var columns by mutableStateOf(mapOf<String, Int>())  // prayer → chosen column; -1 = skip
    var needsMonth by mutableStateOf(false)          // some rows carry no date → month is needed
    /**
     * After the 20th the default is next month, so on the 25th of the year's last month month
     * becomes 1 and year moves on.
     */
    var month by mutableStateOf(if (today.dayOfMonth > 20) today.plusMonths(1).monthValue else today.monthValue)
    var year by mutableStateOf(if (today.dayOfMonth > 20) today.plusMonths(1).year else today.year)
    private val firstYear = today.year - 1

    /**
     * Always three years: last year, this year and next year.
     */
    val years get() = (firstYear..firstYear + 2).toList()

    fun read(fromPhoto: Boolean = false) {
        // Keep the linebreaks so each line reaches the parser on its own.
        val lines = text.split('\n').map { it.trimEnd('\r') }
        rows = TimetableParser.parse(lines)
        if (rows.isEmpty()) {
            status = when {
                // A blank paste gets the initial message rather than an error.
                text.isBlank() -> "Nothing read yet."
                else -> "No timetable rows found. Each row needs at least three times, like 5:12 or 13:30."
            }
            // Clears the derived state so no earlier paste's columns or sample survive.
            columns = emptyMap(); sample = null; needsMonth = false; return
        }
        count = TimetableParser.columnCount(rows)
        // Throws NoSuchElementException if no row has exactly count times.
        sample = rows.first { it.times.size == count }
        // Map each prayer to a timetable column by its header's words
        // (TimetableParser.guessColumns); a guess past the last column becomes -1.
        val guessed = TimetableParser.guessColumns(count, TimetableParser.header(lines))
        // Every prayer gets a key, so a missing guess is stored as -1 rather than left out.
        columns = PrayerTimes.prayers.associateWith { guessed[it]?.takeIf { i -> i < count } ?: -1 }
        // Rows without a date need the month picked by hand.
        needsMonth = rows.any { it.date == null }
        status = "Found ${rows.size} row${if (rows.size == 1) "" else "s"} with $count times each. " +
            "Pick the column PrayerLock should lock at for each prayer (the jamaat time, if the sheet has both).${
                if (fromPhoto) " Read from a photo: check a few times against the sheet before importing." else ""}"
    }

    /**
     * Recomputed on every read from the current month, year and columns.
     */
    val days: Map<String, Map<String, String>>
        get() = if (rows.isEmpty()) emptyMap() else TimetableParser.days(rows, month, year, columns)
}
