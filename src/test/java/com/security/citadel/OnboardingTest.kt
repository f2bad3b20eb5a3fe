/*
 * Walks WelcomeActivity's onboarding pages and MainActivity's launch check, reading the results
 * from the citadel_prefs file. On a fresh install MainActivity must finish and start
 * WelcomeActivity, and welcomeFromFreshInstall builds the welcome screen from that very intent.
 * Finishing by either Get Started or Skip must mark onboarding done, grant 1000 points with a
 * single Joining Bonus log entry, and start MainActivity. The help and What's New modes only close
 * the screen.
 */
package com.security.citadel

import android.content.Context
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val prefs = RuntimeEnvironment.getApplication()
        .getSharedPreferences("citadel_prefs", Context.MODE_PRIVATE)
    private val titles = listOf(
        "Welcome to Caldalia", "Threat Scanner", "Web Shield", "Vault Lock", "Clean & Boost", "Before You Begin"
    )

    private fun welcomeFromFreshInstall(): WelcomeActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(WelcomeActivity::class.java.name, next.component!!.className)
        // MainActivity finishes itself instead of staying open under the welcome screen.
        assertTrue(main.isFinishing)
        // Building from next keeps whatever extras MainActivity put on the intent, so the welcome
        // screen starts exactly as that launch asked.
        return Robolectric.buildActivity(WelcomeActivity::class.java, next).setup().get()
    }

    private fun assertOnboarded(welcome: WelcomeActivity) {
        assertTrue(prefs.getBoolean("onboarding_done", false))
        assertEquals(1000, prefs.getInt("user_points", 0))
        // user_points_log holds a JSON array, and a single entry shows the bonus was granted
        // exactly once.
        val log = JSONArray(prefs.getString("user_points_log", null))
        assertEquals(1, log.length())
        assertEquals("Joining Bonus", log.getJSONObject(0).getString("desc"))
        assertEquals(MainActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
        assertTrue(welcome.isFinishing)
    }

    @Test
    fun nextThroughAllPagesThenGetStarted() {
        val welcome = welcomeFromFreshInstall()
        for ((i, title) in titles.withIndex()) {
            assertTrue(title, title in Screens.visibleTexts(welcome))
            // Next is pressed on every page except the last one, which is finished with Get
            // Started.
            if (i < titles.size - 1) Screens.click(welcome, "Next →")
        }
        // Reaching the last page must not mark onboarding done on its own; only Get Started does.
        assertFalse(prefs.getBoolean("onboarding_done", false))
        Screens.click(welcome, "Get Started")
        assertOnboarded(welcome)
    }

    @Test
    fun skipOnFirstPageFinishesOnboarding() {
        val welcome = welcomeFromFreshInstall()
        Screens.click(welcome, "Skip")
        assertOnboarded(welcome)
    }

    @Test
    fun backOnThirdPageReturnsToSecond() {
        val welcome = welcomeFromFreshInstall()
        Screens.click(welcome, "Next →")
        Screens.click(welcome, "Next →")
        assertTrue("Web Shield" in Screens.visibleTexts(welcome))
        // Back on a later page steps to the previous page and must not finish the activity.
        welcome.onBackPressed()
        Screens.settle()
        assertTrue("Threat Scanner" in Screens.visibleTexts(welcome))
        assertFalse(welcome.isFinishing)
    }

    @Test
    fun helpModeDoneClosesWithoutWritingPreferences() {
        val intent = Intent(RuntimeEnvironment.getApplication(), WelcomeActivity::class.java)
            .putExtra("is_help", true)
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, intent).setup().get()
        Screens.click(welcome, "Done")
        assertTrue(welcome.isFinishing)
        // Help mode must leave the preferences file completely empty, so neither points nor the
        // onboarding flag are written.
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun whatsNewShowsFeaturesAndGotItCloses() {
        val intent = Intent(RuntimeEnvironment.getApplication(), WelcomeActivity::class.java)
            .putExtra("is_whats_new", true)
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, intent).setup().get()
        val texts = Screens.visibleTexts(welcome)
        assertTrue("What's New" in texts)
        assertTrue(texts.any { it.startsWith("🔒 Ransomware Shield") })
        Screens.click(welcome, "Got it!")
        assertTrue(welcome.isFinishing)
    }

    @Test
    fun onboardedLaunchShowsTheMainScreen() {
        prefs.edit().putBoolean("onboarding_done", true).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(main.isFinishing)
        assertTrue(main.binding.btnScanFab.isShown)
    }
}
