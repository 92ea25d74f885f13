package com.fenratix.prayerlock.core

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.tan

/**
 * Offline prayer time calculator.
 *
 * The fixed timetable still wins when today has an entry for a prayer.
 */
object PrayerTimes {

    val prayers = listOf("Fajr", "Dhuhr", "Asr", "Maghrib", "Isha")

    // ---------------------------------------------------------------- maths

    private fun dsin(d: Double) = sin(d * PI / 180.0)
    private fun dcos(d: Double) = cos(d * PI / 180.0)
    private fun dtan(d: Double) = tan(d * PI / 180.0)
    private fun darcsin(x: Double) = asin(x) * 180.0 / PI
    private fun darccos(x: Double) = acos(x) * 180.0 / PI
    private fun darccot(x: Double) = atan2(1.0, x) * 180.0 / PI
    private fun darctan2(y: Double, x: Double) = atan2(y, x) * 180.0 / PI

    private fun fixAngle(a: Double): Double {
        // Kotlin % keeps the sign of the dividend, so negatives are lifted into range.
        var v = a % 360.0
        if (v < 0) v += 360.0
        return v
    }

    private fun fixHour(h: Double): Double {
        var v = h % 24.0
        if (v < 0) v += 24.0
        return v
    }

    /** Julian date for the given calendar day. */
    private fun julian(year: Int, month: Int, day: Int): Double {
        var y = year.toDouble()
        var m = month.toDouble()
        // January and February count as months 13 and 14 of the previous year.
        if (m <= 2) { y -= 1; m += 12 }
        val a = floor(y / 100.0)
        val b = 2.0 - a + floor(a / 4.0)
        return floor(365.25 * (y + 4716.0)) + floor(30.6001 * (m + 1.0)) + day.toDouble() +
            b - 1524.5
    }

    /** Sun declination (deg) and equation-of-time (hours) at a given Julian date. */
    private fun sunPosition(jd: Double): Pair<Double, Double> {
        val D = jd - 2451545.0
        val g = fixAngle(357.529 + 0.98560028 * D)
        val q = fixAngle(280.459 + 0.98564736 * D)
        val L = fixAngle(q + 1.915 * dsin(g) + 0.020 * dsin(2 * g))
        val e = 23.439 - 0.00000036 * D
        val d = darcsin(dsin(e) * dsin(L))
        var ra = darctan2(dcos(e) * dsin(L), dcos(L)) / 15.0
        ra = fixHour(ra)
        val eq = q / 15.0 - ra
        // The equation of time is wrapped into -12..12 hours.
        return d to (fixHour(eq + 12.0) - 12.0)
    }

    private fun midDay(jd: Double, hours: Double): Double {
        val (_, eq) = sunPosition(jd + hours)
        return fixHour(12.0 - eq)
    }

    private fun sunAngleTime(
        jd: Double,
        latitude: Double,
        angle: Double,
        hours: Double,
        ccw: Boolean = false,
    ): Double {
        val (d, _) = sunPosition(jd + hours)
        val noon = midDay(jd, hours)
        val hour = darccos(
            (-dsin(angle) - dsin(d) * dsin(latitude)) / (dcos(d) * dcos(latitude))
        ) / 15.0
        return noon + (if (ccw) -hour else hour)
    }

    private fun asrTime(jd: Double, latitude: Double, factor: Double, hours: Double): Double {
        val (d, _) = sunPosition(jd + hours)
        // A negative angle puts the target above the horizon, since sunAngleTime uses
        // -dsin(angle).
        val g = -darccot(factor + dtan(kotlin.math.abs(latitude - d)))
        return sunAngleTime(jd, latitude, g, hours)
    }

    // ---------------------------------------------------------- main methods

