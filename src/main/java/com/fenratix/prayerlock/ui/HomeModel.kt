/*
 * HomeModel is an immutable snapshot of everything the home screen shows, built in one pass by
 * from(). That call reads the engine's active config and today's Day, and it reloads the History,
 * Marks and Excused stores on every call. From these it derives the prayer time rows, a seven-day
 * grid of marks and the prayers that can be marked now, then copies engine flags such as pause,
 * travel and lock state. No state is kept between calls.
 */
package com.fenratix.prayerlock.ui

import com.fenratix.prayerlock.core.CalcMethod
import com.fenratix.prayerlock.core.Day
import com.fenratix.prayerlock.core.Engine
import com.fenratix.prayerlock.core.Excused
import com.fenratix.prayerlock.core.Hijri
import com.fenratix.prayerlock.core.History
import com.fenratix.prayerlock.core.Marks
import com.fenratix.prayerlock.core.PrayerTimes
import com.fenratix.prayerlock.core.StatusTone
import java.time.Duration
import java.time.LocalDateTime

data class HomeModel(
    val location: String,
    val method: String,
    val hijri: String,
    val ramadan: Boolean,
    val now: LocalDateTime,
    val next: Pair<String, LocalDateTime>?,
    val lockLead: Double,
    val tone: StatusTone,
    val rows: List<TimeRow>,
    val suhoorIftar: Pair<LocalDateTime, LocalDateTime>?,   // suhoor, iftar
    val streak: Int,
    val grid: List<GridDay>,
    val pausedUntil: LocalDateTime?,
    val excused: Boolean,
    val travellingUntil: LocalDateTime?,
    val travelName: String?,
    val deferred: String?,
    val markable: List<Markable>,
    val excusedMaxDays: Int,
    val combine: Boolean,
    val locked: Boolean
) {
    companion object {
        fun from(engine: Engine, now: LocalDateTime, tone: StatusTone = StatusTone.Normal): HomeModel {
            val cfg = engine.activeConfig()
            val day = engine.today()
            val next = engine.nextPrayer(now)
            // First prayer whose final time is still ahead of now
            val nextName = PrayerTimes.prayers.firstOrNull { name -> day.final[name]?.isAfter(now) == true }
            val rows = listOf("Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha").mapNotNull { name ->
                val f = day.final[name] ?: return@mapNotNull null
                val w = day.waqt[name]
                val label = if (name == "Dhuhr" && day.jumuah) "Jumu'ah" else name
                // The waqt time is shown beside the final time only when the two differ by more
                // than 30 seconds in either direction. For example, final 12:05:00 and waqt
                // 12:05:20 differ by 20 s, so it passes null.
                TimeRow(label, f, w?.takeIf { Duration.between(it, f).abs().seconds > 30 }, name == nextName)
            }
            val ramadan = Hijri.isRamadan(now.toLocalDate())
            // Suhoor and iftar come from the waqt times of Fajr and Maghrib, not from the final
            // times used in the rows.
            val suhoor = day.waqt["Fajr"]; val iftar = day.waqt["Maghrib"]
            val history = History.load(); val marks = Marks.load(); val excusedRanges = Excused.load()
            // An unset limit falls back to 15 days. The same value feeds the excused check and
            // excusedMaxDays, which truncates it with toInt.
            val maxDays = cfg.excusedMaxDays ?: 15.0
            // Offsets 6 down to 0 give seven days ordered oldest first and ending today. Each day
            // is tested for excusal at its start of day.
            val grid = (6 downTo 0).map { off ->
                val d = now.toLocalDate().minusDays(off.toLong()); val dt = d.atStartOfDay()
                val excusedDay = Excused.touchesDay(dt, excusedRanges, maxDays)
                GridDay(
                    label = d.format(weekday),
                    marks = PrayerTimes.prayers.map { p -> History.gridMark(p, Day.key(d), history, marks, excusedDay) }
                )
            }
            val today = Day.key(now)
            // A prayer is markable once its waqt has arrived, unless today's lock for it, keyed as
            // "date-prayer", is already in completedLocks.
            val markable = PrayerTimes.prayers.mapIndexedNotNull { i, p ->
                val pt = day.waqt[p]; if (pt == null || pt.isAfter(now)) return@mapIndexedNotNull null
                if (engine.completedLocks.contains("$today-$p")) return@mapIndexedNotNull null
                // This local next is the following prayer's name. A prayer is overdue once that
                // prayer's waqt is reached, and the last prayer in the list has no successor, so
                // it is never overdue.
                val next = PrayerTimes.prayers.getOrNull(i + 1); val nextT = next?.let { day.waqt[it] }
                val overdue = nextT != null && !now.isBefore(nextT)
                Markable(p, if (p == "Dhuhr" && day.jumuah) "Jumu'ah" else p, overdue)
            }
            return HomeModel(
                location = cfg.locationName.ifEmpty { "Not set up" },
                method = CalcMethod.summary(cfg),
                hijri = Hijri.format(now.toLocalDate()),
                ramadan = ramadan, now = now, next = next,
                lockLead = cfg.lockLeadMinutes ?: 5.0, tone = tone, rows = rows,
                suhoorIftar = if (ramadan && cfg.ramadanMode != false && suhoor != null && iftar != null) suhoor to iftar else null,
                streak = engine.streak(),
                grid = grid,
                pausedUntil = engine.prefs.pausedUntil?.takeIf { it.isAfter(now) },
                excused = engine.isExcused(now),
                travellingUntil = engine.prefs.travellingUntil?.takeIf { it.isAfter(now) },
                travelName = engine.state.travelName,
                deferred = engine.deferredLock?.displayName,
                markable = markable,
                excusedMaxDays = maxDays.toInt(),
                combine = cfg.combineWhenTravelling == true,
                locked = engine.lockEnd != null
            )
        }
    }
}
