/*
 * Packages a receiver as a no-argument function value; calling it runs importTimetable on that
 * receiver.
 */
package com.fenratix.prayerlock.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [SettingsActions.importTimetable]. */
internal class HistorySectionImportTimetable(receiver: Any?) : FunctionReferenceImpl(
    0, receiver, SettingsActions::class.java, "importTimetable", "importTimetable()V", 0
), () -> Any? {
    /**
     * The cast fails for any receiver that does not implement SettingsActions.
     */
    override fun invoke() {
        (boundReceiver as SettingsActions).importTimetable()
    }
}
