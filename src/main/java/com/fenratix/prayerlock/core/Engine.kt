/*
 * Engine schedules a prayer-time screen lock. On each tick it reads the day's cached prayer times,
 * shows nudge banners at set offsets before each azan, and starts a lock over a window around the
 * azan. When the lock ends it counts the prayer as kept, first asking the user in strict mode.
 * Progress lives in RuntimeState (lockEnd, pendingKey, deferred, strict, firedNudges), which is
 * written to runtime.json after every tick. Prefs hold the pause and travel windows, and
 * completedLocks stops a prayer from locking twice in one day. The host calls tick at the times
 * nextWake returns; travel mode swaps in the current position through activeConfig and drops the
 * cached times.
 */
package com.fenratix.prayerlock.core

import com.fenratix.lockkit.AppFiles
import com.fenratix.lockkit.AppLog
import com.fenratix.lockkit.JsonStore
import com.fenratix.lockkit.lockJson
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Schedules nudges and locks around the prayer times; the host supplies the
 * clock and does the showing.
 */
class Engine(private val host: EngineHost, config: Config? = null) {
    /**
     * Every time comparison goes through `now`, so replacing this lambda moves the whole schedule.
     */
    var clock: () -> LocalDateTime = { LocalDateTime.now() }
    /**
     * While this returns true, a lock whose window opens is deferred instead of started, for at
     * most callGraceMinutes.
     */
    var callCheck: () -> Boolean = { false }                   // is a call in progress?
    var zone: ZoneId = ZoneId.systemDefault()
    /**
     * The travel lookup's result is handed through this; the default runs it inline on the calling
     * thread.
     */
    var post: (() -> Unit) -> Unit = { it() }  // hop onto the host's UI handler
    /**
     * If set, the engine asks it for the phone's position (latitude, longitude,
     * place name) when travel mode is on; a null result is ignored.
     */
    var travelLookup: (((Triple<Double, Double, String>?) -> Unit) -> Unit)? = null

    /**
     * Only apply and reloadConfigIfChanged replace it, and both blank cachedDayKey so the times
     * are recomputed.
     */
    var config: Config = config ?: Config.load()
        private set

    val prefs: Prefs = Prefs.load()
    /**
     * The stamp of config.json at the last load or save; reloadConfigIfChanged compares against it
     * to spot an outside edit.
     */
    private var configStamp: String? = AppFiles.stamp("config.json")

    /**
     * Runs at the start of todaysTimes, so an outside change to config.json takes effect on the
     * next read of the day's times.
     */
    private fun reloadConfigIfChanged() {
        val s = AppFiles.stamp("config.json")
        if (s == configStamp) return
        configStamp = s
        config = Config.load()
        cachedDayKey = ""
        AppLog.write("config reloaded")
    }

    val state: RuntimeState =
        JsonStore.read(STATE_FILE, RuntimeState.serializer(), ::RuntimeState)
    /**
     * The last JSON written; starting empty means the first persist always writes.
     */
    private var savedState: String = ""

    /**
     * Encodes the whole state and writes only when the text changed, so the many calls from tick,
     * startLock and endLock cost a write only on a real change; on failure savedState keeps its
     * old value, so the next call tries again.
     */
    private fun persist() {
        try {
            val now = lockJson.encodeToString(RuntimeState.serializer(), state)
            if (now != savedState) {
                AppFiles.writeText(STATE_FILE, now)
                savedState = now
            }
        } catch (e: Exception) {
            AppLog.write("couldn't save state: ${e.message}")
        }
    }

    // Persisted state, read-through.
    val now: LocalDateTime get() = clock()
    val lockEnd: LocalDateTime? get() = state.lockEnd
    val lockPrayer: String get() = state.lockPrayer
    val deferredLock: DeferredLock? get() = state.deferred
    val strictPending: StrictAsk? get() = state.strict

