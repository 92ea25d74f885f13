package com.fenratix.prayerlock.core

import com.fenratix.lockkit.LocalDateTimeIso
import java.time.LocalDateTime
import kotlinx.serialization.Serializable

/**
 * The autosaved runtime state of the app, serialized with kotlinx.serialization.
 */
@Serializable
class RuntimeState(
    /** The fixed end of the active lock, or null. */
    @Serializable(with = LocalDateTimeIso::class) var lockEnd: LocalDateTime? = null,
    var lockPrayer: String = "",
    var lockQuote: String? = null,
    /** The key of the prayer currently pending, or null. */
    var pendingKey: String? = null,
    /** The pending combined-prayer key, or null. */
    var combinedPending: String? = null,
    var deferred: DeferredLock? = null,
    var strict: StrictAsk? = null,
    /** The nudges already fired, so none is fired twice. */
    var firedNudges: MutableSet<String> = mutableSetOf(),
    /** The place resolved by travel mode. */
    var travelLat: Double? = null,
    var travelLon: Double? = null,
    var travelName: String? = null,
    /** When the last geo check ran. */
    @Serializable(with = LocalDateTimeIso::class) var lastGeoCheck: LocalDateTime? = null,
)
