/*
 * Turns lines of timetable text into rows of clock times, each tagged with a full date or a bare
 * day of the month, then maps those rows to per-date clock strings for each prayer. parse reads
 * the rows, header picks a heading line, and columnCount and guessColumns decide which time
 * position belongs to which prayer. days needs such a column map together with the rows. The
 * regexes are the only state and none of the methods change it.
 */
package com.fenratix.prayerlock.core

import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale

/**
 * Line-based timetable parsing.
 */
object TimetableParser {
  /**
   * Hours 0–23 with a colon or dot, then an optional am/pm; the lookarounds stop matches inside
   * longer digit runs, so "5.07 P.M." gives 5, 07, "P.M.".
   */
  private val timeRx = Regex("""(?<![\d:.])([01]?\d|2[0-3])[:.]([0-5]\d)(?!\d)\s*([AaPp]\.?[Mm]\.?)?""")
  private val isoDate = Regex("""\b(20\d\d)-(\d{1,2})-(\d{1,2})\b""")
  private val slashDate = Regex("""\b(\d{1,2})[/.-](\d{1,2})[/.-](20\d\d|\d\d)\b""")
  /**
   * Lazily skips up to 12 non-digits to the first number 0–31, as in "Mon 3" giving 3.
   */
  private val leadingDay = Regex("""^\D{0,12}?\b([0-2]?\d|3[01])\b""")

  fun parse(lines: List<String>): List<ParsedRow> {
    val out = mutableListOf<ParsedRow>()
    for (line in lines) {
      var date: LocalDate? = null
      var scan = line
      isoDate.find(line)?.let {
        date = safeDate(it.groupValues[1].toInt(), it.groupValues[2].toInt(), it.groupValues[3].toInt())
        // Blanking the date keeps it from being read as a time: "05.03.24" would otherwise match
        // as 5:03.
        scan = line.replaceRange(it.range, " ")
      } ?: slashDate.find(line)?.let {
        val d = it.groupValues[1].toInt()
        val mo = it.groupValues[2].toInt()
        var y = it.groupValues[3].toInt()
        // Two-digit years are taken as 20xx, so 24 becomes 2024.
        if (y < 100) y += 2000
        // A month outside 1–12 leaves the date null, but the text is still blanked.
        if (mo in 1..12) date = safeDate(y, mo, d)  // day-first
        scan = line.replaceRange(it.range, " ")
      }
      val times = timeRx.findAll(scan).toList()
      if (times.size < 3) continue  // not a prayer row
      val parsed = times.map {
        ParsedTime(
          it.groupValues[1].toInt(),
          it.groupValues[2].toInt(),
          it.groups[3]?.value?.lowercase(Locale.ROOT)?.filter { ch -> ch.isLetter() },
        )
      }
      // The day number is looked for only before the first time and only when no full date was
      // found.
      val day = if (date == null) leadingDay.find(scan.substring(0, times[0].range.first))
        ?.groupValues?.get(1)?.toInt() else null
      out += ParsedRow(day, date, parsed, line)
    }
    return out
  }

  /**
   * Impossible dates such as 31 February give null rather than throwing.
   */
  private fun safeDate(y: Int, m: Int, d: Int): LocalDate? = try {
    LocalDate.of(y, m, d)
  } catch (e: Exception) {
    null
  }

  fun header(lines: List<String>): String? {
    val names = listOf("fajr", "zuhr", "dhuhr", "asr", "maghrib", "isha", "jama", "iqam", "begin")
    for (line in lines.asReversed()) {  // the last matching line wins
      val lower = line.lowercase(Locale.ROOT)
      // At least two keywords must appear in the same line.
      if (names.count { lower.contains(it) } >= 2) return line
    }
    return null
  }

  /** Column-count + header heuristic. */
  fun guessColumns(n: Int, header: String?): Map<String, Int> {
    // The jama/iqam header check comes before the plain column counts, so a 10-column jama header
    // uses its own mapping.
    if ("jama" in (header ?: "").lowercase(Locale.ROOT) || "iqam" in (header ?: "").lowercase(Locale.ROOT)) {
      if (n >= 11) return mapOf("Fajr" to 1, "Dhuhr" to 4, "Asr" to 6, "Maghrib" to 8, "Isha" to 10)
      if (n == 10) return mapOf("Fajr" to 1, "Dhuhr" to 3, "Asr" to 5, "Maghrib" to 7, "Isha" to 9)
    }
    if (n == 5) return mapOf("Fajr" to 0, "Dhuhr" to 1, "Asr" to 2, "Maghrib" to 3, "Isha" to 4)
    if (n == 6) return mapOf("Fajr" to 0, "Dhuhr" to 2, "Asr" to 3, "Maghrib" to 4, "Isha" to 5)
    if (n == 10) return mapOf("Fajr" to 1, "Dhuhr" to 3, "Asr" to 5, "Maghrib" to 7, "Isha" to 9)
    if (n >= 11) return mapOf("Fajr" to 1, "Dhuhr" to 4, "Asr" to 6, "Maghrib" to 8, "Isha" to 10)
    // Otherwise the first n prayer names take positions 0..n-1; a negative n gives an empty map.
    return PrayerTimes.prayers.take(maxOf(n, 0)).withIndex().associate { (i, p) -> p to i }
  }

  /** Apply columns to the rows; a day-only row takes the given month and year, or is skipped. */
  fun days(
    rows: List<ParsedRow>,
    month: Int,
    year: Int,
    columns: Map<String, Int>,
  ): Map<String, Map<String, String>> {
    // Day-only rows past the month's end are skipped, e.g. day 31 in April.
    val monthLen = YearMonth.of(year, month).lengthOfMonth()
    val out = mutableMapOf<String, Map<String, String>>()
    for (row in rows) {
      var d = row.date
      if (d == null && row.day != null && row.day in 1..monthLen) d = LocalDate.of(year, month, row.day)
      if (d == null) continue
      val actual = mutableMapOf<String, String>()
      for ((name, index) in columns) {
        // Indices past the row's times are ignored, and a null from clockFor drops that prayer.
        if (index in row.times.indices) row.times[index].clockFor(name)?.let { actual[name] = it }
      }
      // A later row with the same date replaces an earlier one.
      if (actual.isNotEmpty()) out[Day.key(d)] = actual
    }
    return out
  }

  /**
   * Most common times-per-row count; no rows gives 0.
   */
  fun columnCount(rows: List<ParsedRow>): Int =
    rows.groupingBy { it.times.size }.eachCount().maxByOrNull { it.value }?.key ?: 0
}
