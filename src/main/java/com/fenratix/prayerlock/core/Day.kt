/*
 * Converts dates to and from fixed yyyy-MM-dd keys using Locale.ROOT; parse returns null for any
 * malformed key.
 */
package com.fenratix.prayerlock.core

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

object Day {
    private val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ROOT)
    fun key(d: LocalDate): String = d.format(fmt)
    fun key(d: LocalDateTime): String = key(d.toLocalDate())
    fun parse(key: String): LocalDate? = try { LocalDate.parse(key, fmt) } catch (_: Exception) { null }
}
