package com.fenratix.prayerlock.core

/** A short Qur'an verse or hadith with its source. */
data class Quote(
    val text: String,
    val source: String,
    val prayers: List<String>, // empty = fits any prayer
)
