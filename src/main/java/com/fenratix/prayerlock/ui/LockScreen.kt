/*
 * Draws the full-screen overlay for a prayer lock, picking a lock screen, a strict "did you pray"
 * prompt or an empty box from the shared LockUi state. LockOverlayContent reads the LockUi fields
 * and passes them down as plain parameters, so LockScreen and StrictPrompt keep no state of their
 * own. Each user action comes back as a callback that either writes to LockUi or calls app.engine.
 * Every engine call is followed by Scheduler.sync(app), so scheduling catches up with the engine's
 * new state.
 */
package com.fenratix.prayerlock.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenratix.lockkit.Aurora
import com.fenratix.lockkit.CodeKeypad
import com.fenratix.lockkit.Kicker
import com.fenratix.lockkit.Lk
import com.fenratix.lockkit.PillButton
import com.fenratix.lockkit.displayStyle
import com.fenratix.lockkit.glass
import com.fenratix.lockkit.Guardian
import com.fenratix.prayerlock.LockUi
import com.fenratix.prayerlock.PrayerApp
import com.fenratix.prayerlock.Scheduler
import com.fenratix.prayerlock.core.Quote
import com.fenratix.prayerlock.core.Quotes

/**
 * These two lines appear under the prayer name only while the keypad is closed.
 */
const val HayyaLine1 = "حَيَّ عَلَى الصَّلَاةِ"
const val HayyaLine2 = "حَيَّ عَلَى الْفَلَاحِ"

/**
 * The full-screen prayer lock, with an optional keypad for the guardian's code.
 */
@Composable
fun LockScreen(
    prayer: String,
    countdown: String,
    quote: Quote,
    guardianSet: Boolean,
    codeOpen: Boolean,
    entered: String,
    codeMessage: String,
    onOpenCode: () -> Unit,
    onDigit: (Char) -> Unit,
    onDelete: () -> Unit,
    onCancelCode: () -> Unit,
) {
    Box(Modifier.fillMaxSize()) {
        // Aurora is the first child of the Box, so it is drawn behind the column.
        Aurora(progress = 0.9f)
        Column(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 24.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Less space above the title while the keypad is open.
            Spacer(Modifier.weight(if (codeOpen) 0.4f else 1f))
            // The literal "Preview" replaces the "It's time for" kicker, so a preview shows
            // "Preview" as both kicker and title.
            Kicker(if (prayer != "Preview") "It's time for" else "Preview")
            // Longer names get smaller titles: a 9-character name is over 7 but not over 12, so it
            // gets 64f, while a 5-character name gets 88f.
            val titleSize = when {
                prayer.length > 12 -> 46f
                prayer.length > 7 -> 64f
                else -> 88f
            }
            Text(
                prayer, Modifier.padding(top = 6.dp),
                textAlign = TextAlign.Center, style = displayStyle(titleSize),
            )

            if (!codeOpen) {
                Spacer(Modifier.height(10.dp))
                Text(HayyaLine1, color = Lk.soft, fontSize = 26.sp, textAlign = TextAlign.Center, lineHeight = 40.sp)
                Text(HayyaLine2, color = Lk.soft, fontSize = 26.sp, textAlign = TextAlign.Center, lineHeight = 40.sp)
            }

            Spacer(Modifier.height(if (codeOpen) 14.dp else 28.dp))
            // An empty countdown is swapped for a single space, so the glass pill still holds a
            // line of text.
            Text(
                countdown.ifEmpty { " " },
                Modifier.glass(30.dp, 0.1f).padding(horizontal = 22.dp, vertical = 11.dp),
                style = displayStyle(19f, FontWeight.SemiBold),
            )

            // This spacer pushes the bottom panel down. With the keypad closed, the top spacer
            // also has weight 1, so free space splits evenly above the title and above the quote.
            // With the keypad open, the split is 0.4 to 1, which moves the title up.
            Spacer(Modifier.weight(1f))

            if (codeOpen) {
                // Keypad panel.
                CodeKeypad(
                    sequence = entered, message = codeMessage,
                    onDigit = onDigit, onDelete = onDelete, onCancel = onCancelCode,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            } else {
                Column(
                    Modifier.fillMaxWidth().glass(24.dp).padding(horizontal = 22.dp, vertical = 18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "\u201c${quote.text}\u201d", color = Lk.soft, fontSize = 15.5.sp,
                        textAlign = TextAlign.Center, lineHeight = 22.sp,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        quote.source, color = Lk.faint, fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                    )
                }
                // Without a guardian code, the link is replaced by a 16dp spacer, which keeps a
                // gap below the quote panel.
                if (guardianSet) {
                    // The padding before clickable adds a margin outside the tap area, and the 8dp
                    // padding after it enlarges the tap target around the text.
                    Text(
                        "Emergency? Enter your guardian's code",
                        Modifier.padding(top = 16.dp).clickable(onClick = onOpenCode).padding(8.dp),
                        color = Lk.faint, fontSize = 13.sp,
                    )
                } else Spacer(Modifier.height(16.dp))
            }
        }
    }
}

/** Strict honor-check — "Did you pray X?" */
@Composable
fun StrictPrompt(prayer: String, onYes: () -> Unit, onNotYet: () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Aurora(progress = 0.9f)
        Column(
            Modifier.windowInsetsPadding(WindowInsets.safeDrawing).padding(24.dp)
                .fillMaxWidth().glass(26.dp, 0.09f).padding(24.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Did you pray $prayer?", style = displayStyle(26f))
            Spacer(Modifier.height(10.dp))
            // The five-minute figure is fixed text here; any relock comes from
            // answerStrict(false), not from this screen.
            Text("“Not yet” locks the screen again for 5 minutes.", color = Lk.soft, fontSize = 15.sp)
            Spacer(Modifier.height(24.dp))
            // spacedBy with Alignment.End packs both buttons against the right edge with 10dp
            // between them.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
                verticalAlignment = Alignment.Top,
            ) {
                PillButton("Not Yet", primary = false, onClick = onNotYet)
                PillButton("Yes, I Prayed", onClick = onYes)
            }
        }
    }
}

