package com.fenratix.prayerlock.core

import java.time.LocalDateTime

/** One lock block: a unique key, a title, and exact start/end times. */
data class LockBlock(val key: String, val title: String, val start: LocalDateTime, val end: LocalDateTime)