    // Caches, invalidated when the day rolls over or the config changes.
    private var cachedTimes: Map<String, LocalDateTime> = emptyMap()
    /**
     * cachedWaqt keeps the raw waqt times (including Sunrise and Fajr); cachedTimes keeps the
     * final times that locks are scheduled from.
     */
    private var cachedWaqt: Map<String, LocalDateTime> = emptyMap()
    /**
     * Day.key of the date the caches were filled for; blanking it forces a refill on the next
     * todaysTimes.
     */
    private var cachedDayKey: String = ""
    private var cachedJumuah = false
    /**
     * Holds "<dayKey>-<prayer>" keys; a prayer listed here gets neither nudges nor a lock that
     * day.
     */
    val completedLocks: MutableSet<String> = History.loadCompleted()

    /**
     * Saves the config and refreshes the stamp so it is not reloaded a second time; it also drops
     * the travel position and nulls lastGeoCheck, so the immediate tick looks up the position
     * again.
     */
    fun apply(cfg: Config) {
        cfg.save(); config = cfg
        configStamp = AppFiles.stamp("config.json")
        cachedDayKey = ""
        clearTravel()
        state.lastGeoCheck = null
        tick()
    }

    /**
     * The config the engine actually schedules from: once travel mode has
     * found the phone away from home, the same settings with the position
     * swapped to where the phone is, so the lock times follow you.
     */
    fun activeConfig(): Config {
        val lat = state.travelLat
        val lon = state.travelLon
        if (lat != null && lon != null) {
            // Works on a clone so `config` keeps the home coordinates, which checkTravelLocation
            // measures distance from.
            return config.clone().apply {
                latitude = lat
                longitude = lon
                locationName = state.travelName ?: "Travelling"
            }
        }
        return config
    }

    /** Forget cached prayer times so the next read recomputes. */
    fun forgetDay() { cachedDayKey = "" }

    fun today(): DayTimes {
        // todaysTimes also refills cachedWaqt and cachedJumuah, so all three parts of the result
        // belong to the same day.
        val times = todaysTimes()  // ensure cache is fresh
        return DayTimes(cachedWaqt, times, cachedJumuah)
    }

    /**
     * Recomputes only when the day key changes. At that point it also prunes firedNudges and
     * completedLocks to entries starting with the new key, so yesterday's "-Fajr" entries stop
     * blocking today's.
     */
    private fun todaysTimes(): Map<String, LocalDateTime> {
        reloadConfigIfChanged()
        val key = Day.key(now)
        if (key != cachedDayKey) {
            val eff = PrayerTimes.effective(now.toLocalDate(), activeConfig(), zone)
            cachedWaqt = eff.waqt; cachedTimes = eff.final; cachedJumuah = eff.jumuah
            cachedDayKey = key
            state.firedNudges.removeAll { !it.startsWith(key) }
            completedLocks.removeAll { !it.startsWith(key) }
            History.saveCompleted(completedLocks)
        }
        return cachedTimes
    }

    /**
     * excusedMaxDays defaults to 15 when unset.
     */
    fun isExcused(now: LocalDateTime): Boolean = Excused.current(config.excusedMaxDays ?: 15.0, now) != null

    /** Travelling? Either an open travel window or travel mode already found you away from home. */
    fun isTravelling(now: LocalDateTime): Boolean =
        prefs.travellingUntil?.let { now < it } == true || state.travelLat != null

    /**
     * Both the config flag and an active travel state are needed.
     */
    private fun combining(now: LocalDateTime): Boolean =
        config.combineWhenTravelling == true && isTravelling(now)

    /** Asr and Isha travel under a combined lock when combining mode is on. */
    private fun isCombinedAway(prayer: String): Boolean =
        (prayer == "Asr" && !cachedJumuah) || prayer == "Isha"

    /** Dhuhr ⇄ Asr travel together (not on Jumu'ah), as do Maghrib ⇄ Isha. */
    private fun combinedPartner(prayer: String): String? = when {
        prayer == "Dhuhr" && !cachedJumuah -> "Asr"
        prayer == "Maghrib" -> "Isha"
        else -> null
    }

