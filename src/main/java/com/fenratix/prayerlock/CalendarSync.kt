package com.fenratix.prayerlock

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract
import com.fenratix.lockkit.AppLog
import com.fenratix.lockkit.JsonStore
import com.fenratix.lockkit.LocalDateTimeIso
import com.fenratix.lockkit.Perm
import com.fenratix.lockkit.Permissions
import com.fenratix.prayerlock.core.Config
import com.fenratix.prayerlock.core.LockBlocks
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.serialization.Serializable

/** Writes the upcoming lock blocks as events into the calendar the user chose. */
object CalendarSync {
    private const val FILE = "calendar.json"

    /** What the last run wrote, so the next one can replace it. */
    @Serializable
    private class Synced(val config: Int, @Serializable(LocalDateTimeIso::class) val at: LocalDateTime, val events: List<Long>)

    /** The device's calendars as (id, name). */
    fun calendars(ctx: Context): List<Pair<String, String>> {
        if (!Permissions.granted(ctx, Perm.Calendar)) return emptyList()
        val cols = arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
        return ctx.contentResolver.query(CalendarContract.Calendars.CONTENT_URI, cols, null, null, null)?.use { c ->
            generateSequence { if (c.moveToNext()) c.getLong(0).toString() to (c.getString(1) ?: "Calendar") else null }.toList()
        }.orEmpty()
    }

    /** Replaces the events written before when the config changed or the last run is 12 hours old. */
    fun refreshIfDue(ctx: Context, cfg: Config) {
        val calendar = cfg.calendarID?.toLongOrNull()
        if (cfg.calendarSync != true || calendar == null || !Permissions.granted(ctx, Perm.Calendar)) return
        val now = PrayerApp.get(ctx).engine.now
        val last = JsonStore.load(FILE, Synced.serializer())
        if (last != null && last.config == cfg.hashCode() && Duration.between(last.at, now).toHours() < 12) return
        val cr = ctx.contentResolver
        last?.events?.forEach { cr.delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, it), null, null) }
        val zone = ZoneId.systemDefault()
        val ids = LockBlocks.upcoming(cfg, now).mapNotNull { block ->
            cr.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
                put(CalendarContract.Events.CALENDAR_ID, calendar)
                put(CalendarContract.Events.TITLE, block.title)
                put(CalendarContract.Events.DTSTART, block.start.atZone(zone).toInstant().toEpochMilli())
                put(CalendarContract.Events.DTEND, block.end.atZone(zone).toInstant().toEpochMilli())
                put(CalendarContract.Events.EVENT_TIMEZONE, zone.id)
            })?.let { ContentUris.parseId(it) }
        }
        JsonStore.save(FILE, Synced(cfg.hashCode(), now, ids), Synced.serializer())
        AppLog.write("calendar: ${ids.size} lock blocks written")
    }
}
