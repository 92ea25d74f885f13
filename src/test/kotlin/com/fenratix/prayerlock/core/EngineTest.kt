/*
 * Tests the Engine's lock, nudge, banner and wake rules directly. Each test uses a RecordingHost,
 * a fixed zone and a time field that the engine's clock reads. tickAt moves that time and then
 * calls tick, so each test walks the engine through chosen moments. Expected times come from
 * PrayerTimes.effective rather than fixed values, so they follow the config and the date. engine
 * also runs TestKit.setUp, which saves the config for the Engine built here.
 */
package com.fenratix.prayerlock.core

import com.fenratix.lockkit.AppFiles
import com.fenratix.prayerlock.RecordingHost
import com.fenratix.prayerlock.TestKit
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules every lock rests on, on the engine with a recording host and a clock the test moves. */
@RunWith(RobolectricTestRunner::class)
class EngineTest {
    /**
     * A fixed zone keeps azan times independent of the host's time zone.
     */
    private val zone = ZoneId.of("Europe/London")
    /**
     * JUnit makes a new test instance per test, so each test starts with an empty record.
     */
    private val host = RecordingHost()
    private var time = LocalDateTime.of(2026, 6, 3, 9, 0) // a Wednesday

    private fun engine(cfg: Config): Engine {
        TestKit.setUp(cfg, time)
        // The clock lambda reads time on every call, so assigning time moves the engine.
        return Engine(host).apply { zone = this@EngineTest.zone; clock = { time } }
    }

    private fun azan(prayer: String, date: LocalDate = time.toLocalDate(), cfg: Config = TestKit.london()) =
        PrayerTimes.effective(date, cfg, zone).final.getValue(prayer)

    private fun Engine.tickAt(at: LocalDateTime) { time = at; tick() }

    @Test
    fun lockRunsFromLeadBeforeTheAzanForItsLengthAndIsKept() {
        val e = engine(TestKit.london().copy(lockLeadMinutes = 5.0, lockMinutes = 20.0))
        val dhuhr = azan("Dhuhr")
        // One second before the lead nothing shows. At exactly dhuhr minus 5 the lock starts and
        // runs 20 minutes, ending at dhuhr plus 15.
        e.tickAt(dhuhr.minusMinutes(5).minusSeconds(1))
        assertEquals(emptyList<Any>(), host.shown)
        e.tickAt(dhuhr.minusMinutes(5))
        assertEquals(listOf("Dhuhr" to dhuhr.plusMinutes(15)), host.shown)
        e.tickAt(dhuhr.plusMinutes(15))
        assertEquals(1, host.hidden)
        // Ending the lock records Dhuhr under today's key in the history.
        assertEquals(listOf("Dhuhr"), History.load()[Day.key(time)])
    }

    @Test
    fun eachNudgeFiresOnceADay() {
        val e = engine(TestKit.london().copy(nudgeOffsetsMinutes = listOf(10.0)))
        val dhuhr = azan("Dhuhr")
        // The nudge fires even though the tick is 2 seconds after its time, and the tick at 9
        // minutes before does not repeat it.
        e.tickAt(dhuhr.minusMinutes(10).plusSeconds(2)) // an alarm arrives a moment late
        e.tickAt(dhuhr.minusMinutes(9))
        assertEquals(listOf("🕌  Dhuhr in 10 minutes. Start finishing up."), host.banners)
        // The next day's Dhuhr nudge fires again, which makes two banners.
        e.tickAt(azan("Dhuhr", time.toLocalDate().plusDays(1)).minusMinutes(10).plusSeconds(2))
        assertEquals(2, host.banners.size)
    }

    @Test
    fun noLockWhilePausedOrExcused() {
        val e = engine(TestKit.london())
        e.pause(1)
        // The pause still covers the lock start, so nothing is shown and the status reports the
        // pause.
        e.tickAt(azan("Dhuhr").minusMinutes(5))
        assertTrue(host.shown.isEmpty())
        assertTrue(host.status.startsWith("PrayerLock — paused until"))
        // The lock appears on resume itself with no further tick, because resume lands inside the
        // lock window.
        e.resume()
        assertEquals("Dhuhr", host.shown.single().first)
        // Ticking at the lock's end closes it before the excused part begins.
        e.tickAt(host.shown.single().second)

        e.startExcused()
        e.tickAt(azan("Asr").minusMinutes(5))
        // While excused, the Asr lock start shows nothing, so only the earlier Dhuhr lock remains.
        assertEquals(1, host.shown.size)
        assertEquals("PrayerLock — excused", host.status)
    }

