package com.fenratix.prayerlock.core

import java.time.LocalDateTime
import kotlin.math.roundToLong

/** Day/minute arithmetic helpers for fractional (Double) day and minute offsets. */
fun LocalDateTime.plusDaysExact(days: Double): LocalDateTime =
    plusSeconds((days * 86400.0).roundToLong())

/**
 * Truncates to whole nanoseconds, unlike plusDaysExact, which rounds to the nearest second.
 */
fun LocalDateTime.plusMinutesExact(minutes: Double): LocalDateTime =
    plusNanos((minutes * 60_000_000_000.0).toLong())
