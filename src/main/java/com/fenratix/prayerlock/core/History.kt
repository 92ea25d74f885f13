package com.fenratix.prayerlock.core

import com.fenratix.lockkit.AppFiles
import com.fenratix.lockkit.AppLog
import com.fenratix.lockkit.lockJson
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Persistence for the app's prayer history and completed keys, plus the
 * report-card stats (streak, the "P ✓/q/·/–" grid marks, CSV export).
 */
object History {
    // --- storage ------------------------------------------------------------

    /** History: date key → prayer names completed that day (on time or qaḍāʼ). */
    fun load(): MutableMap<String, MutableList<String>> {
        // A missing file means no history yet, so this returns an empty, writable map.
        val text = AppFiles.readText("history.json") ?: return mutableMapOf()
        return try {
            lockJson.decodeFromString<Map<String, List<String>>>(text)
                .mapValues { (_, v) -> v.toMutableList() }.toMutableMap()
        } catch (e: Exception) {
            AppLog.write("couldn't read history.json: ${e.message}")
            mutableMapOf()
        }
    }

    fun save(h: Map<String, List<String>>) {
        AppFiles.writeText("history.json", lockJson.encodeToString(h))
    }

    fun loadCompleted(): MutableSet<String> {
        val text = AppFiles.readText("state.json") ?: return mutableSetOf()
        return try {
            lockJson.decodeFromString<List<String>>(text).toMutableSet()
        } catch (e: Exception) {
            AppLog.write("couldn't read state.json: ${e.message}")
            mutableSetOf()
        }
    }

    fun saveCompleted(keys: Collection<String>) {
        AppFiles.writeText("state.json", lockJson.encodeToString(keys.toList()))
    }

    // --- derived stats ------------------------------------------------------

    /**
     * Consecutive logged days, counting back from today. An unfinished today
     * doesn't break the streak (the day isn't over). Excused days pass it
     * without counting and without breaking it.
     */
    fun streak(now: LocalDateTime, excusedMaxDays: Double): Int {
        val h = load()
        val runs = Excused.load()
        var d = now.toLocalDate()
        // Start from yesterday when today has nothing logged, so an unfinished today does not end
        // the streak at zero.
        if (h[Day.key(d)].isNullOrEmpty()) d = d.minusDays(1)
        var n = 0
        // Limits the walk back to 5000 days, so a longer streak reports at most 5000.
        repeat(5000) {
            val key = Day.key(d)
            if (!h[key].isNullOrEmpty()) {
                n++
            } else if (!Excused.touchesDay(d.atStartOfDay(), runs, excusedMaxDays)) {
                // an excused day is neutral: no count, but the streak survives it
                return n
            }
            d = d.minusDays(1)
        }
        return n
    }

    /**
     * What the report card draws for a day × prayer cell: the cell letter plus a
     * mark. "✓" prayed, "q" fulfilled late (marked as qaḍāʼ), "·" missed, "–"
     * excused.
     */
    fun gridMark(
        prayer: String,
        day: String,
        history: Map<String, List<String>>,
        marks: Map<String, Map<String, String>>,
        excused: Boolean
    ): String {
        val letter = prayer.substring(0, 1)
        return when {
            // The qaḍāʼ mark is checked before history, so a late completion shows "q" rather than
            // "✓".
            marks[day]?.get(prayer) == "qada" -> "${letter}q"
            history[day]?.contains(prayer) == true -> "$letter✓"
            excused -> "$letter–"
            else -> "$letter·"
        }
    }

    /**
     * CSV of every logged completion plus unlogged past prayers that fall in an
     * excused range (day, prayer, status). Status comes from the day's marks;
     * entries without a mark count as "locked".
     */
    fun csv(cfg: Config, now: LocalDateTime, zone: ZoneId = ZoneId.systemDefault()): String {
        val h = load()
        val marks = Marks.load()
        val runs = Excused.load()
        val excusedWindow = cfg.excusedMaxDays ?: 15.0
        // rows are tagged with the prayer's position in the day, so the export
        // is sorted by day and then by prayer order
        data class Row(val day: String, val order: Int, val line: String)
        val rows = mutableListOf<Row>()
        h.forEach { (day, prayed) ->
            prayed.forEach { p ->
                val status = marks[day]?.get(p) ?: "locked"
                // indexOf gives -1 for a name not in PrayerTimes.prayers, so such rows sort before
                // known prayers on that day.
                rows.add(Row(day, PrayerTimes.prayers.indexOf(p), "$day,$p,$status"))
            }
        }
        if (runs.isNotEmpty()) {
            // Walk every day from the earliest excused run start through today, because today's
            // start is never after now.
            var date = runs.minOf { it.start }.toLocalDate()
            while (!date.atStartOfDay().isAfter(now)) {
                val key = Day.key(date)
                val fin = PrayerTimes.effective(date, cfg, zone).final
                PrayerTimes.prayers.forEachIndexed { order, p ->
                    val t = fin[p] ?: return@forEachIndexed
                    // Prayers not yet due are not exported as excused.
                    if (t > now) return@forEachIndexed
                    // Logged prayers were already added from history, so skipping them avoids
                    // duplicate rows.
                    if (h[key]?.contains(p) == true) return@forEachIndexed
                    if (Excused.contains(t, runs, excusedWindow))
                        rows.add(Row(key, order, "$key,$p,excused"))
                }
                date = date.plusDays(1)
            }
        }
        return buildString {
            append("date,prayer,status\n")
            rows.sortedWith(compareBy<Row> { it.day }.thenBy { it.order })
                .forEach { append(it.line).append('\n') }
        }
    }
}
