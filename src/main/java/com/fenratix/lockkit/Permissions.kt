package com.fenratix.lockkit

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

enum class Perm { Notifications, Overlay, ExactAlarms, Location, DoNotDisturb, Calendar }

/** A permission as the app explains it. */
data class PermItem(val perm: Perm, val title: String, val reason: String)

object Permissions {
    fun granted(ctx: Context, perm: Perm): Boolean = when (perm) {
        Perm.Notifications -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) has(ctx, Manifest.permission.POST_NOTIFICATIONS)
            else ctx.getSystemService(NotificationManager::class.java).areNotificationsEnabled()
        Perm.Overlay -> Settings.canDrawOverlays(ctx)
        Perm.ExactAlarms -> Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ctx.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()
        Perm.Location -> has(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) || has(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
        Perm.DoNotDisturb -> ctx.getSystemService(NotificationManager::class.java).isNotificationPolicyAccessGranted
        Perm.Calendar -> has(ctx, Manifest.permission.READ_CALENDAR) && has(ctx, Manifest.permission.WRITE_CALENDAR)
    }

    /** Asks for [perm]: the runtime permission dialog, or the system settings screen that grants it. */
    fun request(activity: Activity, perm: Perm) {
        val runtime = when (perm) {
            Perm.Notifications -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(Manifest.permission.POST_NOTIFICATIONS) else null
            Perm.Location -> arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
            Perm.Calendar -> arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
            else -> null
        }
        if (runtime != null) { activity.requestPermissions(runtime, perm.ordinal); return }
        val pkg = Uri.parse("package:${activity.packageName}")
        activity.startActivity(when (perm) {
            Perm.Overlay -> Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkg)
            Perm.ExactAlarms -> Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, pkg)
            Perm.DoNotDisturb -> Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
            else -> appInfo(activity)
        })
    }

    /** The system screen with this app's details. */
    fun appInfo(ctx: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))

    private fun has(ctx: Context, name: String) = ctx.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED
}
