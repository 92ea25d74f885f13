/*
 * Gets one device location for done. It returns null without permission or a LocationManager, and
 * a cached fix if one is under six hours old. Otherwise it asks the first enabled provider for a
 * fresh fix against a 20-second timeout, falling back to the newest cached fix.
 */
package com.fenratix.prayerlock

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import com.fenratix.lockkit.AppLog
import com.fenratix.lockkit.Perm
import com.fenratix.lockkit.Permissions

object MyLocation {

    fun find(ctx: Context, done: (Location?) -> Unit) {
        if (!Permissions.granted(ctx, Perm.Location)) {
            done(null)
            return
        }
        val lm = ctx.getSystemService(LocationManager::class.java)
        if (lm == null) { done(null); return }

        // This order sets preference: firstOrNull picks network over GPS over passive.
        val providers = listOf(
            LocationManager.NETWORK_PROVIDER,
            LocationManager.GPS_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
        )
        // A provider whose check throws counts as disabled.
        val ready = providers.filter { name ->
            try { lm.isProviderEnabled(name) } catch (e: Throwable) { false }
        }

        val last = ready.mapNotNull { name ->
            try { lm.getLastKnownLocation(name) } catch (e: Throwable) { null }
        }.maxByOrNull { it.time }

        // A cached fix younger than six hours is good enough
        if (last != null && System.currentTimeMillis() - last.time < 6 * 60 * 60 * 1000L) {
            done(last)
            return
        }

        val provider = ready.firstOrNull()
        if (provider == null) { done(last); return }

        // The timeout, the callback and the catch can all reach answer, but only the first call
        // goes on to done.
        var answered = false
        fun answer(spot: Location?) {
            if (answered) return
            answered = true
            done(spot ?: last)
        }
        // After 20,000 ms with no fix, the cached fix or null is delivered, and later arrivals are
        // ignored.
        main.postDelayed({ answer(null) }, 20_000)

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                lm.getCurrentLocation(provider, null, ctx.mainExecutor) { answer(it) }
            } else {
                @Suppress("DEPRECATION")
                lm.requestSingleUpdate(provider, object : LocationListener {
                    override fun onLocationChanged(location: Location) = answer(location)
                    @Deprecated("Deprecated in Android")
                    override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
                    override fun onProviderEnabled(p: String) {}
                    override fun onProviderDisabled(p: String) {}
                }, Looper.getMainLooper())
            }
        } catch (e: Exception) {
            AppLog.write("location failed: ${e.message}")
            // A failed request answers at once, so the pending timeout does nothing.
            answer(null)
        }
    }
}
