package com.fenratix.prayerlock.core

import java.time.LocalDateTime

/**
 * Resolved timings for a single day.
 */
data class DayTimes(
    val waqt: Map<String, LocalDateTime>,
    val final: Map<String, LocalDateTime>,
    val jumuah: Boolean,
)
