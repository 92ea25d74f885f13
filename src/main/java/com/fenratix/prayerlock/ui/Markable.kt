/*
 * Value type pairing a prayer and a label with a qada flag.
 */
package com.fenratix.prayerlock.ui

data class Markable(val prayer: String, val label: String, val qada: Boolean)
