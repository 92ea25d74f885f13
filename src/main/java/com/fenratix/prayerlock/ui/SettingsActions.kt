package com.fenratix.prayerlock.ui

import com.fenratix.lockkit.Perm
import com.fenratix.prayerlock.Net

/**
 * The controller interface the settings sections act through.
 */
interface SettingsActions {
    fun importTimetable()
    fun exportHistory()
    fun chooseAdhan()
    fun removeAdhan()
    /**
     * Returns a value directly, while request returns nothing to check.
     */
    fun granted(perm: Perm): Boolean
    fun request(perm: Perm)
    fun calendars(): List<Pair<String, String>>
    /** Place search by name; the result is passed to [done]. */
    fun search(query: String, done: (Net.Place?, String) -> Unit)
    /** Device-location lookup; the result is passed to [done]. */
    fun useMyLocation(done: (Net.Place?, String) -> Unit)
    /**
     * Nullable, so callers must handle a missing name.
     */
    fun adhanName(): String?
    /** Play/stop the adhan preview. */
    fun toggleAdhanPreview(): Boolean
    /** Show the lock screen as a preview. */
    fun previewLock()
    /** Delete the saved timetable. */
    fun clearTimetable()
}
