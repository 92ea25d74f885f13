/*
 * Compose screen for importing a timetable: the user pastes text or triggers the CSV or photo
 * callbacks, picks the rows' month and year when asked, and maps each prayer to a sheet column.
 * Every value shown or edited lives on the ImportState passed in. The composable reads and writes
 * its fields and calls read() for pasted text. The days map read from that state feeds both the
 * text preview built by preview() and the Import button. Nothing is handed to onImport until the
 * user presses Import.
 */
package com.fenratix.prayerlock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenratix.lockkit.Aurora
import com.fenratix.lockkit.ChoiceButton
import com.fenratix.lockkit.Footnote
import com.fenratix.lockkit.GlassCard
import com.fenratix.lockkit.Hairline
import com.fenratix.lockkit.Lk
import com.fenratix.lockkit.PillButton
import com.fenratix.lockkit.SmallPill
import com.fenratix.lockkit.displayStyle
import com.fenratix.prayerlock.core.Day
import com.fenratix.prayerlock.core.ParsedRow
import com.fenratix.prayerlock.core.ParsedTime
import com.fenratix.prayerlock.core.PrayerTimes

import java.time.LocalDate
import java.time.Month
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Import a timetable: paste the text, open a CSV, or pick a photo. Each row names its own
 * day; you say which month those rows belong to and which column holds each prayer's time.
 */
@Composable
fun TimetableImportScreen(
    state: ImportState,
    onOpenCsv: () -> Unit,
    onReadPhoto: () -> Unit,
    onCancel: () -> Unit,
    onImport: (Map<String, Map<String, String>>) -> Unit,
    today: LocalDate = LocalDate.now()
) {
    // Read once per composition so the preview and the Import callback see the same map.
    val days = state.days

    // Box stacks the Aurora backdrop behind the content column.
    Box(Modifier.fillMaxSize()) {
        Aurora(alpha = 0.5f)
        // Safe-drawing insets keep content clear of system bars and cutouts.
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
            // weight(1f) gives the scrolling area only the height the bottom bar leaves, so Cancel
            // and Import stay on screen however long the content grows.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)
            ) {
                Spacer(Modifier.height(16.dp))
                Text("Import a masjid timetable", style = displayStyle(26f))
                Spacer(Modifier.height(8.dp))
                Text(
                    "Paste the timetable, open a CSV file, or pick a photo of the printed " +
                        "sheet. Each row needs its day and the times; PrayerLock locks at the " +
                        "jamaat times on those days.",
                    color = Lk.soft, fontSize = 15.sp, lineHeight = 21.sp
                )
                Spacer(Modifier.height(14.dp))

                // The pill row scrolls sideways so the three pills stay on one line on narrow
                // screens.
                Row(Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SmallPill("Open CSV…", onOpenCsv)
                    SmallPill("Read a Photo…", onReadPhoto)
                    // CSV and photo go out through the caller's callbacks, while pasted text is
                    // handed to state.read() here.
                    SmallPill("Read Text", { state.read() })
                }
                Spacer(Modifier.height(12.dp))

                // The text editor — soft, rounded, horizontally scrolling so a wide row reads whole.
                Box(
                    Modifier
                        .fillMaxWidth().height(200.dp).clip(RoundedCornerShape(14.dp))
                        .background(Color.White.copy(alpha = 0.06f))
                        .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(14.dp))
                ) {
                    Box(
                        Modifier.fillMaxSize().horizontalScroll(rememberScrollState()).padding(12.dp)
                    ) {
                        // Each keystroke writes straight back to state.text, so the field shows
                        // whatever the state holds.
                        BasicTextField(
                            value = state.text, onValueChange = { state.text = it },
                            textStyle = TextStyle(color = Color.White, fontSize = 12.sp,
                                fontFamily = FontFamily.Monospace, lineHeight = 17.sp),
                            cursorBrush = SolidColor(Color.White),
                            modifier = Modifier.fillMaxHeight().defaultMinSize(minHeight = 300.dp),
                            decorationBox = { inner ->
                                Box {
                                    // The placeholder sits under inner() and shows only while the
                                    // text is empty.
                                    if (state.text.isEmpty())
                                        Text("Paste the timetable here", color = Lk.faint, fontSize = 13.sp)
                                    inner()
                                }
                            }
                        )
                    }
                }

                Spacer(Modifier.height(12.dp))
                // The status line shows even when no rows were read, so it can explain why nothing
                // follows.
                Text(state.status, color = Lk.soft, fontSize = 14.5.sp, lineHeight = 20.sp)

                // Copied to a local val so the null check below smart-casts it; a property read
                // cannot be smart-cast the same way.
                val sample = state.sample
                if (state.rows.isNotEmpty() && sample != null) {
                    // The month and year pickers appear only when state.needsMonth asks for them.
                    if (state.needsMonth) {
                        Spacer(Modifier.height(10.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Text("Rows are days of", fontSize = 15.sp)
                            // Builds twelve pairs of English month name to month number, e.g.
                            // "March" to 3, so the selection stored in state.month is the number.
                            ChoiceButton((1..12).map {
                                Month.of(it).getDisplayName(java.time.format.TextStyle.FULL, Locale.ENGLISH) to it
                            }, selection = state.month, onSelected = { state.month = it },
                                modifier = Modifier.widthIn(min = 120.dp))
                            // Year choices are labelled with their numbers as text but select the
                            // Int itself.
                            ChoiceButton(state.years.map { it.toString() to it },
                                selection = state.year, onSelected = { state.year = it })
                        }
                    }

                    Spacer(Modifier.height(12.dp))
                    GlassCard {
                        // One row per prayer in PrayerTimes.prayers order, with a hairline between
                        // rows but not before the first.
                        PrayerTimes.prayers.forEachIndexed { i, prayer ->
                            if (i > 0) Hairline()
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                Text(prayer, fontSize = 15.sp, modifier = Modifier.weight(1f))
                                // -1 means the prayer is not on the sheet. Real columns are
                                // 0-based but labelled from 1 with the sample row's cell label,
                                // e.g. index 2 shows as "Column 3 (…)". This reads sample.times[0
                                // until state.count].
                                val options = listOf("Not on the sheet" to -1) +
                                    (0 until state.count).map { "Column ${it + 1}  (${sample.times[it].label})" to it }
                                // A prayer absent from state.columns reads as -1. Picking builds a
                                // new map and assigns it, so the change goes through the columns
                                // setter rather than mutating in place.
                                ChoiceButton(options, selection = state.columns[prayer] ?: -1,
                                    onSelected = { state.columns = state.columns + (prayer to it) },
                                    modifier = Modifier.width(190.dp), fillAvailable = true)
                            }
                        }
                    }

                    Spacer(Modifier.height(10.dp))
                    // The preview is rebuilt from days on every composition, so it follows the
                    // month and column choices.
                    Footnote(preview(days, today))
                }
                Spacer(Modifier.height(20.dp))
            }

            // Bottom bar.
            Row(
                Modifier.fillMaxWidth().background(Lk.bar).padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.Top
            ) {
                PillButton("Cancel", onCancel, primary = false, height = 44.dp)
                // Import stays disabled until at least one day is read, and passes that same days
                // map.
                PillButton("Import", { onImport(days) }, enabled = days.isNotEmpty(), height = 44.dp)
            }
        }
    }
}

