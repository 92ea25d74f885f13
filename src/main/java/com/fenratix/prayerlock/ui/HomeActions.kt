package com.fenratix.prayerlock.ui

/**
 * Actions the Home dashboard reports back to its host.
 */
interface HomeActions {
    /** Mark [prayer] as prayed; [qada] marks it as a make-up of a missed prayer. */
    fun markPrayed(prayer: String, qada: Boolean)
    /** Pause locking for [days]. */
    fun pause(days: Int?)
    /** Travelling for [days]. */
    fun travel(days: Int?)
    /** Set whether the user is excused. */
    fun excused(on: Boolean)
    /** Open the settings. */
    fun openSettings()
    /** Show the lock screen as a preview. */
    fun previewLock()
}
