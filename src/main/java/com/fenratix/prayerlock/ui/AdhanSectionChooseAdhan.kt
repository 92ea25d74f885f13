/*
 * Wraps a receiver as a no-argument function value; calling it runs that receiver's chooseAdhan.
 */
package com.fenratix.prayerlock.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [SettingsActions.chooseAdhan]. */
internal class AdhanSectionChooseAdhan(receiver: Any?) : FunctionReferenceImpl(
    0, receiver, SettingsActions::class.java, "chooseAdhan", "chooseAdhan()V", 0
), () -> Any? {
    /**
     * The receiver must implement SettingsActions, or this cast throws.
     */
    override fun invoke() {
        (boundReceiver as SettingsActions).chooseAdhan()
    }
}
