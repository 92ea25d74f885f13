/*
 * Launches MainActivity as a first run, because no config is saved beforehand. It prints every
 * text on the screen, writes a PNG of the window and checks for the welcome page. NATIVE graphics
 * mode makes drawing produce real pixels for the screenshot.
 */
package com.fenratix.prayerlock

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.fenratix.prayerlock.TestKit.screenshot
import com.fenratix.prayerlock.TestKit.texts
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.geocoder.GeocoderStub

/**
 * The start: PrayerApp and MainActivity as the manifest names them, with the geocoding stand-in
 * running; prints the screen's texts and writes target/screenshots/start.png (README's start command).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    /**
     * The constructor runs before the rule launches the activity, so the server property is
     * already set by then.
     */
    init { System.setProperty("prayerlock.server", GeocoderStub.url) }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstRunShowsTheWelcomePage() {
        rule.waitForIdle()
        val texts = rule.texts()
        println("Screen texts:\n" + texts.joinToString("\n") { "  $it" })
        val shot = rule.activity.window.decorView.screenshot("start")
        println("Screenshot: ${shot.absolutePath}")
        // Checks for a whole text node that equals "Welcome to", not a substring.
        assertTrue("Welcome to" in texts)
        rule.onNodeWithText("Get Started").assertIsDisplayed()
    }
}