    /** The name the lock screen shows for this prayer, with its partner when combining. */
    private fun lockName(prayer: String, combining: Boolean): String {
        // Example: Maghrib while combining gives "Maghrib & Isha"; Dhuhr on a Jumu'ah day gives
        // "Jumu'ah" with no partner.
        val name = if (prayer == "Dhuhr" && cachedJumuah) "Jumu'ah" else prayer
        val partner = combinedPartner(prayer)
        return if (combining && partner != null) "$name & $partner" else name
    }

    /** How long the lock runs: Jumu'ah has its own length. */
    private fun lockDuration(prayer: String): Double =
        if (prayer == "Dhuhr" && cachedJumuah) (config.jumuahLockMinutes ?: 45.0) else config.lockMinutes

    /** One evaluation; the state is saved afterwards. */
    fun tick() {
        // persist sits in finally so changes made before an exception in tickInner are still
        // saved.
        try {
            tickInner()
        } finally {
            persist()
        }
    }

    /**
     * Checks run in a fixed order: running lock, pending strict question, pause, travel window,
     * deferred lock, excused, per-prayer scan, extra nudges. Each early return skips everything
     * after it.
     */
    private fun tickInner() {
        val now = now
        // With no saved config and no running lock, nothing can be scheduled.
        if (state.lockEnd == null && !Config.exists) {
            host.setStatus("PrayerLock — set up your location", StatusTone.Soon); return
        }
        // Runs before todaysTimes, so a lookup whose callback fires at once can clear the cache
        // before the times are read.
        checkTravelLocation()
        val times = todaysTimes()
        val key = cachedDayKey

        // A lock is running: count it down, or end it once its time is up.
        state.lockEnd?.let {
            if (now >= it) endLock() else {
                // Example: 125 seconds left shows "2:05".
                val total = Duration.between(now, it).seconds.toInt().coerceAtLeast(0)
                host.updateLock("Screen unlocks in ${total / 60}:${(total % 60).toString().padStart(2, '0')}")
            }
            updateStatus(times, now); return
        }
        // While the did-you-pray answer is pending, no lock starts and the status line is not
        // updated.
        if (state.strict != null) return // answering the did-you-pray question

        // Once the pause has run out it is cleared and saved, and evaluation carries on.
        prefs.pausedUntil?.let {
            if (now < it) {
                host.setStatus("PrayerLock — paused until ${it.format(dayTime)}", StatusTone.Quiet); return
            } else { prefs.pausedUntil = null; prefs.save() }
        }
        // A past travel window is just dropped.
        prefs.travellingUntil?.let { if (now >= it) { prefs.travellingUntil = null; prefs.save() } }

        // A deferred lock waiting for a call to end.
        state.deferred?.let { d ->
            if (callCheck() && Duration.between(d.since, now).toMillis() / 60000.0 < (config.callGraceMinutes ?: 20.0)) {
                // The lock keeps waiting only while a call is active and fewer than
                // callGraceMinutes (default 20) have passed since deferral; deferred 12.5 minutes
                // ago means still waiting.
                host.setStatus("PrayerLock — ${d.displayName} after your call", StatusTone.Imminent)
                return
            }
            // When the call ends or the grace runs out, the lock starts now with its full length,
            // not at its original end time.
            state.deferred = null
            state.pendingKey = d.key
            val combine = combining(now)
            state.combinedPending = if (combine) combinedPartner(d.prayer) else null
            startLock(d.displayName, now.plusMinutesExact(lockDuration(d.prayer))); updateStatus(times, now); return
        }

        if (isExcused(now)) {
            host.setStatus("PrayerLock — excused", StatusTone.Quiet); return
        }

        // Prayers are scanned in PrayerTimes.prayers order, and the first one whose lock window
        // contains now takes the lock.
        for (prayer in PrayerTimes.prayers) {
            val azan = times[prayer] ?: continue
            val combine = combining(now)
            if (combine && isCombinedAway(prayer)) continue // travels with Dhuhr/Maghrib

            val lockName = lockName(prayer, combine)
            val lkey = "$key-$prayer"
            // A prayer already kept or ended early today is skipped entirely.
            if (lkey in completedLocks) continue

            for (off in config.nudgeOffsetsMinutes) {
                val fireAt = azan.plusMinutesExact(-off)
                val nkey = "$key-$prayer-${off.toInt()}"
                // add returns false for a key already present, so each nudge fires at most once
                // per day; it is recorded even when the banner is suppressed.
                if (now >= fireAt && now < azan && state.firedNudges.add(nkey)) {
                    // Example: azan 13:00, offset 10, fireAt 12:50. A tick at 12:50:40 shows "in
                    // 10 minutes" (9 whole minutes + 1), while a tick at 12:53 only marks the
                    // nudge as fired.
                    if (Duration.between(fireAt, now).toMillis() < 90_000) { // grace: late wakes stay quiet
                        showNudge(lockName, (Duration.between(now, azan).toMillis() / 60000L).toInt() + 1, off)
                    }
                }
            }

            // Example: azan 13:00, lead 5, lockMinutes 20 gives a window from 12:55 to 13:15.
            val start = azan.plusMinutesExact(-(config.lockLeadMinutes ?: 5.0))
            val end = start.plusMinutesExact(lockDuration(prayer))
            if (now >= start && now < end) {
                // A callGraceMinutes of 0 turns call deferral off.
                if ((config.callGraceMinutes ?: 20.0) > 0 && callCheck()) {
                    state.deferred = DeferredLock(lkey, prayer, lockName, now)
                    host.showBanner("🕌  $lockName locks when your call ends", null, BannerStyle.Urgent)
                    AppLog.write("$lockName lock waiting for a call to end")
                } else {
                    // pendingKey ties the lock to its prayer so endLock can record it;
                    // combinedPending carries the partner prayer along.
                    state.pendingKey = lkey
                    state.combinedPending = if (combine) combinedPartner(prayer) else null
                    startLock(lockName, end)
                }
                // Breaking here also skips nudge checks for later prayers on this tick.
                break
            }
        }

        // These banners are checked only when no lock is running after the scan.
        if (state.lockEnd == null) { checkFajrEndWarning(now, key); checkTarawihNudge(now, key, times); checkWeeklyReport(now, key) }
        updateStatus(times, now)
    }

