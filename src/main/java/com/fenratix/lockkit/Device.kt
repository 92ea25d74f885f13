package com.fenratix.lockkit

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.media.AudioManager
import android.os.Build

object Phone {
    /** True while a phone or VoIP call is on. */
    fun inCall(ctx: Context): Boolean {
        val mode = ctx.getSystemService(AudioManager::class.java)?.mode
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION
    }
}

object Alarms {
    /**
     * An exact wake-up at [atEpochMillis]: an alarm clock (shown by the system, opening [show]) for
     * a lock start, exact-while-idle otherwise, and inexact when exact alarms are not allowed.
     */
    fun set(ctx: Context, atEpochMillis: Long, pi: PendingIntent, lockStart: Boolean, show: PendingIntent) {
        val am = ctx.getSystemService(AlarmManager::class.java)
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms() ->
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atEpochMillis, pi)
            lockStart -> am.setAlarmClock(AlarmManager.AlarmClockInfo(atEpochMillis, show), pi)
            else -> am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atEpochMillis, pi)
        }
    }

    fun cancel(ctx: Context, pi: PendingIntent) = ctx.getSystemService(AlarmManager::class.java).cancel(pi)
}

/** Do Not Disturb while a lock shows; the filter it replaced is kept in AppFiles, so a restart can restore it. */
object QuietMode {
    private const val FILE = "quiet.txt"

    val active: Boolean get() = AppFiles.exists(FILE)

    fun begin(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (active || !nm.isNotificationPolicyAccessGranted) return
        AppFiles.writeText(FILE, nm.currentInterruptionFilter.toString())
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        AppLog.write("do not disturb on")
    }

    fun end(ctx: Context) {
        val before = AppFiles.readText(FILE)?.toIntOrNull() ?: NotificationManager.INTERRUPTION_FILTER_ALL
        AppFiles.delete(FILE)
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (nm.isNotificationPolicyAccessGranted) nm.setInterruptionFilter(before)
        AppLog.write("do not disturb restored")
    }
}
