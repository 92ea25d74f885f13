package com.fenratix.prayerlock.core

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
    private val zone = ZoneId.of("Europe/London")
    private val host = RecordingHost()
    private var time = LocalDateTime.of(2026, 6, 3, 9, 0) // a Wednesday

    private fun engine(cfg: Config): Engine {
        TestKit.setUp(cfg, time)
        return Engine(host).apply { zone = this@EngineTest.zone; clock = { time } }
    }

    private fun azan(prayer: String, date: LocalDate = time.toLocalDate(), cfg: Config = TestKit.london()) =
        PrayerTimes.effective(date, cfg, zone).final.getValue(prayer)

    private fun Engine.tickAt(at: LocalDateTime) { time = at; tick() }

    @Test
    fun lockRunsFromLeadBeforeTheAzanForItsLengthAndIsKept() {
        val e = engine(TestKit.london().copy(lockLeadMinutes = 5.0, lockMinutes = 20.0))
        val dhuhr = azan("Dhuhr")
        e.tickAt(dhuhr.minusMinutes(5).minusSeconds(1))
        assertEquals(emptyList<Any>(), host.shown)
        e.tickAt(dhuhr.minusMinutes(5))
        assertEquals(listOf("Dhuhr" to dhuhr.plusMinutes(15)), host.shown)
        e.tickAt(dhuhr.plusMinutes(15))
        assertEquals(1, host.hidden)
        assertEquals(listOf("Dhuhr"), History.load()[Day.key(time)])
    }

    @Test
    fun eachNudgeFiresOnceADay() {
        val e = engine(TestKit.london().copy(nudgeOffsetsMinutes = listOf(10.0)))
        val dhuhr = azan("Dhuhr")
        e.tickAt(dhuhr.minusMinutes(10).plusSeconds(2)) // an alarm arrives a moment late
        e.tickAt(dhuhr.minusMinutes(9))
        assertEquals(listOf("🕌  Dhuhr in 10 minutes. Start finishing up."), host.banners)
        e.tickAt(azan("Dhuhr", time.toLocalDate().plusDays(1)).minusMinutes(10).plusSeconds(2))
        assertEquals(2, host.banners.size)
    }

    @Test
    fun noLockWhilePausedOrExcused() {
        val e = engine(TestKit.london())
        e.pause(1)
        e.tickAt(azan("Dhuhr").minusMinutes(5))
        assertTrue(host.shown.isEmpty())
        assertTrue(host.status.startsWith("PrayerLock — paused until"))
        e.resume()
        assertEquals("Dhuhr", host.shown.single().first)
        e.tickAt(host.shown.single().second)

        e.startExcused()
        e.tickAt(azan("Asr").minusMinutes(5))
        assertEquals(1, host.shown.size)
        assertEquals("PrayerLock — excused", host.status)
    }

    @Test
    fun fridayDhuhrIsJumuahWithItsOwnLength() {
        time = LocalDateTime.of(2026, 6, 5, 9, 0) // a Friday
        val e = engine(TestKit.london().copy(jumuahTime = "13:30", jumuahLockMinutes = 45.0, lockLeadMinutes = 5.0))
        e.tickAt(time.with(LocalTime.of(13, 25)))
        assertEquals(listOf("Jumu'ah" to time.with(LocalTime.of(14, 10))), host.shown)
    }
}
