package com.fenratix.prayerlock

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.fenratix.lockkit.Alarms
import com.fenratix.lockkit.AppLog
import com.fenratix.lockkit.QuietMode
import com.fenratix.prayerlock.core.Engine
import com.fenratix.prayerlock.core.Quotes

import java.time.ZoneId

/**
 * Drives [Engine.tick] and keeps the lock overlay, the next alarm and the calendar refresh in step with the engine.
 */
object Scheduler {

    fun run(ctx: Context) {
        // Sync still runs after a failed tick, so the overlay and alarm follow whatever state the
        // engine holds.
        try { PrayerApp.get(ctx).engine.tick() } catch (e: Exception) { AppLog.write("tick failed: ${e.message}") }
        sync(ctx)
    }

    fun sync(ctx: Context) {
        val engine = PrayerApp.get(ctx).engine
        restoreUi(engine)
        // Keep the lock service up while an overlay is shown; otherwise end quiet mode once no service is left
        // running to end it.
        if (LockUi.mode != LockUi.Mode.None) LockService.start(ctx, false)
        else if (QuietMode.active && LockService.instance == null) QuietMode.end(ctx)
        // The same request code and intent resolve to the same PendingIntent, so set replaces and
        // cancel removes the earlier alarm.
        val pi = PendingIntent.getBroadcast(ctx, 1, Intent(ctx, AlarmReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The wake time is local, so it is converted through the system zone into epoch
        // milliseconds.
        val wake = engine.nextWake()
        if (wake == null) Alarms.cancel(ctx, pi)
        else Alarms.set(ctx, wake.at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                        pi, wake.lockStart, Notifier.openApp(ctx))
        CalendarSync.refreshIfDue(ctx, engine.config)
    }

    /**
     * Makes the overlay match the engine's lock or strict-prompt state, and clears it when neither is pending.
     */
    fun restoreUi(engine: Engine) {
        val lockEnd = engine.lockEnd
        val strict = engine.strictPending
        // An active lock takes precedence over a strict prompt.
        if (lockEnd != null) {
            // The overlay is only re-shown when its mode differs, so repeated syncs don't rebuild
            // it.
            if (LockUi.mode != LockUi.Mode.Lock)
                // The stored quote is used when it is found. Otherwise a quote is picked by the
                // prayer name's first word.
                LockUi.show(engine.lockPrayer, Quotes.find(engine.state.lockQuote)
                                ?: Quotes.pick(engine.lockPrayer.split(' ')[0]), lockEnd)
            return
        }
        if (strict != null) {
            if (LockUi.mode != LockUi.Mode.Strict) LockUi.ask(strict.displayName)
            return
        }
        if (LockUi.mode != LockUi.Mode.None) LockUi.mode = LockUi.Mode.None  // no active lock/strict anywhere
    }
}
