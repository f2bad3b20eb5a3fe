/*
 * Drives the threat scan under Robolectric by faking installed packages through the shadow package
 * manager and enabling accessibility services in secure settings. It then runs the scan either
 * from the main screen's scan button or directly through ThreatScanner. The helpers share the
 * application and its shadow package manager, so install and accessibilityOn must run before the
 * scan starts, because the scan reads that state. awaitResults polls, because the results screen
 * only opens once the scan has posted back to the main looper.
 */
package com.security.citadel

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import caldalia.ui.ThreatScanner
import com.security.citadel.databinding.ItemFindingBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ThreatScanTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Packages installed through this shadow are the ones the app's package queries return in
     * these tests.
     */
    private val pm = shadowOf(app.packageManager)
    /**
     * Lets callers pass short names: "READ_SMS" becomes "android.permission.READ_SMS".
     */
    private val perms = "android.permission."

    /**
     * The label is the last dot segment of the package name, so "org.example.a11y.store" gets the
     * label "store". This is the key that scannerRules groups by.
     */
    private fun install(pkg: String, vararg permissions: String, system: Boolean = false,
                        launcher: Boolean = false, store: Boolean = false) {
        val appInfo = ApplicationInfo().apply {
            packageName = pkg; nonLocalizedLabel = pkg.substringAfterLast('.'); if (system) flags = ApplicationInfo.FLAG_SYSTEM
        }
        pm.installPackage(PackageInfo().apply {
            packageName = pkg; applicationInfo = appInfo
            requestedPermissions = permissions.map { perms + it }.toTypedArray()
        })
        // Registers a launcher resolve for exactly this package, so only packages installed with
        // launcher = true have a launcher entry.
        if (launcher) pm.addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = appInfo } })
        // Records the Play Store package as both initiating and installing source. Packages
        // installed without store get no install source.
        if (store) pm.setInstallSourceInfo(pkg, "com.android.vending", "com.android.vending")
    }

    /**
     * Writes the colon-joined component list that the secure setting holds. For example, ("a",
     * "b") gives "a/.Svc:b/.Svc".
     */
    private fun accessibilityOn(vararg pkgs: String) = Settings.Secure.putString(
        app.contentResolver, "enabled_accessibility_services", pkgs.joinToString(":") { "$it/.Svc" })

    /**
     * Assumes every child of resultsLayout is a finding card, and returns the cards in layout
     * order.
     */
    private fun cards(results: ScanResultsActivity) = (0 until results.binding.resultsLayout.childCount)
        .map { ItemFindingBinding.bind(results.binding.resultsLayout.getChildAt(it)) }

    /** Settles the main looper until the scan worker has posted its result and the results screen starts. */
    private fun awaitResults(main: MainActivity): ScanResultsActivity {
        // Gives up after 200 rounds of one settle plus a 25 ms sleep each.
        repeat(200) {
            Screens.settle()
            // Drains every intent that main has started and keeps the first one aimed at
            // ScanResultsActivity. That activity is built from that same intent, so it receives
            // the scan's extras.
            generateSequence { shadowOf(main).nextStartedActivity }
                .firstOrNull { it.component?.className == ScanResultsActivity::class.java.name }
                ?.let { return Robolectric.buildActivity(ScanResultsActivity::class.java, it).setup().get() }
            // Only the main looper is advanced by settle, so the sleep gives the app's other
            // threads real time to finish.
            Thread.sleep(25)
        }
        error("the scan never opened its results")
    }

    @Test
    fun scanButtonOpensResultsWithTheFlaggedApps() {
        install("com.spynote.android")                                    // known malware
        install("org.example.helper", "READ_SMS", "RECEIVE_SMS", launcher = true)  // sideloaded, accessibility
        install("org.example.ghost")                                      // no launcher icon, sideloaded
        install("org.example.notes", "INTERNET", launcher = true)         // clean
        accessibilityOn("org.example.helper")
        // Uses commit rather than apply, so the flag is stored before MainActivity is built.
        app.getSharedPreferences("citadel_prefs", Context.MODE_PRIVATE).edit().putBoolean("onboarding_done", true).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        main.binding.btnScanFab.performClick()
        // Checked straight after the click, before any settle, so the progress indicator must be
        // shown synchronously.
        assertEquals(View.VISIBLE, main.binding.scanProgress.visibility)
        val results = awaitResults(main)

        // Pairs each card's package name with its severity text. The clean notes app must not
        // appear at all.
        val shown = cards(results).map { it.txtPackageName.text.toString() to it.txtSeverity.text.toString() }
        assertEquals(listOf("com.spynote.android" to "🚨 CONFIRMED THREAT", "org.example.helper" to "🚨 CONFIRMED THREAT",
            "org.example.ghost" to "⚠ HIGH RISK"), shown)
        // The helper card is second, and it is the app with an enabled accessibility service.
        assertEquals(View.VISIBLE, cards(results)[1].btnAccessibility.visibility)
        val texts = Screens.visibleTexts(main)
        // The main screen's summary counts 2 confirmed and 1 high-risk finding, and lists the
        // hidden app by its label.
        assertTrue(texts.containsAll(listOf("🚨 Confirmed threats (2)", "⚠️ High risk (1)", "• ghost")))
        assertTrue(texts.any { it.startsWith("🚨 A confirmed threat") })

        // The emergency banner's dialog scans again.
        (main.binding.scrollMain.getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        Screens.settle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(3, cards(awaitResults(main)).size)
    }

    @Test
    fun uninstallButtonTakesEachKindOfAppToTheRightScreen() {
        // Builds findings directly, so this test checks only the results screen and not the
        // scanner.
        val findings = arrayListOf(
            Finding("org.example.admin", "Admin", Severity.CONFIRMED, listOf("x"), isDeviceAdmin = true),
            Finding("org.example.system", "System", Severity.HIGH, listOf("x"), isSystemApp = true),
            Finding("org.example.plain", "Plain", Severity.REVIEW, listOf("x")))
        val intent = Intent(app, ScanResultsActivity::class.java).putExtra(ScanResultsActivity.EXTRA_FINDINGS, findings)
        val results = Robolectric.buildActivity(ScanResultsActivity::class.java, intent).setup().get()
        // Clicks each card's uninstall button in order. The admin and system cards first show a
        // dialog that must be accepted; the plain card starts its activity at once.
        val started = cards(results).map { card ->
            card.btnUninstall.performClick()
            Screens.settle()
            if (card.txtPackageName.text != "org.example.plain") {
                (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                Screens.settle()
            }
            // Records the action, a space, and the data URI (or nothing), giving strings like
            // "android.settings.SECURITY_SETTINGS ".
            shadowOf(results).nextStartedActivity.let { it.action + " " + (it.data ?: "") }
        }
        // The admin app goes to security settings with no data, the system app to its details
        // page, and only the plain app to the uninstall action.
        assertEquals(listOf("android.settings.SECURITY_SETTINGS ",
            "android.settings.APPLICATION_DETAILS_SETTINGS package:org.example.system",
            "android.intent.action.UNINSTALL_PACKAGE package:org.example.plain"), started)
    }

    @Test
    fun scannerRules() {
        install("org.example.review", store = true)                        // hidden 3 → REVIEW
        install("org.example.hidden")                                      // hidden 3 + sideloaded 2 → HIGH
        install("org.example.a11y.store", "READ_SMS", launcher = true, store = true)  // 4 + 3 → HIGH
        install("org.example.a11y.side", "READ_SMS", launcher = true)      // + sideloaded → CONFIRMED
        install("com.android.trusted", "READ_SMS", system = true, launcher = true)    // trusted system prefix
        install("com.google.update.service", system = true)               // known malware, trusted prefix
        // These four permissions, and the three in ransom below, are each requested together so
        // that the scanner sees the whole combination.
        val spyware = arrayOf("ACCESS_FINE_LOCATION", "RECORD_AUDIO", "FOREGROUND_SERVICE_MEDIA_PROJECTION", "INTERNET")
        install("com.spynote.android", *spyware)                           // known malware + spyware combo
        install("org.example.tracker", *spyware, launcher = true, store = true)
        val ransom = arrayOf("SYSTEM_ALERT_WINDOW", "RECEIVE_BOOT_COMPLETED", "DISABLE_KEYGUARD")
        install("org.example.lockerhigh", *ransom)                         // HIGH already: combo suppressed
        install("org.example.lockerlow", *ransom, store = true)            // REVIEW only: combo added
        accessibilityOn("org.example.a11y.store", "org.example.a11y.side", "com.android.trusted")
        // A known-malware archive in Download: forced to HIGH, listed once (as on a device, the public
        // Download folder is the one under the storage root).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        val apk = File(Environment.getExternalStorageDirectory(), "Download/dropper.apk")
        apk.parentFile!!.mkdirs(); apk.writeText("")
        // Makes archive parsing of this file report the package name com.sms.reader.pro. The file
        // itself is empty.
        pm.setPackageArchiveInfo(apk.absolutePath, PackageInfo().apply {
            packageName = "com.sms.reader.pro"; applicationInfo = ApplicationInfo().apply { packageName = "com.sms.reader.pro" }
        })

        // Groups severities by label, so an app with two findings (lockerlow) shows both. Neither
        // com.android.trusted nor any other unlisted package may produce a finding, and both sides
        // are sorted so that order does not matter.
        val found = ThreatScanner(app).collectFindings().groupBy({ it.appLabel }, { it.severity })
        assertEquals(mapOf(
            "review" to listOf(Severity.REVIEW), "hidden" to listOf(Severity.HIGH),
            "store" to listOf(Severity.HIGH), "side" to listOf(Severity.CONFIRMED),
            "service" to listOf(Severity.CONFIRMED), "android" to listOf(Severity.CONFIRMED),
            "tracker" to listOf(Severity.HIGH), "lockerhigh" to listOf(Severity.HIGH),
            "lockerlow" to listOf(Severity.HIGH, Severity.REVIEW),
            "📁 FILE: dropper.apk" to listOf(Severity.HIGH)
        ).toSortedMap(), found.toSortedMap())
    }
}
