/*
 * Checks the indicator feed and the update checks against a local FeedServer that serves files
 * written into a temporary directory. Each test first writes indicators.json and version.json with
 * serve. The @Before step points the app's server_url preference at the server's port, so every
 * fetch the app makes reaches that server. The tests then remove one source at a time, by stopping
 * the server, deleting the cached copies in filesDir, or leaving out indicators.json, to show what
 * each screen falls back to.
 */
package com.security.citadel

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.appcompat.app.AlertDialog
import caldalia.ui.ActivityValueProvider
import caldalia.ui.ThreatScanner
import com.security.citadel.Screens.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import support.fetchIndicators
import java.nio.file.Files

/** The indicator feed and the update checks, against the stand-in server in stubs/feed-server. */
@RunWith(RobolectricTestRunner::class)
class FeedAndUpdatesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dir = Files.createTempDirectory("feed")
    /**
     * Port 0 lets the system pick a free port, and pointAppAtServer reads the chosen one back from
     * server.address.
     */
    private val server = FeedServer.start(0, dir)
    private val listed = "com.example.listed"
    private val download = "https://developer.example/projects/apps/"

    @Before
    fun pointAppAtServer() {
        // commit, not apply, so the values are on disk before the activity or scanner reads them;
        // onboarding_done keeps MainActivity from handing over to WelcomeActivity.
        app.getSharedPreferences("citadel_prefs", Context.MODE_PRIVATE).edit()
            .putString("server_url", "http://127.0.0.1:${server.address.port}")
            .putBoolean("onboarding_done", true).commit()
    }

    @After
    fun stopServer() {
        // Some tests stop the server themselves, so this second stop can fail; runCatching keeps
        // such a failure from failing the test.
        runCatching { server.stop(0) }
    }

    /**
     * Rewrites the files the server answers with. With feed = false, indicators.json is deleted so
     * only the version is served; version.json is written on every call.
     */
    private fun serve(versionCode: Int, versionName: String, feed: Boolean = true) {
        val indicators = dir.resolve("indicators.json").toFile()
        if (feed) indicators.writeText("""{"date": "2026-12-01", "knownPackages": ["$listed"]}""")
        else indicators.delete()
        dir.resolve("version.json").toFile().writeText(
            """{"versionCode": $versionCode, "versionName": "$versionName", "downloadUrl": "$download", "changelog": "Faster scans."}"""
        )
    }

    private fun mainScreen() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun scanFlagsAFeedPackageFromTheFeedThenFromItsCachedCopyElseUsesBuiltIns() {
        serve(15, "1.5")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = listed
            applicationInfo = ApplicationInfo().apply { packageName = listed }
        })
        // A finding counts only when it names the installed package with CONFIRMED severity, so a
        // weaker match for the same package does not pass.
        fun flagged() = ThreatScanner(app, fetchIndicators(app)).collectFindings()
            .any { it.packageName == listed && it.severity == Severity.CONFIRMED }

        assertEquals("2026-12-01", fetchIndicators(app)!!.date)
        assertTrue(flagged())
        // With the server down, the second scan can only flag the package from the copy cached in
        // filesDir by the earlier fetch.
        server.stop(0)
        assertTrue(flagged())
        // Deleting everything in filesDir leaves neither server nor cache, so fetchIndicators
        // returns null and the package must no longer be flagged.
        app.filesDir.listFiles()!!.forEach { it.deleteRecursively() }
        assertNull(fetchIndicators(app))
        assertFalse(flagged())
    }

    @Test
    fun backgroundPollShowsFeedDateAndBannerOnlyForNewerVersion() {
        serve(15, "1.5")
        val main = mainScreen()
        // The poll answers off the main thread; turning empty text into null keeps waitFor
        // retrying until the date line is filled in.
        waitFor { main.binding.indicatorsDateText.text.ifEmpty { null } }
        val texts = Screens.visibleTexts(main)
        assertTrue("Threat database updated: 2026-12-01" in texts)
        assertTrue("Update available: version 1.5" in texts)
        assertTrue("Faster scans." in texts)
        // The banner's Download button must open the served downloadUrl in an ACTION_VIEW intent.
        Screens.click(main, "Download")
        val started = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(download, started.dataString)

        // The manual check reports 1.4 as up to date, so no banner may appear. With
        // indicators.json gone and the cache deleted, the date line must name the built-in
        // database.
        serve(14, "1.4", feed = false)
        app.filesDir.listFiles()!!.forEach { it.deleteRecursively() }
        val same = mainScreen()
        waitFor { same.binding.indicatorsDateText.text.ifEmpty { null } }
        val sameTexts = Screens.visibleTexts(same)
        assertTrue("Using the built-in threat database" in sameTexts)
        assertFalse(sameTexts.any { it.startsWith("Update available") })
    }

    @Test
    fun manualCheckShowsUpdateUpToDateOrFailure() {
        serve(15, "1.5")
        val main = mainScreen()
        fun check(): Dialog {
            val before = ShadowDialog.getLatestDialog()
            // The wait skips the dialog that was already showing before ActivityValueProvider with
            // 7 was invoked, so each call returns only the dialog that the invocation itself
            // brought up.
            ActivityValueProvider(main, 7).invoke()
            return waitFor { ShadowDialog.getLatestDialog()?.takeIf { it !== before && it.isShowing } }
        }
        fun texts(dialog: Dialog) = Screens.visibleTexts(dialog.window!!.decorView)

        val update = check() as AlertDialog
        assertTrue(texts(update).containsAll(listOf("Update available", "Version 1.5 is ready to download.\n\nFaster scans.")))
        // The positive button of the update dialog leads to the same ACTION_VIEW download link as
        // the banner.
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Screens.settle()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(download, started.dataString)

        serve(14, "1.4")
        assertTrue(texts(check()).containsAll(listOf("You're up to date", "Caldalia 1.4 is the latest version.")))

        // With the server stopped, the check cannot connect and its dialog must report the
        // failure.
        server.stop(0)
        assertTrue("Update check failed" in texts(check()))
    }

    @Test
    fun infoPageShowsTheUpdate() {
        serve(15, "1.5")
        val main = mainScreen()
        // After ActivityValueProvider with 6 is invoked, the wait polls until infoPage exists and
        // shows a text starting with Update available. That text must join the version and the
        // changelog with a newline.
        ActivityValueProvider(main, 6).invoke()
        waitFor { main.infoPage?.let { page -> Screens.visibleTexts(page).firstOrNull { it.startsWith("Update available") } } }
            .let { assertEquals("Update available: version 1.5\nFaster scans.", it) }
    }
}
