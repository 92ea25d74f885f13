package com.fenratix.prayerlock

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.fenratix.prayerlock.core.BannerStyle
import com.fenratix.prayerlock.core.Quote

object Notifier {
    const val REMINDERS = "reminders"
    const val URGENT = "urgent"
    const val LOCK = "lock"
    const val BANNER_ID = 1
    const val LOCK_ID = 2

    fun channels(ctx: Context) {
        ctx.getSystemService(NotificationManager::class.java).createNotificationChannels(listOf(
            NotificationChannel(REMINDERS, "Reminders", NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(URGENT, "Last-minute reminders", NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel(LOCK, "Prayer lock", NotificationManager.IMPORTANCE_LOW),
        ))
    }

    fun openApp(ctx: Context): PendingIntent = PendingIntent.getActivity(
        ctx, 0, Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE,
    )

    /** A reminder: Normal goes to the reminders channel, Urgent and Critical to the high-importance one. */
    fun banner(ctx: Context, message: String, quote: Quote?, style: BannerStyle) {
        val text = quote?.let { "“${it.text}” ${it.source}" }
        val n = Notification.Builder(ctx, if (style == BannerStyle.Normal) REMINDERS else URGENT)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(message)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setCategory(if (style == BannerStyle.Critical) Notification.CATEGORY_ALARM else Notification.CATEGORY_REMINDER)
            .setContentIntent(openApp(ctx))
            .setAutoCancel(true)
            .build()
        ctx.getSystemService(NotificationManager::class.java).notify(BANNER_ID, n)
    }

    /** LockService's foreground notification. */
    fun lock(ctx: Context): Notification = Notification.Builder(ctx, LOCK)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(if (LockUi.mode == LockUi.Mode.Strict) "Did you pray ${LockUi.prayer}?" else "${LockUi.prayer} — screen locked")
        .setContentIntent(openApp(ctx))
        .setOngoing(true)
        .build()
}
