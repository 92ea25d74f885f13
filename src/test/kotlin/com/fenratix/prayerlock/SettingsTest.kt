/*
 * Drives the Settings screen under Robolectric and Compose, and checks that each change reaches
 * the config on storage and the Home screen. Every test starts with openSettings. It points the
 * place search at the local geocoding stub, saves a London config through TestKit.setUp, launches
 * MainActivity with the Launch rule and clicks Settings. After Save, results are read back with
 * Config.load. The Launch rule closes the activity after each test.
 */
package com.fenratix.prayerlock

import com.fenratix.prayerlock.TestKit.waitFor
import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.fenratix.lockkit.AppFiles
import com.fenratix.lockkit.Guardian
import com.fenratix.prayerlock.core.Config
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.geocoder.GeocoderStub

/** Jobs 2 to 4 and the guardian code's Settings half, from Home's Settings button. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * An empty rule launches no activity, so node lookups find nothing until openSettings has
     * launched MainActivity.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Closes the activity after each test, because an activity left open upsets the next test's
     * Compose.
     */
    @get:Rule
    val launch = Launch()

    private fun openSettings() {
        // Reading the stub's lazy url starts its HTTP server on first use.
        System.setProperty("prayerlock.server", GeocoderStub.url)
        TestKit.setUp()
        launch.main()
        rule.onNodeWithText("Settings").performClick()
    }

    /**
     * Loads from storage on every call, so it sees what Save wrote rather than what the screen
     * shows.
     */
    private fun saved() = Config.load()


    @Test
    fun cityByNameSetsPlaceCoordinatesAndSuggestedMethod() {
        openSettings()
        rule.onNodeWithText("City").performTextInput("karachi")
        rule.onNodeWithText("Search").performClick()
        // The search runs off the main thread, so waitFor polls for up to 20 seconds for the
        // message as a substring.
        rule.waitFor("Found Karachi.")
        rule.onNodeWithText("Save").performClick()
        val cfg = saved()
        assertEquals("Karachi", cfg.locationName)
        assertEquals(24.8607, cfg.latitude, 1e-6)
        assertEquals(67.0011, cfg.longitude, 1e-6)
        // Only the city was typed, so the method and the Asr factor checked here come from the
        // place that was found.
        assertEquals("Karachi", cfg.method)
        assertEquals(2.0, cfg.asrFactor, 0.0)
        rule.onNodeWithText("Karachi").assertIsDisplayed()
    }

    @Test
    fun useMyLocationFindsThePlaceOfTheFix() {
        // Permission and fix are set before launch. The stub's nearest place to 52.48, -1.9 is
        // Birmingham at 52.4862, -1.8904, about 0.009 degrees away, while Manchester is about 1
        // degree away.
        shadowOf(TestKit.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(TestKit.app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 52.48; longitude = -1.9; time = System.currentTimeMillis()
        })
        openSettings()
        rule.onNodeWithText("Use my location").performClick()
        rule.waitFor("Found Birmingham.")
        rule.onNodeWithText("Save").performClick()
        assertEquals("Birmingham", saved().locationName)
        // The saved latitude is the fix's 52.48, not the stub's 52.4862, and the 1e-9 tolerance
        // tells the two apart.
        assertEquals(52.48, saved().latitude, 1e-9)
    }

    @Test
    fun eachLookupFailureSaysWhy() {
        openSettings()
        // The field is still empty, so the message appears with no lookup and no wait.
        rule.onNodeWithText("Search").performClick()
        rule.onNodeWithText("Type the name of your city first.").assertIsDisplayed()
        rule.onNodeWithText("City").performTextInput("Atlantis")
        rule.onNodeWithText("Search").performClick()
        // "Atlantis" matches no name or prefix in the stub's list, so the stub answers an empty
        // array.
        rule.waitFor("No place called “Atlantis” was found.")
        rule.onNodeWithText("Use my location").performClick()
        // No location permission has been granted yet in this test.
        rule.onNodeWithText("Allow location access first (see Permissions).").assertIsDisplayed()
        // Only coarse access is granted and no last known location is set, so no fix can arrive.
        shadowOf(TestKit.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        rule.onNodeWithText("Use my location").performClick()
        // Advances the main looper by 20 seconds of virtual time, long enough for the location
        // attempt to give up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20)) // no fix comes: MyLocation gives up
        rule.onNodeWithText("Couldn't get a location fix. Try again, or search by name.").assertIsDisplayed()
        // The field still holds "Atlantis", so this Search reaches the network and fails on the
        // connection rather than on an empty name.
        System.setProperty("prayerlock.server", "http://127.0.0.1:1") // nothing listens there
        rule.onNodeWithText("Search").performClick()
        rule.waitFor("Couldn't reach the place search. Check your connection.")
    }

    @Test
    fun changedSettingReachesConfigAndHome() {
        openSettings()
        rule.onNodeWithText("Standard").performClick()
        // Once the choice is open, more than one node can carry "Hanafi", so the last one is
        // clicked.
        rule.onAllNodesWithText("Hanafi").onLast().performClick()
        rule.onNodeWithText("Save").performClick()
        assertEquals(2.0, saved().asrFactor, 0.0)
        // The Home line pairs the new Asr choice with the saved London config's method, MWL.
        rule.onNodeWithText("Hanafi, Muslim World League").assertIsDisplayed()
    }

    @Test
    fun guardianCodeIsSetAsASaltedHash() {
        openSettings()
        // The guardian section lies below the visible part of the screen, so each node is scrolled
        // to before it is used.
        rule.onNode(hasText("New code")).performScrollTo().performTextInput("246810")
        rule.onNodeWithText("Set code").performScrollTo().performClick()
        rule.onNodeWithText("A code is set: it ends a lock early.").assertExists()
        assertEquals(Guardian.Check.Ok, Guardian.verify("246810"))
        // The code verifies, yet its digits do not appear in guardian.txt.
        assertFalse(AppFiles.readText("guardian.txt")!!.contains("246810"))
    }
}
