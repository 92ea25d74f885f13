/*
 * Turns a receiver into a one-argument Perm callback that passes the Perm on to its request.
 */
package com.fenratix.prayerlock.ui

import com.fenratix.lockkit.Perm
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [SettingsActions.request]. */
internal class PermissionsSectionRequest(receiver: Any?) : FunctionReferenceImpl(
    1, receiver, SettingsActions::class.java, "request", "request(Lcom/fenratix/lockkit/Perm;)V", 0
), (Perm) -> Any? {
    /**
     * This cast needs a SettingsActions receiver.
     */
    override fun invoke(p0: Perm) {
        (boundReceiver as SettingsActions).request(p0)
    }
}
