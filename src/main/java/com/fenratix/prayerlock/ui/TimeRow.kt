package com.fenratix.prayerlock.ui

import java.time.LocalDateTime

/**
 * One line of today: the prayer name, the time, optionally when it starts, and
 * whether it is the next one.
 */
data class TimeRow(val name: String, val time: LocalDateTime, val starts: LocalDateTime?, val isNext: Boolean)