    @Test
    fun fridayDhuhrIsJumuahWithItsOwnLength() {
        time = LocalDateTime.of(2026, 6, 5, 9, 0) // a Friday
        val e = engine(TestKit.london().copy(jumuahTime = "13:30", jumuahLockMinutes = 45.0, lockLeadMinutes = 5.0))
        e.tickAt(time.with(LocalTime.of(13, 25)))
        // The lead puts the start at 13:25, and adding the 45-minute Jumu'ah length gives an end
        // of 14:10.
        assertEquals(listOf("Jumu'ah" to time.with(LocalTime.of(14, 10))), host.shown)
    }

    @Test
    fun fajrEndWarningsStopOnceFajrIsKept() {
        time = LocalDateTime.of(2026, 6, 3, 4, 0)
        // Nudges are turned off, so the only banners are Fajr end warnings.
        val e = engine(TestKit.london().copy(nudgeOffsetsMinutes = emptyList()))
        val sunrise = PrayerTimes.effective(time.toLocalDate(), e.config, zone).waqt.getValue("Sunrise")
        e.tickAt(sunrise.minusMinutes(30).plusSeconds(2))
        assertEquals(listOf("⚠️  Fajr ends at sunrise ${sunrise.format(Engine.clockTime)} — only 30 min left!"), host.banners)
        // Marking Fajr as prayed suppresses the later 15-minute warning.
        e.markPrayed("Fajr", false)
        e.tickAt(sunrise.minusMinutes(15).plusSeconds(2))
        assertEquals(1, host.banners.size)
    }

    @Test
    fun tarawihInRamadanAndTheSundayReport() {
        time = LocalDateTime.of(2026, 3, 1, 12, 0) // a Sunday in Ramadan
        // With 5 prayers a day, 7 days give 35. The history holds 1 + 2 = 3 prayers kept, over a
        // streak of two consecutive days.
        AppFiles.writeText("history.json", """{"2026-02-27":["Fajr"],"2026-02-28":["Fajr","Dhuhr"]}""")
        val e = engine(TestKit.london().copy(nudgeOffsetsMinutes = emptyList()))
        e.tickAt(azan("Isha").plusMinutes(12).plusSeconds(2)) // 2 minutes after the Isha lock would end
        // A tick at 21:00:30 on this Sunday brings the weekly report banner after the Tarawih one.
        e.tickAt(time.with(LocalTime.of(21, 0, 30)))
        assertEquals(listOf("🌙  Tarawih tonight — don't miss it.", "📿  This week: 3/35 prayers kept • streak 2 days"), host.banners)
    }

    @Test
    fun excusedEndsAtItsCap() {
        val e = engine(TestKit.london().copy(excusedMaxDays = 1.0))
        val start = time
        e.startExcused()
        // One minute before the one-day cap the engine is still excused.
        e.tickAt(start.plusDays(1).minusMinutes(1))
        assertEquals("PrayerLock — excused", host.status)
        e.tickAt(start.plusDays(1))
        assertEquals(start.plusDays(1), Excused.load().single().end)
        // After the cap, time is on the next day, so azan uses that day's Dhuhr and its lock shows
        // as usual.
        e.tickAt(azan("Dhuhr").minusMinutes(5))
        assertEquals("Dhuhr", host.shown.single().first)
    }

    @Test
    fun nextWakeIsTheSoonestEventAndFlagsLockStarts() {
        val e = engine(TestKit.london().copy(nudgeOffsetsMinutes = listOf(10.0)))
        val dhuhr = azan("Dhuhr")
        // Dhuhr minus 10 is the nudge, which is flagged false. The lock start, with the 5-minute
        // lead, follows it and is flagged true.
        assertEquals(Wake(dhuhr.minusMinutes(10), false), e.nextWake())
        e.tickAt(dhuhr.minusMinutes(10))
        assertEquals(Wake(dhuhr.minusMinutes(5), true), e.nextWake())
        e.callCheck = { true }
        e.tickAt(dhuhr.minusMinutes(5))
        // With callCheck answering true, the wake after the lock starts is 30 seconds on rather
        // than a prayer event.
        assertEquals(Wake(time.plusSeconds(30), false), e.nextWake())
    }
}
