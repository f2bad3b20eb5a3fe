/*
 * Checks the main screen's navigation through the toolbar menu rows and the tabs. The @Before step
 * marks onboarding done, sets 1000 points and points server_url at a closed local port, then
 * builds MainActivity and settles its looper. menuRow opens the popup from the Menu button and
 * clicks one row, returning the popup so callers can check whether the row closed it. started pops
 * the next activity intent the screen launched. The tests then compare the selected tab, the
 * scroll offset, dialogs and launched intents with what each row or tab should reach.
 */
package com.security.citadel

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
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
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class MenuAndTabsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity

    @Before
    fun onboarded() {
        app.getSharedPreferences("citadel_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("onboarding_done", true).putInt("user_points", 1000)
            // A port on this machine that nothing listens on, so the update check fails here at once.
            .putString("server_url", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}").commit()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screens.settle()
    }

    /** Opens the menu from the toolbar's menu button and presses the row [label]; returns the menu. */
    private fun menuRow(label: String): PopupWindow {
        val buttons = ArrayList<View>()
        // The button is found by its content description, and single() fails if the toolbar has
        // none or more than one.
        main.binding.toolbar.findViewsWithText(buttons, "Menu", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        buttons.single().performClick()
        val menu = shadowOf(app).latestPopupWindow
        assertTrue(menu.isShowing)
        val rows = ArrayList<View>()
        menu.contentView.findViewsWithText(rows, label, View.FIND_VIEWS_WITH_TEXT)
        // FIND_VIEWS_WITH_TEXT matches any row whose text contains the label, ignoring case, so
        // the row is narrowed to the TextView whose text equals the label exactly.
        rows.single { (it as TextView).text == label }.performClick()
        Screens.settle()
        return menu
    }

    private fun started(): Intent = shadowOf(main).nextStartedActivity

    private fun assertSystemInfoShown() {
        // Takes the last dialog shown, so it must follow right after the row or tab that opens
        // System info. It dismisses that dialog, so a later call's isShowing check passes only if
        // the dialog opens again.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue("System info" in Screens.visibleTexts(dialog.window!!.decorView))
        dialog.dismiss()
    }

    @Test
    fun sectionRowsAndTabsSelectTheirTabAndScrollToTheSection() {
        val b = main.binding
        // Each entry pairs a menu label with its tab and with a view inside that section whose top
        // the scroll should reach.
        val sections = listOf(
            Triple("Battery", b.tabBattery, b.cardBatteryHero),
            Triple("Protect", b.tabProtect, b.cardWebShield),
            Triple("Clean", b.tabClean, b.progressStorage),
            Triple("Boost", b.tabBoost, b.progressRam),
        )
        val tabs = listOf(b.tabProtect, b.tabClean, b.tabBoost, b.tabBattery, b.tabInfo)
        val scroll = b.scrollMain
        // The sections fill in as they open, so the scroll range is read after each action.
        fun maxScroll() = scroll.getChildAt(0).height - (scroll.height - scroll.paddingTop - scroll.paddingBottom)
        assertTrue(maxScroll() > 0)
        for (byTab in listOf(false, true)) {
            for ((label, tab, anchor) in sections) {
                // Starting away from the target makes the scroll a real move: Battery starts at
                // the top and the other sections start at the bottom.
                scroll.scrollTo(0, if (label == "Battery") 0 else maxScroll())
                // The menu path also checks that the row closed the popup; the tab path clicks the
                // tab directly.
                if (byTab) { tab.performClick(); Screens.settle() } else assertFalse(menuRow(label).isShowing)
                // Exactly this section's tab, and no other, must be selected; the label names the
                // failing section in the message.
                assertEquals(label, listOf(tab), tabs.filter { it.isSelected })
                scroll.computeScroll() // the smooth scroll's animation step, which no frame drives here
                // The anchor can sit below the last reachable offset, so the expected position is
                // capped at maxScroll.
                assertEquals(label, minOf(anchor.top, maxScroll()), scroll.scrollY)
            }
        }
    }

    @Test
    fun rowsAndTabsThatOpenScreens() {
        // Both the System Info row and the Info tab must select the Info tab and show the System
        // info dialog. Switching to Protect first makes the second Info click a real change.
        menuRow("System Info")
        assertTrue(main.binding.tabInfo.isSelected)
        assertSystemInfoShown()
        main.binding.tabProtect.performClick()
        main.binding.tabInfo.performClick()
        Screens.settle()
        assertTrue(main.binding.tabInfo.isSelected)
        assertSystemInfoShown()

        // Help and What's New both open WelcomeActivity and differ only in their boolean extras.
        menuRow("Help").also { assertFalse(it.isShowing) }
        started().let {
            assertEquals(WelcomeActivity::class.java.name, it.component!!.className)
            assertTrue(it.getBooleanExtra("is_help", false))
        }
        menuRow("What's New")
        started().let {
            assertEquals(WelcomeActivity::class.java.name, it.component!!.className)
            assertTrue(it.getBooleanExtra("is_whats_new", false))
        }
        menuRow("My Points")
        assertEquals(ProfileActivity::class.java.name, started().component!!.className)
        menuRow("Website")
        assertEquals(Intent.ACTION_VIEW, started().action)
        // Their actions belong to other screens' work: the rows only have to reach them.
        assertFalse(menuRow("Photo Cleanup").isShowing)
        assertFalse(menuRow("Check Updates").isShowing)
        // The check's thread answers on the main looper; waiting for it keeps that answer out of the next test.
        Screens.waitFor {
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && "Update check failed" in Screens.visibleTexts(it.window!!.decorView) }
        }
    }

    @Test
    fun toolbarShowsPointsAndOpensTheProfile() {
        // The toolbar shows the 1000 points set in @Before after a star.
        assertEquals("⭐ 1000", main.binding.txtToolbarPoints.text.toString())
        main.binding.txtToolbarPoints.performClick()
        assertEquals(ProfileActivity::class.java.name, started().component!!.className)
    }
}
