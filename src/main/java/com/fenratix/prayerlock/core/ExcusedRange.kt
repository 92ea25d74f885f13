package com.fenratix.prayerlock.core

import com.fenratix.lockkit.LocalDateTimeIso
import java.time.LocalDateTime
import kotlinx.serialization.Serializable

/** An excused span; end == null while it is still open. [Excused.current] closes an open span
 *  once it has run its maximum number of days. */
@Serializable data class ExcusedRange(
    @Serializable(LocalDateTimeIso::class) var start: LocalDateTime,
    @Serializable(LocalDateTimeIso::class) var end: LocalDateTime? = null,
)
