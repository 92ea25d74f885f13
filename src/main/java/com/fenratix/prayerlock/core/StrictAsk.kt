package com.fenratix.prayerlock.core

import kotlinx.serialization.Serializable

/**
 * A strict-mode exemption request the page is waiting on.
 *
 * [key] identifies which ask on which page, so several asks can be watched at
 * once without one replacing another.
 */
@Serializable
data class StrictAsk(
    val key: String,
    /** The family member the request is addressed to, or null. */
    val partner: String? = null,
    /** The name shown on the card for whoever was asked. */
    val displayName: String,
)
