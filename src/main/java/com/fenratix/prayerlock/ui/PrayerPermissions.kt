package com.fenratix.prayerlock.ui

import com.fenratix.lockkit.Perm
import com.fenratix.lockkit.PermItem

/** What the app asks for on the first run, in this order, each with its reason. */
val prayerPermissions: List<PermItem> = listOf(
    PermItem(Perm.Notifications, "Reminders", "PrayerLock reminds you before each prayer, so the lock never takes you by surprise."),
    PermItem(Perm.Overlay, "Display over other apps", "At prayer time the lock covers whatever app is open."),
    PermItem(Perm.ExactAlarms, "Alarms on time", "Locks and reminders start on the minute, not whenever the phone gets round to it."),
    PermItem(Perm.Location, "Location", "Prayer times depend on where you are. Your position is used to find your city."),
    PermItem(Perm.DoNotDisturb, "Do Not Disturb", "Your phone stays quiet while the screen is locked for prayer."),
    PermItem(Perm.Calendar, "Calendar", "If you like, the lock times go into a calendar of yours."),
)