/** The read days as a short preview the keeper can sanity-check before anything is saved. */
private fun preview(days: Map<String, Map<String, String>>, today: LocalDate): String {
    // An empty map gets guidance instead of a preview, naming the two choices that usually leave
    // it empty.
    if (days.isEmpty()) return "No days to import: pick at least one column, and the month the rows belong to."
    // toSortedMap orders by key string; the sample lines and the first and last keys below all
    // come from this order.
    val sorted = days.toSortedMap()
    val fmt = DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH)
    // Up to three lines, each a date as abbreviated weekday, day and month, followed by only the
    // prayers this day has, in PrayerTimes.prayers order. A key Day.parse rejects is shown as
    // today.
    val sample = sorted.entries.take(3).map { (day, times) ->
        val date = Day.parse(day) ?: today
        "${date.format(fmt)}:  " + PrayerTimes.prayers
            .filter { it in times }.joinToString("  ·  ") { "$it ${times[it]}" }
    }.joinToString("\n")
    val first = Day.parse(sorted.firstKey())
    val last = Day.parse(sorted.lastKey())
    // Only with more than three days: ten days give three lines plus "…and 7 more, through" the
    // last key's date.
    val tail = if (sorted.size > 3)
        "\n…and ${sorted.size - 3} more, through ${last?.format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH))}."
    else ""
    // Only the first sorted day is checked against today, which is enough to know some days
    // precede it.
    val past = if (first != null && first < today) "\nSome days are in the past; they're kept but never used." else ""
    // Sample, tail and past note are joined as-is; tail and past each start with their own
    // newline.
    return sample + tail + past
}
