/*
 * Tests three lockkit helpers that the lock jobs depend on: Alarms choosing the alarm kind,
 * AppFiles stamps with the JsonStore fallback for unreadable JSON, and QuietMode swapping the
 * interruption filter. Each test drives the Robolectric shadow of a system service directly, so no
 * activity or UI is involved. Files and clock come from TestKit.app.
 */
package com.fenratix.lockkit

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import com.fenratix.prayerlock.TestKit
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** The kit's rules that the jobs rest on: alarm kinds, stored files, quiet mode. */
@RunWith(RobolectricTestRunner::class)
class LockKitTest {
    /**
     * A getter rather than a stored value, so each use reads whatever application TestKit holds
     * for the current test.
     */
    private val ctx get() = TestKit.app

    /**
     * Each code gives a distinct request code and action, so the PendingIntents stay separate, and
     * calling pi(n) again yields one that matches the earlier one. pi(9) is reused only as the
     * show intent.
     */
    private fun pi(code: Int) = PendingIntent.getBroadcast(ctx, code, Intent("test$code"), PendingIntent.FLAG_IMMUTABLE)

    @Test
    fun lockStartsAreAlarmClocksOthersExactAndAllInexactWithoutPermission() {
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        // The permission is switched on for the first two calls and off for the third. This checks
        // that losing it turns even a lock start into an inexact alarm.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        Alarms.set(ctx, 1_000, pi(1), lockStart = true, show = pi(9))
        Alarms.set(ctx, 2_000, pi(2), lockStart = false, show = pi(9))
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        Alarms.set(ctx, 3_000, pi(3), lockStart = true, show = pi(9))
        // Sorting by trigger time puts the 1000, 2000 and 3000 ms alarms into lock, other and
        // inexact, in that order.
        val (lock, other, inexact) = alarms.scheduledAlarms.sortedBy { it.triggerAtMs }
        assertNotNull(lock.alarmClockInfo)
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, other.windowLengthMs)
        assertNull(inexact.alarmClockInfo)
        assertNotEquals(ShadowAlarmManager.WINDOW_EXACT, inexact.windowLengthMs)
        // A freshly built pi(2) has the same code and action, so it cancels the 2000 ms alarm and
        // leaves two alarms.
        Alarms.cancel(ctx, pi(2))
        assertEquals(2, alarms.scheduledAlarms.size)
    }

    @Test
    fun stampsFollowTheContentAndUnreadableFilesFallBackToTheDefault() {
        // Before any write the file has no stamp, so stamp returns null.
        assertNull(AppFiles.stamp("x.json"))
        AppFiles.writeText("x.json", "[1]")
        val first = AppFiles.stamp("x.json")
        AppFiles.writeText("x.json", "[2]")
        assertNotEquals(first, AppFiles.stamp("x.json"))
        AppFiles.writeText("x.json", "{broken")
        // The broken JSON makes read return the default lambda's list. The next line checks that
        // the failure was also logged to log.txt.
        assertEquals(listOf(9), JsonStore.read("x.json", ListSerializer(Int.serializer())) { listOf(9) })
        assertTrue(AppFiles.readText("log.txt")!!.contains("couldn't read x.json"))
    }

    @Test
    fun quietModeNeedsPolicyAccessAndRestoresTheFilterItReplaced() {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        QuietMode.begin(ctx)
        // Without policy access, begin changes nothing and active stays false.
        assertFalse(QuietMode.active)
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        // The filter starts as ALARMS rather than ALL, so end must restore the earlier value, not
        // reset to a fixed one.
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS)
        QuietMode.begin(ctx)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.currentInterruptionFilter)
        QuietMode.end(ctx)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, nm.currentInterruptionFilter)
        assertFalse(QuietMode.active)
    }
}