    /**
     * Wording grows more urgent as the offset shrinks: offset 5 reads "Save your work now.", and
     * an offset of 2 or less uses the Urgent style.
     */
    private fun showNudge(prayer: String, minutesLeft: Int, offset: Double) {
        val msg = when {
            offset < 3 -> "🕌  $prayer in $minutesLeft min — the screen is about to lock. Go make wudu."
            offset < 6 -> "🕌  $prayer in $minutesLeft minutes. Save your work now."
            offset < 12 -> "🕌  $prayer in $minutesLeft minutes. Start finishing up."
            else -> "🕌  $prayer in $minutesLeft minutes — begin wrapping up."
        }
        host.showBanner(msg, Quotes.pick(prayer), if (offset <= 2) BannerStyle.Urgent else BannerStyle.Normal)
    }

    /**
     * Does nothing while a lock is running. The quote is picked by the first word of the name, so
     * "Maghrib & Isha" draws from Maghrib. State is persisted before the host shows the lock.
     */
    fun startLock(displayName: String, end: LocalDateTime) {
        if (state.lockEnd != null) return
        state.lockPrayer = displayName; state.lockEnd = end
        val quote = Quotes.pick(displayName.split(' ')[0])
        state.lockQuote = quote.source
        persist()
        AppLog.write("locked for $displayName until ${end.format(clockTime)}")
        host.showLock(displayName, end, quote, config.adhanEnabled ?: true)
    }

    /**
     * A ten-second lock; this method sets no pendingKey itself.
     */
    fun previewLock() {
        val end = now.plusSeconds(10)
        startLock("Preview", end)
        persist()
    }

