package com.fenratix.prayerlock.core

import java.time.LocalDate
import java.time.chrono.HijrahDate
import java.time.temporal.ChronoField

/**
 * Hijri (lunar) date formatting — "14 Ramadan 1447 AH" — plus a Ramadan check.
 * Uses the JVM's built-in Hijrah calendar, so there's no conversion table to
 * maintain; the date can differ by a day near month boundaries from how the
 * month is actually observed, so treat it as approximate.
 */
object Hijri {
    /**
     * Order must follow Hijrah month numbers 1 to 12, since the name is looked up by month number.
     */
    private val months = listOf(
        "Muharram", "Safar", "Rabi I", "Rabi II", "Jumada I", "Jumada II",
        "Rajab", "Sha'ban", "Ramadan", "Shawwal", "Dhu al-Qi'dah", "Dhu al-Hijjah"
    )

    /** Map a date to its Hijri date, or null if the conversion fails. */
    private fun of(date: LocalDate): HijrahDate? = runCatching { HijrahDate.from(date) }.getOrNull()

    /** e.g. "14 Ramadan 1447 AH", or "" if the conversion fails. */
    fun format(date: LocalDate): String {
        val h = of(date) ?: return ""
        val day = h.get(ChronoField.DAY_OF_MONTH)
        // MONTH_OF_YEAR is 1-based, so month 9 maps to index 8, "Ramadan".
        val month = months[h.get(ChronoField.MONTH_OF_YEAR) - 1]
        val year = h.get(ChronoField.YEAR)
        return "$day $month $year AH"
    }

    /** True while the Hijri month is Ramadan, i.e. calendar month 9. */
    fun isRamadan(date: LocalDate): Boolean = of(date)?.let {
        // A failed conversion gives null, and "== true" turns that into false rather than an
        // error.
        it.get(ChronoField.MONTH_OF_YEAR) == 9
    } == true
}
