/*
 * Tests ProfileActivity's points, history, referral code and menu after a real onboarding. The
 * @Before step runs WelcomeActivity and presses Skip, so each test starts with 1000 points, one
 * Joining Bonus log entry and onboarding done. find reaches the code field and the toolbar by view
 * type. pointsLog parses user_points_log again each time it is called. The tests read points and
 * history from both the screen and the preferences, apply friends' codes, and follow each menu
 * item to the screen and page it launches.
 */
package com.security.citadel

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("citadel_prefs", Context.MODE_PRIVATE)

    @Before
    fun onboard() {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        Screens.click(welcome, "Skip")
    }

    private fun profile() = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()

    /**
     * Depth-first: returns the view itself if it matches, otherwise the first match among its
     * children in order. A view that is not a group and does not match gives null.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? = if (type.isInstance(view)) type.cast(view)
        else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), type) } }

    private fun pointsLog() = JSONArray(prefs.getString("user_points_log", null))

    @Test
    fun showsPointsAndHistoryFromOnboardingAndSharesTheKeptCode() {
        val profile = profile()
        val texts = Screens.visibleTexts(profile)
        assertTrue("1000" in texts)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // The history row joins the signed points, the description and today's date with two
        // spaces. Passing texts as the message prints every visible text on failure.
        assertTrue(texts.toString(), "+1000  Joining Bonus  $today" in texts)

        // The code is stored while the screen first loads, and a second profile must show that
        // same stored code rather than a new one.
        val code = prefs.getString("referral_code", null)!!
        assertTrue(code in texts)
        assertTrue(code in Screens.visibleTexts(profile()))
        assertEquals(code, prefs.getString("referral_code", null))

        // Share must wrap an ACTION_SEND that carries the code inside a chooser.
        Screens.click(profile, "Share code")
        val chooser = shadowOf(profile).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(code))
    }

    @Test
    fun friendsCodeAddsPointsOnceAndRefusedCodesChangeNothing() {
        val profile = profile()
        fun apply(code: String) {
            find(profile.window.decorView, EditText::class.java)!!.setText(code)
            Screens.click(profile, "Apply code")
        }
        // Blank input must be refused with a toast before the points, the log or the used flag
        // change.
        apply("  ")
        assertEquals("Enter your friend's code first", ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.getBoolean("referral_used", false))
        assertEquals(1000, prefs.getInt("user_points", 0))
        assertEquals(1, pointsLog().length())

        // A first friend's code must add 30 points, logged as the second entry, and the screen
        // must show the new total of 1030.
        apply("CALFRIEND")
        assertTrue(prefs.getBoolean("referral_used", false))
        assertEquals(1030, prefs.getInt("user_points", 0))
        assertEquals(30, pointsLog().getJSONObject(1).getInt("pts"))
        assertTrue("1030" in Screens.visibleTexts(profile))

        // Once one code is used, any other must be refused, and the points and the log stay as
        // they were.
        apply("CALOTHER")
        assertEquals("You have already used a friend's code", ShadowToast.getTextOfLatestToast())
        assertEquals(1030, prefs.getInt("user_points", 0))
        assertEquals(2, pointsLog().length())
    }

    @Test
    fun menuOpensHelpTheNamedPagesOfMainAndTheProfile() {
        val profile = profile()
        val menu = find(profile.window.decorView, Toolbar::class.java)!!.menu
        // Item ids 0 to 7 are performed in turn, and the next started activity is taken after each
        // one, so launched[i] belongs to item i.
        val launched = (0..7).map {
            menu.performIdentifierAction(it, 0)
            shadowOf(profile).nextStartedActivity
        }
        assertEquals(WelcomeActivity::class.java.name, launched[0].component!!.className)
        assertTrue(launched[0].getBooleanExtra("is_help", false))
        assertEquals(ProfileActivity::class.java.name, launched[7].component!!.className)
        // Items 1 to 6 open MainActivity: item 1 without a page extra, and the others with the
        // page named here.
        val pages = listOf(null, "clean", "boost", "battery", "photo", "sysinfo")
        for ((i, page) in pages.withIndex()) {
            assertEquals(MainActivity::class.java.name, launched[i + 1].component!!.className)
            assertEquals(page, launched[i + 1].getStringExtra("page"))
        }

        // A fresh main screen runs the page in onCreate, a running one in onNewIntent.
        val fresh = Robolectric.buildActivity(MainActivity::class.java, launched[2]).setup().get()
        Screens.settle()
        assertTrue(fresh.binding.tabClean.isSelected)
        // This screen starts on item 1's intent, which has no page. newIntent with item 4 must
        // switch it to the battery tab, and item 6 must open the System info dialog.
        val running = Robolectric.buildActivity(MainActivity::class.java, launched[1]).setup()
        running.newIntent(launched[4])
        Screens.settle()
        assertTrue(running.get().binding.tabBattery.isSelected)
        running.newIntent(launched[6])
        Screens.settle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue("System info" in Screens.visibleTexts(dialog.window!!.decorView))
    }
}
