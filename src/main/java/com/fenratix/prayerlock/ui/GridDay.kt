package com.fenratix.prayerlock.ui

/**
 * Two days with the same label and marks compare equal.
 */
data class GridDay(val label: String, val marks: List<String>) // one day of the grid: its label and marks
