/*
 * Tests choosing, previewing and removing an adhan file, playing it during a lock, writing lock
 * blocks into a device calendar, and travel mode. start() records every MediaPlayer the app
 * creates, sets a London config and a fixed clock through TestKit, then launches the main activity
 * through the Launch rule. The calendar test registers the in-memory DeviceCalendar provider under
 * CalendarContract.AUTHORITY before launching. The travel test points the server property at
 * GeocoderStub so the location lookup gets a known answer.
 */
package com.fenratix.prayerlock

import com.fenratix.prayerlock.TestKit.click
import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.provider.CalendarContract
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.fenratix.prayerlock.core.LockBlocks
import java.io.File
import java.time.Duration
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.geocoder.GeocoderStub

/** Jobs 16, 19 and 20. */
@RunWith(RobolectricTestRunner::class)
class AdhanCalendarTravelTest {
    /**
     * An empty compose rule, because the Launch rule starts the activity, not the compose rule.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val launch = Launch()

    /**
     * Filled by the create listener set in start(), so tests can check what the app played.
     */
    private val players = mutableListOf<MediaPlayer>()

    /** The device's calendar for the test: one calendar, events kept in memory. */
    class DeviceCalendar : ContentProvider() {
        // Events are keyed by the id that insert returns and removed by the same id in delete.
        val events = mutableMapOf<Long, ContentValues>()
        private var lastId = 0L
        override fun onCreate() = true
        // Every argument is ignored, so every query returns the same single calendar: id 7, named
        // Family. That is the name the picker shows and the id the test expects on events.
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)).apply { addRow(arrayOf(7L, "Family")) }
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val id = ++lastId
            // The lastId counter makes each insert unique, so ids from 1 upward never repeat
            // within one provider.
            events[id] = values!!
            return ContentUris.withAppendedId(uri, id)
        }
        // Returns 1 only when an event with the parsed id existed, and 0 otherwise.
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = if (events.remove(ContentUris.parseId(uri)) != null) 1 else 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun getType(uri: Uri): String? = null
    }

    /**
     * Defaults to 9:00 on 3 June 2026, before that day's Dhuhr.
     */
    private fun start(at: LocalDateTime = LocalDateTime.of(2026, 6, 3, 9, 0), travel: Boolean = false) {
        // Set before launch so players the app creates at startup are captured too.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        TestKit.setUp(TestKit.london().copy(travelMode = travel), at)
        launch.main()
    }


    private fun chooseAdhan(): File {
        rule.click("Settings")
        rule.click("Choose a file…")
        // The temp file is turned into a directory by deleting it and calling mkdirs, so the
        // picked file is named exactly takbir.mp3. Launch.pick hands its URI back as the picker's
        // result.
        launch.pick(Uri.fromFile(File(File.createTempFile("dir", "").apply { delete(); mkdirs() }, "takbir.mp3").apply { writeText("audio") }))
        // The test expects the app to keep its own copy under filesDir/adhan with the picked name.
        val kept = File(TestKit.app.filesDir, "adhan/takbir.mp3")
        // Registers 60 s of media with no preparation delay for the kept copy's path, so the
        // shadow player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(kept.path), ShadowMediaPlayer.MediaInfo(60_000, 0))
        return kept
    }

    @Test
    fun adhanIsChosenPreviewedAndRemoved() {
        start()
        val kept = chooseAdhan()
        assertTrue(kept.isFile)
        rule.onNodeWithText("takbir.mp3").assertExists()
        rule.click("Play")
        // single() also checks that exactly one player was created.
        assertTrue(players.single().isPlaying)
        rule.click("Stop")
        rule.onNodeWithText("Play").assertExists()
        rule.click("Remove")
        assertFalse(kept.exists())
        rule.onNodeWithText("No adhan chosen.").assertExists()
    }

    @Test
    fun adhanPlaysWhenALockStartsAndStopsAtTheUnlock() {
        start()
        chooseAdhan()
        rule.onNodeWithText("Cancel").performClick()
        TestKit.untilLocked()
        // Scheduler started LockService when the lock began; this builds that started intent into
        // a service and runs its start command, which is where the adhan begins.
        val service = Robolectric.buildService(LockService::class.java, shadowOf(TestKit.app).nextStartedService).create().startCommand(0, 1)
        assertTrue(players.single().isPlaying)
        // Jumping the clock to the engine's lock end and running Scheduler ends the lock. Idling
        // the main looper lets the posted stop run.
        TestKit.now = TestKit.app.engine.lockEnd!!
        Scheduler.run(TestKit.app)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(players.single().isPlaying)
        service.destroy()
    }

    @Test
    fun upcomingLockBlocksAreWrittenToTheChosenCalendarAndReplacedWhenDue() {
        // Both calendar permissions are granted before launch so the app can read the calendar
        // list and write events.
        shadowOf(TestKit.app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val calendar = Robolectric.setupContentProvider(DeviceCalendar::class.java, CalendarContract.AUTHORITY)
        start()
        rule.click("Settings")
        rule.click("Put the lock times in a calendar")
        rule.click("Choose…")
        rule.onNodeWithText("Family").performClick()
        rule.onNodeWithText("Save").performClick()
        // The expected blocks come from the same LockBlocks.upcoming with the same config and
        // clock. Titles are compared in insertion order, which mutableMapOf keeps.
        val blocks = LockBlocks.upcoming(TestKit.app.engine.config, TestKit.now)
        assertEquals(blocks.map { it.title }, calendar.events.values.map { it.getAsString(CalendarContract.Events.TITLE) })
        assertEquals(7L, calendar.events.values.first().getAsLong(CalendarContract.Events.CALENDAR_ID))
        val first = calendar.events.keys.toSet()
        // A sync at the same time must leave the same event ids in place.
        Scheduler.sync(TestKit.app) // not due yet
        assertEquals(first, calendar.events.keys)

        // Twelve hours later the blocks are due. Sync deletes every earlier event and writes as
        // many as are upcoming now.
        TestKit.now = TestKit.now.plusHours(12)
        Scheduler.sync(TestKit.app)
        assertTrue(calendar.events.keys.none { it in first })
        assertEquals(LockBlocks.upcoming(TestKit.app.engine.config, TestKit.now).size, calendar.events.size)
    }

    @Test
    fun travelModeSchedulesByWhereThePhoneIsAndBack() {
        System.setProperty("prayerlock.server", GeocoderStub.url)
        start(travel = true)
        val engine = TestKit.app.engine
        // The travel lookup runs off the main thread, so this polls up to 200 times, sleeping 25
        // ms and idling the looper, until a travel name appears.
        repeat(200) { if (engine.state.travelName == null) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle() } }
        assertEquals("Makkah", engine.activeConfig().locationName)
        assertEquals(21.4225, engine.activeConfig().latitude, 1e-9)
        // Idling one minute of looper time lets Home read the engine again and show the travel
        // line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)) // Home reads the engine again
        rule.onNodeWithText("Travel mode: times for Makkah").assertExists()
        rule.click("Settings")
        // Clicking the switch turns travel mode off. After Save, the travel name is cleared and
        // Home shows London again.
        rule.click("Travel mode: follow where the phone is")
        rule.onNodeWithText("Save").performClick()
        assertNull(engine.state.travelName)
        assertTrue(rule.onAllNodesWithText("Travel mode: times for Makkah").fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("London").assertExists()
    }
}
