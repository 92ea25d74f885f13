/*
 * Turns each day's effective prayer times into lock blocks for a window of days starting today:
 * every block opens a lead before the prayer time and runs a configured length, with Friday Dhuhr
 * using the Jumu'ah length.
 */
package com.fenratix.prayerlock.core

import java.time.LocalDateTime
import java.time.ZoneId

object LockBlocks {
    /** Prayer lock blocks for the next `days`, chronological. Key is "day-prayer". */
    fun upcoming(
        cfg: Config,
        now: LocalDateTime,
        zone: ZoneId = ZoneId.systemDefault(),
        days: Int = 7
    ): List<LockBlock> {
        // The lead and the Jumu'ah length fall back to 5 and 45 minutes when unset.
        val lead = cfg.lockLeadMinutes ?: 5.0
        val out = mutableListOf<LockBlock>()
        for (i in 0 until days) {
            val date = now.toLocalDate().plusDays(i.toLong())
            val t = PrayerTimes.effective(date, cfg, zone)
            PrayerTimes.prayers.forEach { p ->
                val fin = t.final[p] ?: return@forEach
                // Jumu'ah keeps Dhuhr's key, but gets its own title and block length
                val jum = p == "Dhuhr" && t.jumuah
                val minutes = if (jum) cfg.jumuahLockMinutes ?: 45.0 else cfg.lockMinutes
                // With a 5-minute lead and a 13:00 prayer time, a 45-minute Jumu'ah block runs
                // from 12:55 to 13:40.
                val blockStart = fin.plusMinutesExact(-lead)
                val blockEnd = blockStart.plusMinutesExact(minutes)
                // Blocks that have already ended are dropped, while one still running is kept with
                // its original start.
                if (blockEnd > now) {
                    out.add(
                        LockBlock(
                            key = "${Day.key(date)}-$p",
                            title = "${if (jum) "Jumu'ah" else p} (prayer)",
                            start = blockStart,
                            end = blockEnd
                        )
                    )
                }
            }
        }
        return out  // already chronological (days then prayers)
    }
}