    /**
     * If a pendingKey is set there are three outcomes: an early end only marks the prayer
     * completed, strict mode asks the question, and otherwise the prayer is logged as kept.
     * Without a pendingKey the screen just unlocks.
     */
    fun endLock(early: Boolean = false) {
        if (state.lockEnd == null) return
        state.lockEnd = null; val prayer = state.lockPrayer; state.lockPrayer = ""; host.hideLock(early)
        state.pendingKey?.let { key ->
            state.pendingKey = null
            val partner = state.combinedPending
            state.combinedPending = null
            // Adding to completedLocks stops a relock today, but nothing goes into History.
            if (early) { completedLocks.add(key); History.saveCompleted(completedLocks); AppLog.write("$prayer lock ended early with the guardian code") }
            else if (config.strictMode == true) {
                // The question is persisted before the host asks it.
                state.strict = StrictAsk(key, partner, prayer); persist()
                host.askDidPray(prayer) { answerStrict(it) }
            } else logKept(key, partner)
        }
        persist()
        AppLog.write("unlocked after $prayer")
    }

    /**
     * A "no" relocks for five minutes under the same key and partner, so the next lock end asks
     * again.
     */
    fun answerStrict(prayed: Boolean) {
        val s = state.strict ?: return
        state.strict = null
        if (prayed) logKept(s.key, s.partner)
        else { state.pendingKey = s.key; state.combinedPending = s.partner; startLock(s.displayName, now.plusMinutes(5)) }
        persist()
    }

    /**
     * Mark a set of prayers on [day] as completed so they don't lock again,
     * and record them as kept. A non-null `status` (e.g. "qada") is also
     * stored per prayer in the marks.
     */
    fun markKept(prayers: List<String>, day: String, status: String?) {
        // A prayer already in a day's history list is not added twice; completedLocks keys use the
        // same "<day>-<prayer>" form.
        val all = History.load()
        val statuses = Marks.load()
        for (prayer in prayers) {
            completedLocks.add("$day-$prayer")
            all.getOrPut(day) { mutableListOf() }.let { if (prayer !in it) it.add(prayer) }
            if (status != null) statuses.getOrPut(day) { mutableMapOf() }[prayer] = status
        }
        History.saveCompleted(completedLocks); History.save(all)
        if (status != null) Marks.save(statuses)
    }

    /** A finished lock: counts its prayer (and a combined partner) as kept. */
    private fun logKept(key: String, partner: String?) {
        // The key is split at its last '-', so dashes inside the day part are kept. A key ending
        // "-Dhuhr" with partner Asr records both prayers under that day.
        val idx = key.lastIndexOf('-')
        val prayers = mutableListOf(key.substring(idx + 1))
        partner?.let { prayers.add(it) }
        markKept(prayers, key.substring(0, idx), null)
    }

    /** User says they prayed elsewhere (status "elsewhere") or made it up as qada (status "qada"). */
    fun markPrayed(prayer: String, qada: Boolean) {
        // Uses today's key, and drops a deferred lock for the same prayer so it won't start after
        // the call.
        markKept(listOf(prayer), Day.key(now), if (qada) "qada" else "elsewhere")
        state.deferred?.let { if (it.prayer == prayer) state.deferred = null }
        AppLog.write("marked $prayer as ${if (qada) "qada" else "prayed elsewhere"}")
        tick()
    }

    /**
     * The deferred lock is cleared because tickInner would otherwise start it before it reaches
     * the excused check.
     */
    fun startExcused() { Excused.begin(now); state.deferred = null; AppLog.write("excused"); tick() }
    fun endExcused() { Excused.finish(now); AppLog.write("no longer excused"); tick() }

    /**
     * Refused while a lock runs. The pause ends at midnight: pause(1) at 15:00 lasts until 00:00
     * the next day.
     */
    fun pause(days: Int) {
        if (state.lockEnd != null) return
        prefs.pausedUntil = now.toLocalDate().plusDays(days.toLong()).atStartOfDay()
        prefs.save(); AppLog.write("paused until ${prefs.pausedUntil}"); tick()
    }
    fun resume() { prefs.pausedUntil = null; prefs.save(); tick() }

