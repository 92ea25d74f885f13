/*
 * Holds one parsed row: optional day and date, its ParsedTime values, and raw text.
 */
package com.fenratix.prayerlock.core

import java.time.LocalDate

data class ParsedRow(
    val day: Int?,
    val date: LocalDate?,
    val times: List<ParsedTime>,
    val raw: String,
)
