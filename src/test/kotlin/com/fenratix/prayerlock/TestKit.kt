package com.fenratix.prayerlock

import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fenratix.prayerlock.core.BannerStyle
import com.fenratix.prayerlock.core.Config
import com.fenratix.prayerlock.core.EngineHost
import com.fenratix.prayerlock.core.Quote
import com.fenratix.prayerlock.core.StatusTone
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Shared by the tests: the app, a London config, a settable clock, screen texts and screenshots. */
object TestKit {
    val app: PrayerApp get() = ApplicationProvider.getApplicationContext()
    var now: LocalDateTime = LocalDateTime.of(2026, 6, 3, 9, 0)

    fun london() = Config(locationName = "London", latitude = 51.5074, longitude = -0.1278, method = "MWL")

    /** A saved config and the app's engine on a clock the test moves; the lock state starts clean. */
    fun setUp(cfg: Config? = london(), at: LocalDateTime = now) {
        now = at
        LockUi.mode = LockUi.Mode.None
        cfg?.save()
        app.engine.zone = ZoneId.systemDefault()
        app.engine.clock = { now }
    }

    /** Fires the alarms (the nudges first) until a lock shows. */
    fun untilLocked() = repeat(8) { if (LockUi.mode == LockUi.Mode.None) fireAlarm() }

    fun ComposeTestRule.click(text: String) = onNodeWithText(text).performScrollTo().performClick()

    /** Waits for work off the main thread (the network, tesseract) to show [text]. */
    fun ComposeTestRule.waitFor(text: String) =
        waitUntil(20_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Every text on the screen, in tree order. */
    fun ComposeTestRule.texts(): List<String> =
        onAllNodes(SemanticsMatcher("has text") { SemanticsProperties.Text in it.config }, useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Delivers the alarm that Scheduler.sync set, as Android does: a moment after its time. */
    fun fireAlarm(lateSeconds: Long = 2) {
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        now = LocalDateTime.ofInstant(Instant.ofEpochMilli(alarm.triggerAtMs), ZoneId.systemDefault()).plusSeconds(lateSeconds)
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun View.screenshot(name: String): File {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        val dir = File(System.getProperty("screenshot.dir", "target/screenshots")).apply { mkdirs() }
        return File(dir, "$name.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }
}

/** Launches MainActivity and closes it after the test: an activity left open upsets the next test's Compose. */
class Launch : ExternalResource() {
    private var scenario: ActivityScenario<MainActivity>? = null
    fun main() { scenario = ActivityScenario.launch(MainActivity::class.java) }
    override fun after() { scenario?.close() }

    /** Answers the document picker the activity opened last with [uri], as the system would. */
    fun pick(uri: Uri) = scenario!!.onActivity {
        val shadow = shadowOf(it)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }
}

/** An engine host that records what the engine asked of it. */
class RecordingHost : EngineHost {
    val shown = mutableListOf<Pair<String, LocalDateTime>>()
    val banners = mutableListOf<String>()
    var hidden = 0
    var asked: String? = null
    var status = ""
    override fun setStatus(text: String, tone: StatusTone) { status = text }
    override fun showLock(displayName: String, end: LocalDateTime, quote: Quote, playAdhan: Boolean) { shown += displayName to end }
    override fun updateLock(countdown: String) {}
    override fun hideLock(early: Boolean) { hidden++ }
    override fun showBanner(message: String, quote: Quote?, style: BannerStyle) { banners += message }
    override fun askDidPray(displayName: String, answer: (Boolean) -> Unit) { asked = displayName }
}
