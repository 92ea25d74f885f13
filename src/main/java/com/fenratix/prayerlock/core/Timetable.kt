package com.fenratix.prayerlock.core

import com.fenratix.lockkit.AppFiles
import com.fenratix.lockkit.AppLog
import com.fenratix.lockkit.lockJson
import java.time.LocalDate
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/** The mosque timetable: a set of times for each day, kept in AppFiles as
 *  "timetable.json". Reads are cached against the file's stamp so a change to
 *  the file is picked up on the next read. */
object Timetable {

    /** Day key → that day's times. */
    private var cache: Map<String, Map<String, String>> = emptyMap()
    private var cacheStamp: String? = null
    private var loaded = false

    fun all(): Map<String, Map<String, String>> {
        if (!AppFiles.ready) return emptyMap()
        val s = AppFiles.stamp("timetable.json")
        // The loaded flag is needed because a missing file gives a null stamp, which matches the
        // initial null cacheStamp and would otherwise never trigger a first read.
        if (!loaded || s != cacheStamp) {
            loaded = true
            cacheStamp = s
            cache = if (s != null) {
                val text = AppFiles.readText("timetable.json")
                val decoded = text?.let {
                    try {
                        lockJson.decodeFromString<Map<String, Map<String, String>>>(it)
                    } catch (e: Exception) {
                        // Unreadable JSON is logged and treated as an empty timetable, and that
                        // stays cached until the file's stamp changes.
                        AppLog.write("couldn't read timetable.json: ${e.message}")
                        null
                    }
                }
                decoded ?: emptyMap()
            } else {
                emptyMap()
            }
        }
        return cache
    }

    /** That day's times; empty if none are set. */
    fun day(date: LocalDate): Map<String, String> = all()[Day.key(date)].orEmpty()

    /** Fold imported days in and drop the cache so the next read is fresh. */
    fun merge(days: Map<String, Map<String, String>>) {
        // With Map plus, an imported day replaces that day's stored times entirely, with no
        // per-time merging.
        AppFiles.writeText(
            "timetable.json",
            lockJson.encodeToString<Map<String, Map<String, String>>>(all() + days)
        )
        // Forces a reload even if the stamp reads unchanged.
        loaded = false
    }

    /** Deletes the stored timetable. */
    fun clear() {
        AppFiles.delete("timetable.json")
        loaded = false
    }

    /** "47 days, 1 Jun 2026 – 14 Jul 2026" — or null if nothing is set. */
    fun summary(): String? {
        val keys = all().keys.sorted()
        if (keys.isEmpty()) return null
        // If either end key fails to parse, the whole summary is null.
        val first = Day.parse(keys.first()) ?: return null
        val last = Day.parse(keys.last()) ?: return null
        val f = java.time.format.DateTimeFormatter.ofPattern("d MMM yyyy", java.util.Locale.ENGLISH)
        return "${keys.size} day${if (keys.size == 1) "" else "s"}, ${first.format(f)} \u2013 ${last.format(f)}"
    }

    /** How many days a month has. */
    fun daysIn(month: Int, year: Int): Int =
        java.time.YearMonth.of(year, month).lengthOfMonth()
}
