/*
 * Draws the onboarding flow: a vector app icon, a welcome page, and a router that maps a page
 * index to the welcome page, one permission page per entry of prayerPermissions, or the settings
 * content. The caller owns the page index and the permission checks. OnboardingScreen only reads
 * them and reports moves through onPage, so it keeps no state of its own. Each page's callback
 * asks for the next index, which walks the user from welcome through every permission page to
 * settings.
 */
package com.fenratix.prayerlock.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenratix.lockkit.Aurora
import com.fenratix.lockkit.Kicker
import com.fenratix.lockkit.Lk
import com.fenratix.lockkit.Perm
import com.fenratix.lockkit.PermissionPage
import com.fenratix.lockkit.PillButton
import com.fenratix.lockkit.displayStyle
import com.fenratix.lockkit.glass

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Maps a design-space point to canvas pixels by removing the 100 offset and then scaling. For a
 * canvas 96 px wide, s is 96/824 ≈ 0.1165, so design (512, 512) lands at (48, 48), the centre.
 */
private fun offsetAt(scale: Float, x: Float, y: Float): Offset =
    Offset((x - 100f) * scale, (y - 100f) * scale)

@Composable
fun AppIconArt(iconSize: Dp) {
    // App icon: dark gradient tile, soft gold glow, gold crescent (outer disc with inner disc
    // cut out) and a five-pointed gold star. Coordinates live in an 824-unit design space
    // offset by 100 and are scaled to the canvas width.
    Canvas(Modifier.size(iconSize).clip(RoundedCornerShape(iconSize * 0.225f))) {
        // Only the width is read. The canvas is square because Modifier.size is given a single
        // value.
        val s = size.width / 824f
        drawRect(brush = Brush.verticalGradient(listOf(Color(0xFF0A1F2E), Color(0xFF0F4A47))))
        val glowRadius = 420f * s
        // The gradient and the circle share a centre and radius, so the glow fades to fully
        // transparent exactly at the circle's edge and leaves no hard rim.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(Color(0x38F5C451), Color(0x00F5C451)),
                center = offsetAt(s, 470f, 484f),
                radius = glowRadius,
            ),
            radius = glowRadius,
            center = offsetAt(s, 470f, 484f),
        )
        val gold = Brush.linearGradient(
            colors = listOf(Color(0xFFFFE08A), Color(0xFFE9A92E)),
            start = offsetAt(s, 300f, 234f),
            end = offsetAt(s, 620f, 774f),
        )
        val outer = Path()
        val outerSize = 540f * s
        outer.addOval(Rect(offsetAt(s, 200f, 234f), Size(outerSize, outerSize)))
        val inner = Path()
        val innerSize = 450f * s
        inner.addOval(Rect(offsetAt(s, 335f, 209f), Size(innerSize, innerSize)))
        // The outer disc spans design x 200–740 and y 234–774. The inner disc sits 135 units right
        // and 25 up, spanning x 335–785 and y 209–659. Subtracting it leaves a crescent that opens
        // toward the upper right.
        drawPath(Path.combine(PathOperation.Difference, outer, inner), brush = gold)

        // Star: ten vertices alternating between outer and inner radius.
        val star = Path()
        for (i in 0 until 10) {
            val r = if (i % 2 == 0) 82f else 34f
            // The angle starts at PI/2 and steps 36 degrees per vertex. The y term is subtracted
            // because canvas y grows downward. Vertex 0 therefore sits at design (668, 394), the
            // top point, 82 units above the centre (668, 476).
            val a = i * PI / 5.0 + PI / 2
            val p = offsetAt(s, cos(a).toFloat() * r + 668f, 476f - r * sin(a).toFloat())
            if (i == 0) star.moveTo(p.x, p.y) else star.lineTo(p.x, p.y)
        }
        star.close()
        // The gradient spans 394–558, which is the centre ±82, the full height of the outer
        // radius. The star's lowest tips actually sit near 542, so the darkest gold falls just
        // below the star.
        drawPath(
            star,
            brush = Brush.verticalGradient(
                colors = listOf(Color(0xFFFFE08A), Color(0xFFE9A92E)),
                startY = offsetAt(s, 0f, 394f).y,
                endY = offsetAt(s, 0f, 558f).y,
            ),
        )
    }
}

@Composable
fun WelcomePage(onStart: () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Aurora()
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // This weight and the one below share the leftover height equally, so the content
            // block ends up vertically centred even though the arrangement is Top.
            Spacer(Modifier.weight(1f))
            AppIconArt(96.dp)
            Spacer(Modifier.height(24.dp))
            Kicker("Welcome to")
            Text("PrayerLock", style = displayStyle(48f))
            Spacer(Modifier.height(12.dp))
            Text(
                "At each prayer time your phone's screen is covered for a few minutes so you get up and pray. You get reminders before each lock, each with an ayah or hadith. Once a lock starts there's no way out until it ends.",
                color = Lk.soft, fontSize = 16.sp, lineHeight = 23.sp,
            )
            Spacer(Modifier.height(18.dp))
            Column(Modifier.fillMaxWidth().glass().padding(16.dp)) {
                Text(
                    "Next: a few permissions, each with its reason, then your city.",
                    color = Lk.soft, fontSize = 14.sp,
                )
            }
            Spacer(Modifier.weight(1f))
            Row(Modifier.fillMaxWidth().padding(vertical = 20.dp), horizontalArrangement = Arrangement.Start) {
                // This spacer takes all the spare width, which pushes the button to the end of the
                // row.
                Spacer(Modifier.weight(1f))
                PillButton("Get Started", onClick = onStart)
            }
        }
    }
}

@Composable
fun OnboardingScreen(
    page: Int, onPage: (Int) -> Unit,
    granted: (Perm) -> Boolean, onAllow: (Perm) -> Unit, onAppInfo: () -> Unit,
    permTick: Int,
    settings: @Composable () -> Unit,
) {
    val permissions = prayerPermissions
    when {
        page == 0 -> WelcomePage(onStart = { onPage(1) })
        // Pages 1 through permissions.size map to list entries page - 1. With three entries, page
        // 3 shows the last permission, and its onNext asks for page 4, which falls through to
        // settings.
        page <= permissions.size -> {
            val p = permissions[page - 1]
            // granted is called again on every recomposition instead of being cached here, so the
            // page reflects the caller's current answer.
            val done = granted(p.perm)
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                Aurora(alpha = 0.8f)
                PermissionPage(
                    perm = p, granted = done, step = page, total = permissions.size,
                    onAllow = { onAllow(p.perm) }, onNext = { onPage(page + 1) }, onAppInfo = onAppInfo,
                    modifier = Modifier.windowInsetsPadding(WindowInsets.safeDrawing),
                )
            }
        }
        else -> settings()
    }
}