    /**
     * Count as travelling until the start of lastDay + 1. Null clears the
     * window.
     */
    fun travelUntil(lastDay: LocalDate?) {
        // Example: a lastDay of the 10th means travelling until 00:00 on the 11th.
        prefs.travellingUntil = lastDay?.plusDays(1)?.atStartOfDay()
        prefs.save()
        tick()
    }

    /**
     * Applies only between the Fajr azan and sunrise, and only if Fajr isn't completed. Warnings
     * come 30, 15 and 7 minutes before sunrise, each once, and each is shown only within 90
     * seconds of its time.
     */
    private fun checkFajrEndWarning(now: LocalDateTime, key: String) {
        val sunrise = cachedWaqt["Sunrise"] ?: return
        val fajrAzan = cachedWaqt["Fajr"] ?: return
        if (now < fajrAzan || now >= sunrise || "$key-Fajr" in completedLocks) return
        val warnMins = listOf(30L, 15L, 7L)
        for (mins in warnMins) {
            val warnAt = sunrise.minusMinutes(mins)
            val nk = "$key-FajrEnd-$mins"
            if (now >= warnAt && state.firedNudges.add(nk)) {
                if (Duration.between(warnAt, now).toMillis() < 90_000) {
                    val minsLeft = Duration.between(now, sunrise).toMinutes() + 1
                    host.showBanner("⚠️  Fajr ends at sunrise ${sunrise.format(clockTime)} — only $minsLeft min left!", Quotes.pick("Fajr"), BannerStyle.Critical)
                }
            }
        }
    }

    private fun checkTarawihNudge(now: LocalDateTime, key: String, times: Map<String, LocalDateTime>) {
        // ramadanMode defaults to on.
        if (!(config.ramadanMode ?: true)) return
        val today = now.toLocalDate()
        if (!Hijri.isRamadan(today)) return
        val ishaAzan = times["Isha"] ?: return
        // Fires 2 minutes after Isha's lock window would end: Isha 20:00, lead 5, lockMinutes 20
        // gives 20:17.
        val tarawihAt = ishaAzan.plusMinutesExact(-(config.lockLeadMinutes ?: 5.0) + config.lockMinutes + 2.0)
        if (now >= tarawihAt && state.firedNudges.add("$key-Tarawih") && Duration.between(tarawihAt, now).toMillis() < 90_000) {
            host.showBanner("🌙  Tarawih tonight — don't miss it.", Quotes.pick("Tarawih"), BannerStyle.Normal)
        }
    }

    private fun checkWeeklyReport(now: LocalDateTime, key: String) {
        if (!(config.weeklyReport ?: true)) return
        // Sunday 21:00 with a 15-minute grace (900 000 ms). It adds up the prayers kept today and
        // on the six days before, shown out of 35.
        if (now.dayOfWeek != DayOfWeek.SUNDAY) return
        val reportAt = now.toLocalDate().atTime(21, 0)
        if (now >= reportAt && state.firedNudges.add("$key-weekly") && Duration.between(reportAt, now).toMillis() < 900_000) {
            val all = History.load()
            var prayed = 0
            for (i in 0L until 7L) {
                val day = now.minusDays(i)
                val k = Day.key(day)
                prayed += (all[k]?.size ?: 0)
            }
            val streak = streak()
            host.showBanner("📿  This week: $prayed/35 prayers kept • streak $streak days", null, BannerStyle.Normal)
        }
    }

    fun streak(): Int = History.streak(now, config.excusedMaxDays ?: 15.0)

