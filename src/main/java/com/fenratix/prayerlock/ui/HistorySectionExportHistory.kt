/*
 * Turns a receiver into a no-argument callback that runs its exportHistory, as a bound method
 * reference does.
 */
package com.fenratix.prayerlock.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [SettingsActions.exportHistory]. */
internal class HistorySectionExportHistory(receiver: Any?) : FunctionReferenceImpl(
    0, receiver, SettingsActions::class.java, "exportHistory", "exportHistory()V", 0
), () -> Any? {
    /**
     * Any receiver other than a SettingsActions fails this cast.
     */
    override fun invoke() {
        (boundReceiver as SettingsActions).exportHistory()
    }
}
