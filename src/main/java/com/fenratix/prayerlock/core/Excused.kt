package com.fenratix.prayerlock.core

import com.fenratix.lockkit.AppFiles
import com.fenratix.lockkit.AppLog
import com.fenratix.lockkit.JsonStore
import com.fenratix.lockkit.lockJson
import java.time.LocalDateTime
import kotlinx.serialization.builtins.ListSerializer

/** The stored excused spans, kept in excused.json. */
object Excused {
    /**
     * A missing file and an undecodable one both give an empty list; a decode failure is only
     * logged.
     */
    fun load(): MutableList<ExcusedRange> =
        AppFiles.readText("excused.json")
            ?.let { try { lockJson.decodeFromString(ListSerializer(ExcusedRange.serializer()), it) } catch (e: Exception) { AppLog.write("couldn't read excused.json: ${e.message}"); null } }
            ?.toMutableList() ?: mutableListOf()

    fun save(r: List<ExcusedRange>) = JsonStore.write("excused.json", r)

    /** The span in progress, or null; once it has run [maxDays] it is closed at that point and saved. */
    fun current(maxDays: Double, now: LocalDateTime): ExcusedRange? {
        val all = load()
        val live = all.lastOrNull { it.end == null } ?: return null
        // The span is closed at its cap, not at now, so a late check still records exactly
        // maxDays: 1.5 ends it 36 hours after start.
        if (now >= live.start.plusDaysExact(maxDays)) { live.end = live.start.plusDaysExact(maxDays); save(all); return null }
        return live
    }

    fun begin(now: LocalDateTime) {
        val all = load()
        // Does nothing while a span is open, so repeated calls never create a second open span.
        if (all.none { it.end == null }) { all.add(ExcusedRange(now, null)); save(all) }
    }

    fun finish(now: LocalDateTime) {
        val all = load()
        val live = all.lastOrNull { it.end == null } ?: return
        live.end = now; save(all)
    }

    /** Whether [date] falls inside any of [ranges] (a pure predicate, independent of [load]). */
    fun contains(date: LocalDateTime, ranges: List<ExcusedRange>, maxDays: Double): Boolean =
        ranges.any { date >= it.start && date < (it.end ?: it.start.plusDaysExact(maxDays)) }

    /** Whether [ranges] overlap the calendar day starting at [dayStart]. */
    fun touchesDay(dayStart: LocalDateTime, ranges: List<ExcusedRange>, maxDays: Double): Boolean =
        ranges.any { it.start < dayStart.plusDays(1) && (it.end ?: it.start.plusDaysExact(maxDays)) > dayStart }
}
