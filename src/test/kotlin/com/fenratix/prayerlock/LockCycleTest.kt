/*
 * Tests what follows once the alarm from Scheduler fires AlarmReceiver: the nudge banner, the
 * overlay lock with its countdown and quiet mode, the strict-mode question, the guardian code and
 * its lockout, deferral during a call, and restoring after a boot or time-zone change. morning()
 * sets a London config at 9:00 on 3 June 2026 and runs Scheduler. TestKit.fireAlarm and
 * untilLocked then move the clock and the app forward alarm by alarm.
 */
package com.fenratix.prayerlock

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.fenratix.lockkit.Guardian
import com.fenratix.prayerlock.core.Day
import com.fenratix.prayerlock.core.History
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** Jobs 11 to 15 and 21: the alarm Scheduler.sync sets fires AlarmReceiver, and the rest follows. */
@RunWith(RobolectricTestRunner::class)
class LockCycleTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val launch = Launch()

    /**
     * All three are getters, so they follow TestKit's current app and clock; today changes when
     * TestKit.now moves.
     */
    private val app get() = TestKit.app
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val today get() = Day.key(TestKit.now)

    /** The app as a user leaves it in the morning: a config, the alarm set on start. */
    private fun morning(strict: Boolean = false, grace: Double = 20.0) {
        // Strict mode and the call grace minutes are set on the copied config before Scheduler
        // runs.
        TestKit.setUp(TestKit.london().copy(strictMode = strict, callGraceMinutes = grace), LocalDateTime.of(2026, 6, 3, 9, 0))
        Scheduler.run(app)
    }


    /**
     * Taps each digit's key by its label, one at a time.
     */
    private fun type(code: String) = code.forEach { rule.onNodeWithText(it.toString()).performClick() }

    @Test
    fun nudgeNotificationCarriesItsTextAndAQuote() {
        morning()
        // The first alarm after 9:00 is the nudge 20 minutes before Dhuhr.
        TestKit.fireAlarm()
        val n = notifications.getNotification(Notifier.BANNER_ID)
        assertEquals("🕌  Dhuhr in 20 minutes — begin wrapping up.", n.extras.getString("android.title"))
        // The quote in the text starts with an opening curly quotation mark.
        assertTrue(n.extras.getCharSequence("android.text")!!.startsWith("“"))
        assertEquals(Notifier.REMINDERS, n.channelId)
    }

    @Test
    fun lockCoversTheScreenCountsDownAndIsKept() {
        // Overlay and policy access are granted so the service can draw the lock and quiet mode
        // can switch to PRIORITY.
        ShadowSettings.setCanDrawOverlays(true)
        notifications.setNotificationPolicyAccessGranted(true)
        morning()
        TestKit.untilLocked()
        // Builds the service from the intent that untilLocked caused to be started, and runs its
        // start command.
        val service = Robolectric.buildService(LockService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle() // the overlay window attaches
        rule.onNodeWithText("Dhuhr").assertExists()
        rule.onNodeWithText("It's time for").assertExists()
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, app.getSystemService(NotificationManager::class.java).currentInterruptionFilter)

        // Moves both TestKit's clock and the looper on by one second, so the countdown ticks once,
        // and returns its text.
        fun second(): String {
            TestKit.now = TestKit.now.plusSeconds(1)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            return LockUi.countdown
        }
        val first = second()
        // The lock lasts 15 minutes, so one second in the countdown reads 14 and some seconds.
        assertTrue(first, first.startsWith("Screen unlocks in 14:"))
        assertNotEquals(first, second())
        rule.onNodeWithText(LockUi.countdown).assertExists()

        // Jumping to the lock end and ticking once ends the lock. The service stops itself, and on
        // destroy the filter goes back to ALL.
        TestKit.now = app.engine.lockEnd!!
        second()
        assertEquals(LockUi.Mode.None, LockUi.mode)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, app.getSystemService(NotificationManager::class.java).currentInterruptionFilter)
        // A lock that runs to its end logs the prayer in today's history.
        assertEquals(listOf("Dhuhr"), History.load()[today])
    }

    @Test
    fun strictModeAsksAndNotYetLocksFiveMoreMinutes() {
        morning(strict = true)
        launch.main()
        TestKit.untilLocked()
        TestKit.fireAlarm()
        rule.onNodeWithText("Did you pray Dhuhr?").assertExists()
        rule.onNodeWithText("Not Yet").performClick()
        assertEquals(LockUi.Mode.Lock, LockUi.mode)
        // Not Yet keeps the lock and moves its end to five minutes from now.
        assertEquals(TestKit.now.plusMinutes(5), app.engine.lockEnd)
        assertNull(History.load()[today])
        // The next alarm asks again. This time Yes ends the lock and logs Dhuhr.
        TestKit.fireAlarm()
        rule.onNodeWithText("Yes, I Prayed").performClick()
        assertEquals(LockUi.Mode.None, LockUi.mode)
        assertEquals(listOf("Dhuhr"), History.load()[today])
    }

    @Test
    fun guardianCodeEndsTheLockEarlyAfterWrongAndTooManyTries() {
        morning()
        // The guardian code is set before launch, so the lock screen offers the emergency entry.
        Guardian.set("135790")
        launch.main()
        TestKit.untilLocked()
        rule.onNodeWithText("Emergency? Enter your guardian's code").performClick()
        type("111111")
        rule.onNodeWithText("That code didn't work").assertExists()
        // Four more wrong tries, five in all, trigger the lockout. The correct code is then
        // refused.
        repeat(4) { type("111111") }
        type("135790")
        rule.onNodeWithText("Too many tries. Try again in 5 minutes").assertExists()
        assertEquals(LockUi.Mode.Lock, LockUi.mode)
        // The lockout runs on looper time, which is idled five minutes while TestKit.now stays
        // put. After that the correct code is accepted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        type("135790")
        assertEquals(LockUi.Mode.None, LockUi.mode)
        // Ending early logs nothing, and the next alarm does not lock again.
        assertNull(History.load()[today])
        TestKit.fireAlarm()
        assertEquals(LockUi.Mode.None, LockUi.mode)
    }

    @Test
    fun aCallDefersTheLockUntilItEnds() {
        morning()
        val audio = app.getSystemService(AudioManager::class.java)
        // A call in progress when the lock is due defers it. The banner instead says the lock
        // waits for the call to end.
        audio.mode = AudioManager.MODE_IN_CALL
        TestKit.untilLocked()
        assertEquals(LockUi.Mode.None, LockUi.mode)
        assertEquals("🕌  Dhuhr locks when your call ends",
            notifications.getNotification(Notifier.BANNER_ID).extras.getString("android.title"))
        audio.mode = AudioManager.MODE_NORMAL
        TestKit.fireAlarm()
        assertEquals(LockUi.Mode.Lock, LockUi.mode)
        // After the call, the lock runs its full 15 minutes from the moment it starts.
        assertEquals(TestKit.now.plusMinutes(15), app.engine.lockEnd)
    }

    @Test
    fun bootAndZoneChangeSetTheAlarmAgainAndBringARunningLockBack() {
        morning()
        TestKit.untilLocked()
        val am = app.getSystemService(AlarmManager::class.java)
        // Cancelling every alarm and resetting the mode leaves what a fresh process after reboot
        // would see. The boot broadcast must bring back both the lock and an alarm.
        shadowOf(am).scheduledAlarms.forEach { am.cancel(it.operation!!) }
        LockUi.mode = LockUi.Mode.None // what a new process starts with
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LockUi.Mode.Lock, LockUi.mode)
        assertEquals("Dhuhr", LockUi.prayer)
        assertNotNull(shadowOf(am).peekNextScheduledAlarm())

        // The default zone is saved and restored in finally, so a failed check does not leave
        // Karachi time for later tests.
        val zone = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Karachi"))
            app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(ZoneId.of("Asia/Karachi"), app.engine.zone)
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
