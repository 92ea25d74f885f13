/*
 * Builds the app's modal dialogs from one card layout. LkDialog places DialogCard inside a Compose
 * Dialog window, and ConfirmDialog and ChoiceDialog fill that card's button row and extra slot.
 * Each button that completes a dialog calls onDismiss first, then its own action.
 */
package com.fenratix.prayerlock.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.fenratix.lockkit.Aurora
import com.fenratix.lockkit.Lk
import com.fenratix.lockkit.PillButton
import com.fenratix.lockkit.displayStyle

/**
 * Lockkit dialogs: a rounded aurora-glass card floating over a dimmed
 * screen.
 */

@Composable
fun LkDialog(
    title: String,
    text: String,
    onDismiss: () -> Unit,
    buttons: @Composable () -> Unit,
    extra: @Composable () -> Unit = {},
) {
    // Compose calls onDismissRequest on a back press or a tap outside the window, so callers must
    // hide the dialog there.
    Dialog(onDismissRequest = onDismiss) {
        DialogCard(title, text, buttons, extra)
    }
}

/**
 * The card is public and takes no dismiss callback, so it can be drawn outside a Dialog window.
 */
@Composable
fun DialogCard(
    title: String,
    text: String,
    buttons: @Composable () -> Unit,
    extra: @Composable () -> Unit = {},
) {
    // Clipping the Box also rounds the aurora backdrop, and matchParentSize makes that backdrop
    // follow the height of the column.
    Box(
        Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .clip(RoundedCornerShape(26.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Only the background is drawn with the aurora; the content
        // stays on top of it.
        Aurora(Modifier.matchParentSize(), 0.55f)
        Column(Modifier.fillMaxWidth().padding(24.dp)) {
            Text(title, style = displayStyle(22f))
            // With an empty text, both the body text and its 10dp gap are skipped, so the extra
            // slot or the buttons follow the title directly.
            if (text.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Text(text, color = Lk.soft, fontSize = 15.sp, lineHeight = 21.sp)
            }
            extra()
            Spacer(Modifier.height(22.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) { buttons() }
        }
    }
}

/** Yes / no confirmation. */
@Composable
fun ConfirmDialog(
    title: String, text: String, yes: String,
    onConfirm: () -> Unit, onDismiss: () -> Unit, no: String = "Cancel",
) {
    // The cancel button is emitted first, so in the end-aligned row the confirm button sits
    // rightmost.
    LkDialog(title, text, onDismiss, {
        PillButton(no, onDismiss, primary = false)
        PillButton(yes, { onDismiss(); onConfirm() })
    })
}

/**
 * "Which kind?" — one action button per choice.
 * [choices] is label → value; picking runs [onPick] with the value.
 */
@Composable
fun <T> ChoiceDialog(
    title: String,
    text: String,
    choices: List<Pair<String, T>>,
    onPick: (T) -> Unit,
    onDismiss: () -> Unit,
) {
    // Only Cancel goes in the bottom row; the choices are placed in the extra slot above it, so an
    // empty list leaves just Cancel.
    LkDialog(title, text, onDismiss, {
        PillButton("Cancel", onDismiss, primary = false)
    }, extra = {
        Spacer(Modifier.height(16.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each full-width button closes the dialog and then passes its paired value to onPick.
            choices.forEach { (label, value) ->
                PillButton(label, { onDismiss(); onPick(value) }, Modifier.fillMaxWidth(), primary = false, height = 44.dp)
            }
        }
    })
}