    /** The next prayer and its time: today's, or else tomorrow's Fajr. */
    fun nextPrayer(now: LocalDateTime = this.now): Pair<String, LocalDateTime>? {
        // When no prayer is left today, tomorrow's Fajr is computed directly and not cached.
        // Maghrib is labelled Iftar when Ramadan mode is on during Ramadan.
        val t = todaysTimes()
        val p = PrayerTimes.prayers.firstOrNull { prayer -> t[prayer]?.let { it > now } == true } ?: return PrayerTimes.effective(
            now.toLocalDate().plusDays(1), activeConfig(), zone
        ).final["Fajr"]?.let { "Fajr" to it }
        var label = if (p == "Dhuhr" && cachedJumuah) "Jumu'ah" else p
        if (Hijri.isRamadan(now.toLocalDate()) && (config.ramadanMode ?: true) && label == "Maghrib") label = "Iftar"
        // p was picked because t holds a time for it, so getValue finds it.
        return label to t.getValue(p)
    }

    private fun updateStatus(times: Map<String, LocalDateTime>, now: LocalDateTime) {
        // During a lock the status shows the lock's display name.
        if (state.lockEnd != null) { host.setStatus("PrayerLock — ${state.lockPrayer}", StatusTone.Normal); return }
        val next = PrayerTimes.prayers.firstOrNull { prayer -> times[prayer]?.let { it > now } == true } ?: run {
            val t2 = PrayerTimes.effective(now.toLocalDate().plusDays(1), activeConfig(), zone)
            t2.final["Fajr"]?.let { host.setStatus("PrayerLock — Fajr at ${it.format(clockTime)}", StatusTone.Normal) }
            return
        }
        val azan = times.getValue(next)
        // The tone counts minutes to the lock start (azan minus lead), but the text counts to the
        // azan: an azan in 23 minutes with lead 5 gives 18, which is Soon.
        val mins = Duration.between(now, azan).toMillis() / 60000.0 - (config.lockLeadMinutes ?: 5.0)
        val tone = if (mins <= 5) StatusTone.Imminent else if (mins <= 20) StatusTone.Soon else StatusTone.Normal
        val dur = Duration.between(now, azan)
        val nextLabel = if (next == "Dhuhr" && cachedJumuah) "Jumu'ah" else
            if (Hijri.isRamadan(now.toLocalDate()) && (config.ramadanMode ?: true) && next == "Maghrib") "Iftar" else next
        // Example: 75 minutes shows "1h 15m", 40 minutes shows "40m".
        val left = if (dur.toHours() >= 1) "${dur.toHours()}h ${dur.toMinutes() % 60}m" else "${dur.toMinutes() % 60}m"
        host.setStatus("PrayerLock — $nextLabel in $left", tone)
    }

    private fun clearTravel() {
        state.travelLat = null; state.travelLon = null; state.travelName = null
    }

    private fun checkTravelLocation() {
        // With travel mode off, a stored position is dropped and the cache cleared, so times
        // return to home.
        if (config.travelMode != true) {
            // Turned off while away from home: come straight back.
            if (state.travelLat != null) { clearTravel(); cachedDayKey = "" }
            return
        }
        // A null lastGeoCheck (at first, or after apply) makes the `!= false` test pass, so the
        // lookup runs at once; otherwise it runs at most every 6 hours.
        if (state.lastGeoCheck?.let { Duration.between(it, now).toHours() >= 6 } != false) {
            state.lastGeoCheck = now  // record before the async lookup; check every 6 hours
            // Captured from `config`, not activeConfig, so distance is always measured from home.
            val home = config
            travelLookup?.invoke { result ->
                post {
                    if (result != null) {
                        val (lat, lon, name) = result
                        // More than 50 km from home counts as away. While away, only a new place
                        // name counts as a change; at home, only a stored travel position does. A
                        // move that keeps the same name updates the coordinates but leaves the
                        // cache alone.
                        val far = distanceKm(lat, lon, home.latitude, home.longitude) > 50
                        val changed = if (far) state.travelName != name else state.travelLat != null
                        if (far) { state.travelLat = lat; state.travelLon = lon; state.travelName = name }
                        else clearTravel()
                        if (changed) { cachedDayKey = ""; AppLog.write("travel mode → ${if (far) name else "home"}") }
                        persist()
                    }
                }
            }
        }
    }