/** Renders whichever overlay screen the [LockUi] state calls for, or nothing. */
@Composable
fun LockOverlayContent(app: PrayerApp) {
    val prayer = LockUi.prayer
    val mode = LockUi.mode
    // Whether a guardian has set a code — gates the "Enter your guardian's code" row.
    val guardianSet = remember(prayer, mode) { Guardian.isSet() }

    when (LockUi.mode) {
        LockUi.Mode.Lock -> LockScreen(
            prayer = LockUi.prayer,
            countdown = LockUi.countdown,
            quote = LockUi.quote ?: Quotes.all[0],
            guardianSet = guardianSet,
            codeOpen = LockUi.codeOpen,
            entered = LockUi.entered,
            codeMessage = LockUi.codeMessage,
            onOpenCode = { LockUi.codeOpen = true },
            onDigit = { d -> LockUi.digit(d) { app.engine.endLock(true); Scheduler.sync(app) } },
            onDelete = { LockUi.entered = LockUi.entered.dropLast(1) },
            onCancelCode = { LockUi.codeOpen = false; LockUi.entered = ""; LockUi.codeMessage = "" },
        )
        // Both answers go through answerStrict with the opposite flag, each followed by a
        // Scheduler sync.
        LockUi.Mode.Strict -> StrictPrompt(
            prayer = LockUi.prayer,
            onYes = { app.engine.answerStrict(true); Scheduler.sync(app) },
            onNotYet = { app.engine.answerStrict(false); Scheduler.sync(app) },
        )
        // Mode None still fills the screen, but with an empty Box.
        LockUi.Mode.None -> Box(Modifier.fillMaxSize())
    }
}
