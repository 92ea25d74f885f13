package com.fenratix.prayerlock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenratix.lockkit.Aurora
import com.fenratix.lockkit.ChoiceButton
import com.fenratix.lockkit.Footnote
import com.fenratix.lockkit.GlassCard
import com.fenratix.lockkit.Guardian
import com.fenratix.lockkit.Hairline
import com.fenratix.lockkit.Kicker
import com.fenratix.lockkit.Lk
import com.fenratix.lockkit.PillButton
import com.fenratix.lockkit.SmallPill
import com.fenratix.lockkit.displayStyle
import com.fenratix.prayerlock.Net
import com.fenratix.prayerlock.core.CalcMethod
import com.fenratix.prayerlock.core.Config
import com.fenratix.prayerlock.core.PrayerTimes
import com.fenratix.prayerlock.core.Timetable

/** The place found, with the calculation method and Asr school suggested for its country. */
private fun Config.withPlace(p: Net.Place): Config = copy(locationName = p.name, latitude = p.latitude, longitude = p.longitude).apply {
    p.country?.let { CalcMethod.suggested[it] }?.let { (id, hanafi) ->
        CalcMethod.apply(this, id)
        asrFactor = if (hanafi) 2.0 else 1.0
    }
}

private fun minutes(vararg m: Int) = m.map { (if (it == 0) "Off" else "$it min") to it.toDouble() }

@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Spacer(Modifier.height(18.dp))
    Kicker(title)
    Spacer(Modifier.height(8.dp))
    GlassCard(content = content)
}

@Composable
private fun Setting(label: String, control: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f).padding(end = 10.dp), fontSize = 15.sp)
        control()
    }
}

@Composable
private fun Toggle(label: String, on: Boolean?, default: Boolean, onChange: (Boolean) -> Unit) {
    val checked = on ?: default
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), fontSize = 15.sp)
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * Every setting, edited in [draft] (hoisted, so it outlives a trip to the timetable import) and
 * saved with [onSave]. [permTick] changes when grants, the adhan or the calendars may have changed.
 */