    /**
     * When the host should next run [tick]: the soonest upcoming nudge, lock
     * start or other event, at most 6 hours away. Null while nothing is due
     * (a did-you-pray question is open, or there is no config yet).
     */
    fun nextWake(): Wake? {
        val now = now
        // During a lock the next wake is its end; a deferred lock is polled every 30 seconds.
        state.lockEnd?.let { return Wake(it, false) }
        if (state.strict != null || !Config.exists) return null
        if (state.deferred != null) return Wake(now.plusSeconds(30), false)

        val wakes = mutableListOf<Wake>()
        fun add(at: LocalDateTime?, lockStart: Boolean = false) {
            if (at != null && at > now) wakes.add(Wake(at, lockStart))
        }

        // Five seconds after midnight, so the day cache rolls over.
        add(now.toLocalDate().plusDays(1).atStartOfDay().plusSeconds(5))
        add(prefs.pausedUntil)
        add(prefs.travellingUntil)
        // The next due travel lookup.
        if (config.travelMode == true) add((state.lastGeoCheck ?: now).plusHours(6))

        val paused = prefs.pausedUntil
        // While paused, only the fixed wakes above count and prayer events are skipped.
        if (paused == null || now >= paused) {
            val lead = config.lockLeadMinutes ?: 5.0
            // Both today and tomorrow are covered, so events just after midnight are found;
            // today's times come from the cache.
            for (offset in 0L until 2L) {
                val date = now.toLocalDate().plusDays(offset)
                val times = if (offset == 0L) today() else PrayerTimes.effective(date, activeConfig(), zone)
                val dayKey = Day.key(date)
                for (prayer in PrayerTimes.prayers) {
                    val azan = times.final[prayer] ?: continue
                    if ("$dayKey-$prayer" in completedLocks) continue
                    for (off in config.nudgeOffsetsMinutes) add(azan.plusMinutesExact(-off))
                    // Lock starts are flagged, so the host can tell them apart.
                    add(azan.plusMinutesExact(-lead), true)
                }
                times.waqt["Sunrise"]?.let { sunrise ->
                    for (mins in listOf(30L, 15L, 7L)) add(sunrise.minusMinutes(mins))
                }
                // The Tarawih nudge time, using the same formula as checkTarawihNudge.
                times.final["Isha"]?.let { add(it.plusMinutesExact(-lead + config.lockMinutes + 2.0)) }
            }
            // The weekly report goes out Sundays at 21:00.
            var sunday = now.toLocalDate()
            // On a Sunday this keeps today; add drops today's 21:00 once it has passed, and next
            // week's covers that case.
            while (sunday.dayOfWeek != DayOfWeek.SUNDAY) sunday = sunday.plusDays(1)
            add(sunday.atTime(21, 0))
            add(sunday.plusDays(7).atTime(21, 0))
        }

        // Example: a soonest event 9 hours away still wakes in 6 hours. lockStart is true if any
        // lock start falls on the soonest instant.
        val cap = now.plusHours(6)
        val soonest = wakes.minByOrNull { it.at }?.at ?: return Wake(cap, false)
        if (soonest > cap) return Wake(cap, false)
        return Wake(soonest, wakes.any { it.at == soonest && it.lockStart })
    }

    companion object {
        const val STATE_FILE = "runtime.json"
        val clockTime: DateTimeFormatter = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)
        val dayTime: DateTimeFormatter = DateTimeFormatter.ofPattern("EEEE h:mm a", Locale.ENGLISH)

        /** Great-circle distance in km (haversine). */
        fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            fun Double.toRadians() = this * PI / 180
            // Earth's mean radius in kilometres.
            val r = 6371.0
            val dLat = (lat2 - lat1).toRadians()
            val dLon = (lon2 - lon1).toRadians()
            // The haversine term; the distance is 2·r·asin(√a).
            val a = sin(dLat / 2) * sin(dLat / 2) + cos(lat1.toRadians()) * cos(lat2.toRadians()) * sin(dLon / 2) * sin(dLon / 2)
            return r * 2 * asin(sqrt(a))
        }
    }
}