    /**
     * Calculated times for the day as [LocalDateTime]s, keyed by prayer name
     * (plus Sunrise). Times that can't be computed are omitted.
     */
    @Suppress("LocalVariableName")
    fun calculate(
        date: LocalDate,
        cfg: Config,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Map<String, LocalDateTime> {
        val d0 = date.atStartOfDay()
        // The offset is read at local noon, so a DST switch near midnight does not shift the day.
        // +5:30 gives 5.5.
        val zoneHours = zone.rules.getOffset(date.atTime(12, 0)).totalSeconds / 3600.0
        // Shifting by longitude/360 of a day (90° east gives 0.25) makes every time below local
        // mean solar time. The loop at the end converts back to zone time.
        val jd = julian(date.year, date.monthValue, date.dayOfMonth) -
            cfg.longitude / (15.0 * 24.0)
        val latitude = cfg.latitude

        // Starting guesses are day fractions because they are added to jd, which counts days. Each
        // pass returns hours, hence the /24.
        var fajr = 5.0 / 24.0
        var sunrise = 6.0 / 24.0
        var sunset = 18.0 / 24.0
        var dhuhr = 12.0 / 24.0
        var asr = 13.0 / 24.0
        var maghrib = 18.0 / 24.0
        var isha = 18.0 / 24.0

        // Two refinement iterations.
        repeat(2) {
            fajr = sunAngleTime(jd, latitude, cfg.fajrAngle, fajr, true) / 24.0
            // Rising and setting use the sun 0.833° below the horizon.
            sunrise = sunAngleTime(jd, latitude, 0.833, sunrise, true) / 24.0
            dhuhr = midDay(jd, dhuhr) / 24.0
            asr = asrTime(jd, latitude, cfg.asrFactor, asr) / 24.0
            sunset = sunAngleTime(jd, latitude, 0.833, sunset, false) / 24.0
            isha = sunAngleTime(jd, latitude, cfg.ishaAngle, isha, false) / 24.0
            cfg.maghribAngle?.let { ma ->
                maghrib = sunAngleTime(jd, latitude, ma, maghrib, false) / 24.0
            }
        }

        // Convert day fractions to hours (× 24)
        var fajrH = fajr * 24.0
        var sunriseH = sunrise * 24.0
        var sunsetH = sunset * 24.0
        // Dhuhr is set 2 minutes after solar noon.
        var dhuhrH = dhuhr * 24.0 + (2.0 / 60.0)
        var asrH = asr * 24.0
        var maghribH = if (cfg.maghribAngle != null) maghrib * 24.0
            else sunsetH + 2.0 / 60.0
        var ishaH = isha * 24.0
        // A fixed interval replaces angle-based Isha, so 90 gives sunset plus 1.5 h.
        cfg.ishaMinutes?.let { im -> ishaH = sunsetH + im / 60.0 }

        // Safe bounds pass: limit night-time prayers to a portion of the night
        if (sunriseH.isFinite() && sunsetH.isFinite()) {
            // Sunrise 4.0 and sunset 21.0 give a 7 h night.
            val nightLen = 24.0 - (sunsetH - sunriseH)
            // The share is angle/60 of the night. An 18° Fajr with a 7 h night gives 2.1 h before
            // sunrise.
            val fajrPortion = cfg.fajrAngle / 60.0 * nightLen
            if (!fajrH.isFinite() || (sunriseH - fajrH) > fajrPortion) {
                fajrH = sunriseH - fajrPortion
            }
            if (cfg.ishaMinutes == null) {
                val ishaPortion = cfg.ishaAngle / 60.0 * nightLen
                if (!ishaH.isFinite() || (ishaH - sunsetH) > ishaPortion) {
                    ishaH = sunsetH + ishaPortion
                }
            }
            cfg.maghribAngle?.let { ma ->
                val maghribPortion = ma / 60.0 * nightLen
                if (!maghribH.isFinite() || (maghribH - sunsetH) > maghribPortion) {
                    maghribH = sunsetH + maghribPortion
                }
            }
        }

        // Insertion order sets the output order.
        val entries = linkedMapOf(
            "Fajr" to fajrH,
            "Dhuhr" to dhuhrH,
            "Asr" to asrH,
            "Maghrib" to maghribH,
            "Isha" to ishaH,
            "Sunrise" to sunriseH,
        )

        val out = LinkedHashMap<String, LocalDateTime>()
        for ((name, hours) in entries) {
            // Uncomputable prayers are dropped, so an absent key means no time.
            if (!hours.isFinite()) continue
            // Local solar hours become zone hours by adding the zone offset and subtracting
            // longitude/15. For example, offset +3 at 45° east adds nothing.
            var h = hours + (zoneHours - cfg.longitude / 15.0)
            // Wrapping into 0..24 keeps every result on `date`, even when a time crosses midnight.
            h = fixHour(h)
            // One hour is 3.6e12 nanoseconds.
            val nanos = (h * 3.6e12).toLong()
            out[name] = d0.plusNanos(nanos)
        }
        return out
    }

    // ------------------------------------------------- timetable integration

    /**
     * Parsed wall-clock time from a timetable cell ("07:15", or null when blank or invalid).
     * Only handles HH:MM as 24h — matching how the timetable stores actual times.
     */
    fun parseFixedTime(s: String?, date: LocalDate): LocalDateTime? {
        if (s == null) return null
        val parts = s.trim().split(":")
        // Seconds or am/pm make the cell invalid, so it returns null.
        if (parts.size != 2) return null
        val h = parts[0].trim().toIntOrNull() ?: return null
        val m = parts[1].trim().toIntOrNull() ?: return null
        if (h !in 0..23 || m !in 0..59) return null
        return date.atTime(h, m)
    }

    /**
     * Apply per-prayer overrides to a map of calculated times. Each override
     * value can be either:
     *   • a wall-clock time like "13:45" (replaces the calculated time), or
     *   • a signed minute offset like "+20" or "-15" (adds to the calculated time).
     * Prayers without an override are returned unchanged. Missing prayers
     * (calculation returned null) are skipped.
     */
    fun applyOverrides(
        times: Map<String, LocalDateTime>,
        cfg: Config,
        date: LocalDate,
    ): MutableMap<String, LocalDateTime> {
        // The caller's map is copied, never modified.
        val out = LinkedHashMap(times)
        val overrides = cfg.prayerOverrides ?: return out
        for ((name, raw) in overrides) {
            // An override for a prayer that is absent from times is ignored, even a fixed time.
            val base = times[name] ?: continue
            val trimmed = raw.trim()
            // Signed offset?
            val offset = if (trimmed.startsWith("+") || trimmed.startsWith("-")) {
                trimmed.toDoubleOrNull()
            } else null
            if (offset != null) {
                out[name] = base.plusNanos((offset * 60e9).toLong())
                continue
            }
            val fixed = parseFixedTime(trimmed, date)
            if (fixed != null) out[name] = fixed
        }
        return out
    }


    /**
     * The final answer for a given day: engine times, overridden by the
     * timetable when it has an entry for that prayer (other than Jumu'ah).
     */
    fun effective(
        date: LocalDate,
        cfg: Config,
        zone: ZoneId = ZoneId.systemDefault(),
        timetableDay: Map<String, String>? = null,
    ): DayTimes {
        val calc = calculate(date, cfg, zone)
        val engine = applyOverrides(calc, cfg, date)
        val day = timetableDay ?: Timetable.day(date)

        for ((name, cell) in day) {
            if (name == "Jumu'ah") continue
            // Timetable cells only replace prayers the engine produced, including Sunrise.
            if (!engine.containsKey(name)) continue
            val fixed = parseFixedTime(cell, date)
            if (fixed != null) engine[name] = fixed
        }
        var jumuahOverride = false
        if (date.dayOfWeek == DayOfWeek.FRIDAY &&
            (cfg.jumuahEnabled ?: true)
        ) {
            // The timetable's Jumu'ah cell wins over cfg.jumuahTime, and on Fridays it replaces
            // any timetable Dhuhr.
            val jum = parseFixedTime(day["Jumu'ah"] ?: cfg.jumuahTime, date)
            if (jum != null) {
                engine["Dhuhr"] = jum
                jumuahOverride = true
            }
        }
        // calc keeps the times from before overrides and timetable.
        return DayTimes(waqt = calc, final = engine, jumuah = jumuahOverride)
    }

}
