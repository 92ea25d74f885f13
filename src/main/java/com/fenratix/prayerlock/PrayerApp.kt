/*
 * Creates one shared Engine on first use, wiring in a clock, call detection, main-thread posting
 * and travel lookup. onCreate sets up the app's file area and notification channels, and
 * refreshZone points the engine at the current system zone.
 */
package com.fenratix.prayerlock

import android.app.Application
import android.content.Context

import com.fenratix.lockkit.AppFiles
import com.fenratix.lockkit.Phone
import com.fenratix.prayerlock.core.Engine

import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId

/** Application singleton holding the shared [Engine]. */
class PrayerApp : Application() {
    val host by lazy { AndroidHost(this) }
    val engine by lazy {
        Engine(host).apply {
            // Here zone is the Engine's own property, via apply, so the clock follows later zone
            // changes.
            clock = { LocalDateTime.now(zone) }                // injectable clock (see Engine)
            callCheck = { Phone.inCall(this@PrayerApp) }
            post = { run -> main.post { run() } }
            travelLookup = { cb -> Net.travelLocation(cb) }
        }
    }

    override fun onCreate() {
        super.onCreate()
        AppFiles.init("PrayerLock", File(filesDir, "prayerlock"))
        Notifier.channels(this)
    }

    /**
     * The clock reads zone on every call, so a new zone applies without rebuilding the engine.
     */
    fun refreshZone() { engine.zone = ZoneId.systemDefault(); engine.forgetDay() }

    companion object {
        /**
         * The cast throws if the application object is not a PrayerApp.
         */
        fun get(ctx: Context): PrayerApp = ctx.applicationContext as PrayerApp
    }
}
