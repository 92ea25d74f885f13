package com.fenratix.prayerlock

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.fenratix.lockkit.LockTheme
import com.fenratix.lockkit.Perm
import com.fenratix.lockkit.Permissions
import com.fenratix.prayerlock.core.Config
import com.fenratix.prayerlock.core.History
import com.fenratix.prayerlock.core.Timetable
import com.fenratix.prayerlock.ui.HomeActions
import com.fenratix.prayerlock.ui.HomeModel
import com.fenratix.prayerlock.ui.HomeScreen
import com.fenratix.prayerlock.ui.ImportState
import com.fenratix.prayerlock.ui.LockOverlayContent
import com.fenratix.prayerlock.ui.OnboardingScreen
import com.fenratix.prayerlock.ui.SettingsActions
import com.fenratix.prayerlock.ui.SettingsScreen
import com.fenratix.prayerlock.ui.TimetableImportScreen

/** The start: the first run's pages and setup, then Home, Settings and the timetable import, with the lock over all. */
class MainActivity : ComponentActivity(), HomeActions, SettingsActions {
    private enum class Screen { Onboarding, Home, Settings, Import }

    private val app get() = PrayerApp.get(this)
    private var screen by mutableStateOf(Screen.Onboarding)
    private var page by mutableIntStateOf(0)
    /** Changes whenever the engine, the grants or the chosen files may have changed, so the screens read them again. */
    private var tick by mutableIntStateOf(0)
    private var draft by mutableStateOf(Config())
    private var importState = ImportState()
    private var preview: MediaPlayer? = null
    private val everyMinute = object : Runnable {
        override fun run() { changed(run = true); main.postDelayed(this, 60_000) }
    }

    private val openCsv = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri ?: return@registerForActivityResult
        importState.text = contentResolver.openInputStream(uri)?.use { it.bufferedReader().readText() }.orEmpty()
        importState.read()
    }
    private val openPhoto = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri ?: return@registerForActivityResult
        Ocr.lines(this, uri) { lines, error ->
            if (lines != null) { importState.text = lines.joinToString("\n"); importState.read(fromPhoto = true) }
            else importState.status = error ?: "Couldn't read the photo."
        }
    }
    private val openAdhan = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        uri ?: return@registerForActivityResult
        Adhan.save(this, uri)
        tick++
    }
    private val createCsv = registerForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        uri ?: return@registerForActivityResult
        contentResolver.openOutputStream(uri)?.use { it.write(History.csv(app.engine.config, app.engine.now).toByteArray()) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Config.exists) screen = Screen.Home
        draft = app.engine.config.copy()
        setContent { LockTheme { Content() } }
    }

    override fun onResume() {
        super.onResume()
        changed(run = true)
        main.postDelayed(everyMinute, 60_000)
    }

    override fun onPause() {
        main.removeCallbacks(everyMinute)
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        tick++
    }

    @Composable
    private fun Content() {
        val settings = @Composable {
            SettingsScreen(draft, { draft = it }, this, tick, onSave = { cfg ->
                app.engine.apply(cfg)
                screen = Screen.Home
                changed()
            }, onClose = if (screen == Screen.Settings) ({ screen = Screen.Home }) else null)
        }
        Box(Modifier.fillMaxSize()) {
            when (screen) {
                // Reading tick while the page asks makes the page ask again whenever tick changes.
                Screen.Onboarding -> OnboardingScreen(page, { page = it }, { p -> tick.let { granted(p) } }, ::request,
                    { startActivity(Permissions.appInfo(this@MainActivity)) }, tick, settings)
                Screen.Home -> {
                    tick // read, so Home follows every change
                    HomeScreen(HomeModel.from(app.engine, app.engine.now, app.host.tone), app.host.status, this@MainActivity)
                }
                Screen.Settings -> settings()
                Screen.Import -> TimetableImportScreen(importState,
                    onOpenCsv = { openCsv.launch(arrayOf("text/*")) },
                    onReadPhoto = { openPhoto.launch(arrayOf("image/*")) },
                    onCancel = { screen = Screen.Settings },
                    onImport = { days ->
                        Timetable.merge(days)
                        app.engine.forgetDay()
                        screen = Screen.Settings
                        changed()
                    },
                    today = app.engine.now.toLocalDate())
            }
            if (LockUi.mode != LockUi.Mode.None) LockOverlayContent(app)
        }
    }

    /** After the engine changed: the overlay, the alarm and the screens follow it. */
    private fun changed(run: Boolean = false) {
        if (run) Scheduler.run(this) else Scheduler.sync(this)
        tick++
    }

    // ---------------------------------------------------------------- HomeActions

    override fun markPrayed(prayer: String, qada: Boolean) { app.engine.markPrayed(prayer, qada); changed() }

    override fun pause(days: Int?) {
        if (days == null) app.engine.resume() else app.engine.pause(days)
        changed()
    }

    override fun travel(days: Int?) {
        app.engine.travelUntil(days?.let { app.engine.now.toLocalDate().plusDays(it - 1L) })
        changed()
    }

    override fun excused(on: Boolean) {
        if (on) app.engine.startExcused() else app.engine.endExcused()
        changed()
    }

    override fun openSettings() {
        draft = app.engine.config.copy()
        screen = Screen.Settings
    }

    override fun previewLock() { app.engine.previewLock(); changed() }

    // ------------------------------------------------------------ SettingsActions

    override fun importTimetable() {
        importState = ImportState(app.engine.now.toLocalDate())
        screen = Screen.Import
    }

    override fun exportHistory() = createCsv.launch("prayerlock-history.csv")

    override fun chooseAdhan() = openAdhan.launch(arrayOf("audio/*"))

    override fun removeAdhan() {
        preview?.release()
        preview = null
        Adhan.remove(this)
        tick++
    }

    override fun granted(perm: Perm): Boolean = Permissions.granted(this, perm)

    override fun request(perm: Perm) = Permissions.request(this, perm)

    override fun calendars(): List<Pair<String, String>> = CalendarSync.calendars(this)

    override fun search(query: String, done: (Net.Place?, String) -> Unit) {
        val name = query.trim()
        if (name.isEmpty()) return done(null, "Type the name of your city first.")
        lookUp({ Net.search(name) }, "No place called “$name” was found.", done)
    }

    override fun useMyLocation(done: (Net.Place?, String) -> Unit) {
        if (!granted(Perm.Location)) return done(null, "Allow location access first (see Permissions).")
        MyLocation.find(this) { fix ->
            if (fix == null) done(null, "Couldn't get a location fix. Try again, or search by name.")
            else lookUp({ Net.reverse(fix.latitude, fix.longitude) }, "No place found where you are.", done)
        }
    }

    /** Runs a Net request off the main thread and answers with the place or what went wrong. */
    private fun lookUp(request: () -> Net.Place?, notFound: String, done: (Net.Place?, String) -> Unit) =
        background({ runCatching(request) }) { result ->
            result.fold({ done(it, if (it == null) notFound else "Found ${it.name}.") },
                { done(null, "Couldn't reach the place search. Check your connection.") })
        }

    override fun adhanName(): String? = Adhan.file(this)?.name

    override fun toggleAdhanPreview(): Boolean {
        preview?.let { it.release(); preview = null; return false }
        preview = Adhan.play(this)
        return preview != null
    }

    override fun clearTimetable() {
        Timetable.clear()
        app.engine.forgetDay()
        changed()
    }
}
