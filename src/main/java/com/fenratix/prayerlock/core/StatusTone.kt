package com.fenratix.prayerlock.core

/** The emphasis level of a status control. */
enum class StatusTone { Normal, Soon, Imminent, Quiet }