@Composable
fun SettingsScreen(
    draft: Config, onDraft: (Config) -> Unit, actions: SettingsActions, permTick: Int,
    onSave: (Config) -> Unit, onClose: (() -> Unit)?,
) {
    var query by remember { mutableStateOf("") }
    var placeMessage by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var guardianSet by remember { mutableStateOf(Guardian.isSet()) }
    var playing by remember { mutableStateOf(false) }
    var clearing by remember { mutableStateOf(false) }
    var timetable by remember { mutableStateOf(Timetable.summary()) }
    val adhanName = remember(permTick) { actions.adhanName() }
    val calendars = remember(permTick) { actions.calendars() }
    val granted = remember(permTick) { prayerPermissions.associate { it.perm to actions.granted(it.perm) } }
    val found: (Net.Place?, String) -> Unit = { place, message ->
        placeMessage = message
        if (place != null) onDraft(draft.withPlace(place))
    }

    Box(Modifier.fillMaxSize()) {
        Aurora(alpha = 0.6f)
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
                Spacer(Modifier.height(16.dp))
                Text("Settings", style = displayStyle(32f))

                Section("Your city") {
                    OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().padding(top = 8.dp), label = { Text("City") }, singleLine = true)
                    Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        SmallPill("Search") { actions.search(query, found) }
                        SmallPill("Use my location") { actions.useMyLocation(found) }
                    }
                    if (placeMessage.isNotEmpty()) Text(placeMessage, color = Lk.gold, fontSize = 14.sp)
                    Footnote(if (draft.hasLocation) "%s  (%.4f, %.4f)".format(draft.locationName, draft.latitude, draft.longitude) else "No place set yet.")
                    Spacer(Modifier.height(6.dp))
                }

                Section("Prayer times") {
                    Setting("Method") {
                        ChoiceButton(CalcMethod.all.map { it.name to it.id } + ("Custom angles" to "Custom"),
                            CalcMethod.forConfig(draft)?.id ?: "Custom",
                            { id -> onDraft(draft.copy().also { CalcMethod.apply(it, id) }) }, Modifier.padding(start = 8.dp))
                    }
                    Hairline()
                    Setting("Asr") {
                        ChoiceButton(listOf("Standard" to 1.0, "Hanafi" to 2.0), if (draft.asrFactor >= 2.0) 2.0 else 1.0, { onDraft(draft.copy(asrFactor = it)) })
                    }
                    Hairline()
                    Footnote("Your own time for a prayer: a time like 13:45, or minutes like +10 or -5.")
                    PrayerTimes.prayers.forEach { prayer ->
                        OutlinedTextField(draft.prayerOverrides?.get(prayer).orEmpty(), { v ->
                            onDraft(draft.copy(prayerOverrides = (draft.prayerOverrides.orEmpty() + (prayer to v)).filterValues { it.isNotBlank() }))
                        }, Modifier.fillMaxWidth(), label = { Text("$prayer time") }, singleLine = true)
                    }
                    Spacer(Modifier.height(8.dp))
                }

                Section("The lock") {
                    Setting("Lock length") { ChoiceButton(minutes(10, 15, 20, 25, 30, 45), draft.lockMinutes, { onDraft(draft.copy(lockMinutes = it)) }) }
                    Hairline()
                    Setting("Locks before the azan") { ChoiceButton(minutes(0, 2, 5, 10, 15), draft.lockLeadMinutes ?: 5.0, { onDraft(draft.copy(lockLeadMinutes = it)) }) }
                    Hairline()
                    Setting("Reminders") {
                        ChoiceButton(listOf("20, 10, 5, 2 min" to listOf(20.0, 10.0, 5.0, 2.0), "15 and 5 min" to listOf(15.0, 5.0),
                            "10 and 2 min" to listOf(10.0, 2.0), "5 min" to listOf(5.0), "None" to emptyList()),
                            draft.nudgeOffsetsMinutes, { onDraft(draft.copy(nudgeOffsetsMinutes = it)) })
                    }
                    Hairline()
                    Toggle("Strict mode: ask “Did you pray?”", draft.strictMode, false) { onDraft(draft.copy(strictMode = it)) }
                    Setting("Wait for a call to end") { ChoiceButton(minutes(0, 10, 20, 30), draft.callGraceMinutes ?: 20.0, { onDraft(draft.copy(callGraceMinutes = it)) }) }
                    Toggle("Do Not Disturb while locked", draft.silenceDuringLock, true) { onDraft(draft.copy(silenceDuringLock = it)) }
                    Setting("Excused for at most") {
                        ChoiceButton(listOf(7, 10, 12, 15).map { "$it days" to it.toDouble() }, draft.excusedMaxDays ?: 15.0, { onDraft(draft.copy(excusedMaxDays = it)) })
                    }
                    Row(Modifier.padding(vertical = 8.dp)) { SmallPill("Preview the lock", actions::previewLock) }
                }

                Section("Jumu'ah, Ramadan, the week") {
                    Toggle("Jumu'ah on Fridays", draft.jumuahEnabled, true) { onDraft(draft.copy(jumuahEnabled = it)) }
                    OutlinedTextField(draft.jumuahTime.orEmpty(), { onDraft(draft.copy(jumuahTime = it)) }, Modifier.fillMaxWidth(),
                        label = { Text("Jumu'ah time") }, singleLine = true)
                    Setting("Jumu'ah lock") { ChoiceButton(minutes(30, 45, 60, 75), draft.jumuahLockMinutes ?: 45.0, { onDraft(draft.copy(jumuahLockMinutes = it)) }) }
                    Hairline()
                    Toggle("Ramadan: suhoor, iftar, Tarawih", draft.ramadanMode, true) { onDraft(draft.copy(ramadanMode = it)) }
                    Toggle("Weekly report on Sundays", draft.weeklyReport, true) { onDraft(draft.copy(weeklyReport = it)) }
                }

                Section("Travel") {
                    Toggle("Travel mode: follow where the phone is", draft.travelMode, false) { onDraft(draft.copy(travelMode = it)) }
                    Toggle("Combine Dhuhr & Asr, Maghrib & Isha when travelling", draft.combineWhenTravelling, false) { onDraft(draft.copy(combineWhenTravelling = it)) }
                }

                Section("Adhan") {
                    Toggle("Play the adhan when a lock starts", draft.adhanEnabled, true) { onDraft(draft.copy(adhanEnabled = it)) }
                    Footnote(adhanName ?: "No adhan chosen.")
                    Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        SmallPill("Choose a file…", AdhanSectionChooseAdhan(actions)::invoke)
                        if (adhanName != null) {
                            SmallPill(if (playing) "Stop" else "Play") { playing = actions.toggleAdhanPreview() }
                            SmallPill("Remove") { actions.removeAdhan(); playing = false }
                        }
                    }
                }

                Section("Calendar") {
                    Toggle("Put the lock times in a calendar", draft.calendarSync, false) { onDraft(draft.copy(calendarSync = it)) }
                    if (calendars.isEmpty()) Footnote("No calendars to choose from: allow calendar access below.")
                    else Setting("Calendar") {
                        ChoiceButton(calendars.map { (id, name) -> name to id }, draft.calendarID, { onDraft(draft.copy(calendarID = it)) })
                    }
                }

                Section("History and timetable") {
                    Footnote(timetable?.let { "Masjid timetable: $it" } ?: "No masjid timetable.")
                    Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        SmallPill("Import a timetable…", HistorySectionImportTimetable(actions)::invoke)
                        if (timetable != null) SmallPill("Clear it") { clearing = true }
                    }
                    Row(Modifier.padding(bottom = 8.dp)) { SmallPill("Export history (CSV)…", HistorySectionExportHistory(actions)::invoke) }
                }

                Section("Guardian code") {
                    Footnote(if (guardianSet) "A code is set: it ends a lock early." else "A 6-digit code that a guardian can type to end a lock early.")
                    OutlinedTextField(code, { code = it.filter(Char::isDigit).take(6) }, Modifier.fillMaxWidth(), label = { Text("New code") }, singleLine = true)
                    Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        PillButton("Set code", { Guardian.set(code); code = ""; guardianSet = true }, primary = false, enabled = code.length == 6, height = 36.dp)
                        if (guardianSet) SmallPill("Remove code") { Guardian.set(null); guardianSet = false }
                    }
                }

                Section("Permissions") {
                    val request = PermissionsSectionRequest(actions)
                    prayerPermissions.forEach { p ->
                        Setting(p.title) { if (granted[p.perm] == true) Text("✓", color = Lk.gold) else SmallPill("Allow") { request(p.perm) } }
                    }
                }
                Spacer(Modifier.height(20.dp))
            }

            Row(
                Modifier.fillMaxWidth().background(Lk.bar).padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                if (!draft.hasLocation) Text("Set your city to save.", Modifier.weight(1f).align(Alignment.CenterVertically), color = Lk.faint, fontSize = 14.sp)
                onClose?.let { PillButton("Cancel", it, primary = false, height = 44.dp) }
                PillButton("Save", { onSave(draft) }, enabled = draft.hasLocation, height = 44.dp)
            }
        }
    }

    if (clearing) ConfirmDialog("Clear the timetable?", "Prayer times go back to the calculated ones.", "Clear",
        { actions.clearTimetable(); timetable = Timetable.summary() }, { clearing = false })
}
