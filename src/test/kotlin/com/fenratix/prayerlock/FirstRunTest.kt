/*
 * Walks the first run in MainActivity with no saved config. It covers the welcome page, the App
 * info link, one page for each entry of prayerPermissions in order, then city search and Save on
 * Settings, ending on Home. On every permission page, Allow must either request the mapped runtime
 * permission or start the mapped settings screen. Only the first page is then granted, to check
 * the allowed state.
 */
package com.fenratix.prayerlock

import android.Manifest
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.fenratix.prayerlock.core.Config
import com.fenratix.prayerlock.ui.prayerPermissions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.geocoder.GeocoderStub

/** Job 1: welcome, one page per permission (Allow asks for it, granted shows), then setup and Home. */
@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    /**
     * Runs in the constructor before the rule below is created, so the activity's searches reach
     * GeocoderStub.
     */
    init { System.setProperty("prayerlock.server", GeocoderStub.url) }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Keys are page titles. Values are either a runtime permission or a settings action, because
     * some pages ask in a dialog and others open a system screen.
     */
    private val requested = mapOf(
        "Reminders" to Manifest.permission.POST_NOTIFICATIONS,
        "Display over other apps" to Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        "Alarms on time" to Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
        "Location" to Manifest.permission.ACCESS_COARSE_LOCATION,
        "Do Not Disturb" to Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
        "Calendar" to Manifest.permission.READ_CALENDAR,
    )

    @Test
    fun everyPermissionPageInOrderThenSettings() {
        val activity = shadowOf(rule.activity)
        rule.onNodeWithText("Get Started").performClick()
        rule.onNodeWithText("App info").performClick()
        // Clicking App info must open this app's details screen in system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, activity.nextStartedActivity.action)

        prayerPermissions.forEachIndexed { i, p ->
            rule.onNodeWithText("Step ${i + 1} of 6").assertIsDisplayed()
            rule.onNodeWithText(p.title).assertIsDisplayed()
            rule.onNodeWithText("Not allowed yet").assertIsDisplayed()
            rule.onNodeWithText("Allow").performClick()
            // Joins the last runtime request with the action of the next started activity, so one
            // check covers both kinds of page.
            val asked = activity.lastRequestedPermission?.requestedPermissions?.toList().orEmpty() +
                listOfNotNull(activity.nextStartedActivity?.action)
            // The page title is the failure message, so a failure names the page that asked for
            // the wrong thing.
            assertEquals(p.title, true, requested.getValue(p.title) in asked)
            if (i == 0) {
                // The grant is made on the shadow and the result is fed back to the activity. The
                // page then shows Allowed and disables Allow.
                shadowOf(rule.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
                rule.activity.onRequestPermissionsResult(0, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(0))
                rule.onNodeWithText("✓ Allowed").assertIsDisplayed()
                rule.onNodeWithText("Allow").assertIsNotEnabled()
            }
            // Cleared so the next page's check cannot see an intent started by this page.
            activity.clearNextStartedActivities()
            rule.onNodeWithText("Next").performClick()
        }
        rule.onNodeWithText("Settings").assertIsDisplayed()
        rule.onNodeWithText("Set your city to save.").assertIsDisplayed()
        rule.onNodeWithText("City").performTextInput("London")
        rule.onNodeWithText("Search").performClick()
        // The search runs against the stub server, so the test waits up to 10 s for the result
        // text.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Found London.").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Save").performClick()
        assertTrue(Config.exists)
        rule.onNodeWithText("London").assertIsDisplayed()
        rule.onNodeWithText("Next prayer").assertIsDisplayed()
    }
}
