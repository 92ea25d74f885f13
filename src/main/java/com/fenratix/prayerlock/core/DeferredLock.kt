package com.fenratix.prayerlock.core

import com.fenratix.lockkit.LocalDateTimeIso
import java.time.LocalDateTime
import kotlinx.serialization.Serializable

/** A lock that is due but still waiting to be shown; serializable so it can be persisted. */
@Serializable
data class DeferredLock(
    val key: String, val prayer: String, val displayName: String,
    @Serializable(with = LocalDateTimeIso::class) val since: LocalDateTime,
)
