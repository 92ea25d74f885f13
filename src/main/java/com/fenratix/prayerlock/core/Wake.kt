package com.fenratix.prayerlock.core

import java.time.LocalDateTime

/** One instant to wake at; [lockStart] marks that a lock begins at this instant. */
data class Wake(val at: LocalDateTime, val lockStart: Boolean)
