package com.fenratix.lockkit

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The kit's colours: light text on a deep teal night, gold for what matters. */
object Lk {
    val base = Color(0xFF0A1F2E)
    val teal = Color(0xFF0F4A47)
    val text = Color(0xFFF4F1E8)
    val soft = Color(0xCCF4F1E8)
    val faint = Color(0x8CF4F1E8)
    val gold = Color(0xFFF5C451)
    val onGold = Color(0xFF1C1605)
    val alert = Color(0xFFFF8A65)
    val bar = Color(0xF20A1F2E)
}

/** Material colours and the default text colour for content drawn on the kit's backdrops. */
@Composable
fun LockTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = darkColorScheme(primary = Lk.gold, onPrimary = Lk.onGold, surface = Lk.base, background = Lk.base)) {
        CompositionLocalProvider(LocalContentColor provides Lk.text, content = content)
    }
}

fun displayStyle(size: Float, weight: FontWeight = FontWeight.Bold): TextStyle =
    TextStyle(color = Lk.text, fontSize = size.sp, fontWeight = weight, lineHeight = (size * 1.15f).sp)

/** A frosted panel: a faint white fill and edge, rounded by [radius]. */
fun Modifier.glass(radius: Dp = 20.dp, alpha: Float = 0.07f): Modifier {
    val shape = RoundedCornerShape(radius)
    return clip(shape).background(Color.White.copy(alpha = alpha)).border(1.dp, Color.White.copy(alpha = alpha * 1.5f), shape)
}

/** The gradient backdrop; its gold glow rises with [progress] (0 to 1). */
@Composable
fun Aurora(modifier: Modifier = Modifier, alpha: Float = 1f, progress: Float = 0f) {
    Canvas(modifier.fillMaxSize()) {
        drawRect(Brush.verticalGradient(listOf(Lk.base, Lk.teal)), alpha = alpha)
        val radius = size.maxDimension * 0.6f
        val center = Offset(size.width * 0.7f, size.height * (0.85f - 0.6f * progress))
        drawCircle(Brush.radialGradient(listOf(Lk.gold.copy(alpha = 0.22f), Color.Transparent), center, radius), radius, center, alpha)
    }
}

@Composable
fun Kicker(text: String) {
    Text(text, color = Lk.gold, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.5.sp)
}

@Composable
fun PillButton(
    text: String, onClick: () -> Unit, modifier: Modifier = Modifier,
    primary: Boolean = true, enabled: Boolean = true, height: Dp = 48.dp,
) {
    Box(
        modifier.height(height).alpha(if (enabled) 1f else 0.4f).clip(CircleShape)
            .background(if (primary) Lk.gold else Color.White.copy(alpha = 0.1f))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 20.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (primary) Lk.onGold else Lk.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

@Composable
fun SmallPill(text: String, onClick: () -> Unit) = PillButton(text, onClick, primary = false, height = 36.dp)

/** A pill showing the selected option's label; tapping it opens a menu of [options] (label to value). */
@Composable
fun <T> ChoiceButton(
    options: List<Pair<String, T>>, selection: T, onSelected: (T) -> Unit,
    modifier: Modifier = Modifier, fillAvailable: Boolean = false,
) {
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        Row(
            (if (fillAvailable) Modifier.fillMaxWidth() else Modifier).height(38.dp).clip(CircleShape)
                .background(Color.White.copy(alpha = 0.1f))
                .clickable(role = Role.DropdownList) { open = true }.padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(options.firstOrNull { it.second == selection }?.first ?: "Choose…", Modifier.weight(1f, fill = fillAvailable),
                fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(" ▾", color = Lk.faint, fontSize = 14.sp)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { (label, value) ->
                DropdownMenuItem(text = { Text(label) }, onClick = { open = false; onSelected(value) })
            }
        }
    }
}

@Composable
fun GlassCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier.fillMaxWidth().glass().padding(horizontal = 16.dp, vertical = 6.dp), content = content)
}

@Composable
fun Hairline() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.08f)))
}

@Composable
fun Footnote(text: String) {
    Text(text, color = Lk.faint, fontSize = 13.sp, lineHeight = 18.sp)
}

/** Six dots for the digits typed so far, a message line, and keys 0–9 with Cancel and Delete. */
@Composable
fun CodeKeypad(
    sequence: String, message: String,
    onDigit: (Char) -> Unit, onDelete: () -> Unit, onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    @Composable
    fun Key(label: String, onClick: () -> Unit) {
        Box(
            Modifier.size(80.dp, 54.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.08f))
                .clickable(role = Role.Button, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) { Text(label, fontSize = if (label.length == 1) 24.sp else 14.sp) }
    }
    Column(
        modifier.fillMaxWidth().glass(24.dp).padding(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            repeat(6) { i ->
                Box(Modifier.size(14.dp).clip(CircleShape).background(if (i < sequence.length) Lk.gold else Color.White.copy(alpha = 0.15f)))
            }
        }
        Text(message.ifEmpty { " " }, color = Lk.alert, fontSize = 14.sp)
        for (row in listOf("123", "456", "789")) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) { row.forEach { d -> Key(d.toString()) { onDigit(d) } } }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Key("Cancel", onCancel)
            Key("0") { onDigit('0') }
            Key("Delete", onDelete)
        }
    }
}

/** One onboarding page: why the app needs [perm], whether it has it, and the ways on. */
@Composable
fun PermissionPage(
    perm: PermItem, granted: Boolean, step: Int, total: Int,
    onAllow: () -> Unit, onNext: () -> Unit, onAppInfo: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 20.dp)) {
        Spacer(Modifier.weight(1f))
        Kicker("Step $step of $total")
        Text(perm.title, style = displayStyle(36f))
        Spacer(Modifier.height(12.dp))
        Text(perm.reason, color = Lk.soft, fontSize = 16.sp, lineHeight = 23.sp)
        Spacer(Modifier.height(18.dp))
        Text(
            if (granted) "✓ Allowed" else "Not allowed yet",
            Modifier.glass().padding(horizontal = 16.dp, vertical = 10.dp),
            color = if (granted) Lk.gold else Lk.faint, fontSize = 15.sp,
        )
        Spacer(Modifier.weight(1f))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            SmallPill("App info", onAppInfo)
            Spacer(Modifier.weight(1f))
            PillButton("Allow", onAllow, primary = !granted, enabled = !granted)
            Spacer(Modifier.size(10.dp))
            PillButton("Next", onNext, primary = granted)
        }
    }
}
