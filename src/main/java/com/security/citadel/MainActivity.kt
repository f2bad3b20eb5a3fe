package com.security.citadel

import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import app.util.LazyValue
import caldalia.ui.ActivityRefreshReceiver
import caldalia.ui.ActivityValueProvider
import caldalia.ui.MainActivityTask
import caldalia.ui.MainDialogClickListener
import caldalia.ui.NotificationChannels
import caldalia.ui.ScanCategory
import caldalia.ui.ScanRequest
import caldalia.ui.ThreatScanner
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.slider.Slider
import com.security.citadel.databinding.ActivityMainBinding
import com.security.citadel.databinding.BannerEmergencyBinding
import functions.Initializer
import support.fetchIndicators

/**
 * The main screen: status header and scan, protection switches, clean, boost, battery and info
 * sections. The listener classes in caldalia.ui call the companion's members with this activity.
 */
class MainActivity : AppCompatActivity() {

    lateinit var binding: ActivityMainBinding
    private var refreshReceiver: ActivityRefreshReceiver? = null
    private val citadelPrefs = LazyValue(ActivityValueProvider(this, 0))
    val prefs: SharedPreferences
        get() = citadelPrefs.value as SharedPreferences
    /** The rows of the Info page while it is open. */
    var infoPage: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh install goes through onboarding first, which starts this screen again when done.
        if (!prefs.getBoolean("onboarding_done", false)) {
            startActivity(Intent(this, WelcomeActivity::class.java))
            finish()
            return
        }
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        refreshReceiver = ActivityRefreshReceiver(this).also {
            NotificationChannels.registerReceiverCompat(this, it, IntentFilter(DataGuardService.ACTION_STATE_CHANGED))
        }
        // Threat scan: the scan button and the status header
        binding.btnScanFab.setOnClickListener { beginScan(this) }
        updateUiState()
    }

    override fun onDestroy() {
        refreshReceiver?.let { unregisterReceiver(it) }
        refreshReceiver = null
        super.onDestroy()
    }

    /** Marks [tab] as the selected tab and scrolls [anchor], the first view of its section, to the top. */
    fun showSection(tab: View, anchor: View) {
        for (t in listOf(binding.tabProtect, binding.tabClean, binding.tabBoost, binding.tabBattery, binding.tabInfo)) {
            t.isSelected = t === tab
        }
        binding.scrollMain.post { binding.scrollMain.smoothScrollTo(0, anchor.top) }
    }

    /** Fills the status header from the last scan and the protections that are on. */
    fun updateUiState() {
        val findings = lastFindings
        val protectionsOn = listOf(DataGuardService.PREF_WEB_SHIELD, DataGuardService.PREF_VAULT_LOCK)
            .count { prefs.getBoolean(it, false) }
        val confirmed = findings?.count { it.severity == Severity.CONFIRMED } ?: 0
        val high = findings?.count { it.severity == Severity.HIGH } ?: 0
        val review = findings?.count { it.severity == Severity.REVIEW } ?: 0
        val score = (100 - 40 * confirmed - 15 * high - 5 * review - 10 * (2 - protectionsOn)).coerceIn(0, 100)
        val protections = "$protectionsOn of 2 protections on"
        binding.txtSecurityScore.text = if (findings == null) "Not scanned yet" else "$score / 100"
        binding.txtSecuritySubtext.text = when {
            findings == null -> "Tap Scan now to check this device · $protections"
            confirmed > 0 -> "🚨 $confirmed confirmed threat(s) · $protections"
            high + review > 0 -> "⚠️ ${high + review} item(s) to review · $protections"
            else -> "✅ No threats found · $protections"
        }
        binding.statusHeaderCard.setCardBackgroundColor(
            when {
                confirmed > 0 -> 0xFFFFCDD2.toInt()
                findings == null || high > 0 || score < 70 -> 0xFFFFE0B2.toInt()
                else -> 0xFFC8E6C9.toInt()
            }
        )
        binding.imgShieldStatus.setImageResource(
            if (confirmed + high > 0) android.R.drawable.ic_dialog_alert else com.cryosim.caldalia.R.mipmap.ic_launcher
        )
    }

    /** The findings of the last scan on this screen; null before the first scan. */
    private var lastFindings: List<Finding>? = null
    /** The emergency banner while the last scan found a CONFIRMED threat. */
    private var emergencyBanner: View? = null

    companion object {
        // ── Scan ──────────────────────────────────────────────────────────────

        @JvmStatic
        fun startSecurityScan(activity: MainActivity, dialog: DialogInterface, which: Int) {
            dialog.dismiss()
            beginScan(activity)
        }

        @JvmStatic
        fun performScanWorker(activity: MainActivity) {
            // A plain thread: anything thrown here would end the process, so a failure is shown instead.
            val findings = try {
                ThreatScanner(activity, fetchIndicators(activity)).collectFindings()
            } catch (e: Throwable) {
                null
            }
            activity.runOnUiThread { showScanSummary(activity, findings) }
        }

        /** Shows the progress and runs the scan off the main thread; ignored while a scan runs. */
        private fun beginScan(activity: MainActivity) {
            val b = activity.binding
            if (!b.btnScanFab.isEnabled) return
            b.btnScanFab.isEnabled = false
            b.scanProgress.visibility = View.VISIBLE
            b.statusText.text = "🔍 Scanning apps, files and settings…"
            Thread(MainActivityTask(activity, 5)).start()
        }

        /** On the main thread: the summary, the emergency banner, the status header, then the results screen. */
        private fun showScanSummary(activity: MainActivity, findings: List<Finding>?) {
            if (activity.isDestroyed) return
            val b = activity.binding
            b.scanProgress.visibility = View.GONE
            b.btnScanFab.isEnabled = true
            if (findings == null) {
                b.statusText.text = "The scan could not finish. Please try again."
                return
            }
            activity.lastFindings = findings
            b.statusText.text = if (findings.isEmpty()) "✅ Scan complete: no threats found."
            else "Scan complete: ${findings.size} item(s) found."
            b.resultsLayout.removeAllViews()
            val categories = listOf(
                ScanCategory("Confirmed threats", "🚨", 0xFFB71C1C.toInt(), ArrayList(findings.filter { it.severity == Severity.CONFIRMED })),
                ScanCategory("High risk", "⚠️", 0xFFEF6C00.toInt(), ArrayList(findings.filter { it.severity == Severity.HIGH })),
                ScanCategory("Needs review", "🔍", 0xFF1565C0.toInt(), ArrayList(findings.filter { it.severity == Severity.REVIEW }))
            )
            for (category in categories.filter { it.items.isNotEmpty() }) {
                b.resultsLayout.addView(TextView(activity).apply {
                    text = "${category.emoji} ${category.title} (${category.items.size})"
                    setTextColor(category.color)
                    setTypeface(typeface, Typeface.BOLD)
                    setPadding(0, 16, 0, 4)
                })
                for (item in category.items) {
                    b.resultsLayout.addView(TextView(activity).apply {
                        text = "• ${(item as Finding).appLabel}"
                        setPadding(24, 0, 0, 0)
                    })
                }
            }
            val inner = b.scrollMain.getChildAt(0) as LinearLayout
            activity.emergencyBanner?.let { inner.removeView(it) }
            activity.emergencyBanner = null
            if (findings.any { it.severity == Severity.CONFIRMED }) {
                val banner = BannerEmergencyBinding.inflate(activity.layoutInflater, inner, false).root
                banner.setOnClickListener { showRescanDialog(activity) }
                inner.addView(banner, 0)
                activity.emergencyBanner = banner
            }
            activity.updateUiState()
            openScanResults(activity, findings)
        }

        private fun openScanResults(activity: MainActivity, findings: List<Finding>) {
            activity.startActivity(
                Intent(activity, ScanResultsActivity::class.java)
                    .putExtra(ScanResultsActivity.EXTRA_FINDINGS, ArrayList(findings))
            )
        }

        /** The emergency banner's dialog: open the results to remove the threat, or scan again once it is gone. */
        private fun showRescanDialog(activity: MainActivity) {
            val threats = activity.lastFindings.orEmpty().filter { it.severity == Severity.CONFIRMED }
            MaterialAlertDialogBuilder(activity)
                .setTitle("🚨 Confirmed threat")
                .setMessage(threats.joinToString("\n") { "• ${it.appLabel}" } +
                    "\n\nRemove it from the scan results, then scan again to check that the device is clean.")
                .setPositiveButton("Scan again", MainDialogClickListener(activity, 1))
                .setNeutralButton("Open results") { _, _ -> openScanResults(activity, activity.lastFindings.orEmpty()) }
                .setNegativeButton("Cancel", null)
                .show()
        }

        // ── Protection ────────────────────────────────────────────────────────

        @JvmStatic
        fun onWebShieldSwitched(activity: MainActivity, button: CompoundButton, isChecked: Boolean) {
        }

        @JvmStatic
        fun confirmWebShieldVpn(activity: MainActivity, dialog: DialogInterface, which: Int) {
        }

        @JvmStatic
        fun onDataGuardSwitched(activity: MainActivity, button: CompoundButton, isChecked: Boolean) {
        }

        @JvmStatic
        fun confirmDataGuardVpn(activity: MainActivity, dialog: DialogInterface, which: Int) {
        }

        @JvmStatic
        fun onVpnPermissionResult(activity: MainActivity, result: ActivityResult) {
        }

        @JvmStatic
        fun onNotificationPermissionResult(activity: MainActivity, granted: Boolean) {
        }

        @JvmStatic
        fun onGuardMinutesChanged(activity: MainActivity, slider: Slider, value: Float, fromUser: Boolean) {
        }

        @JvmStatic
        fun updateTimerLabel(label: TextView, slider: Slider, value: Float, fromUser: Boolean) {
        }

        @JvmStatic
        fun saveVaultTimer(activity: MainActivity, slider: Slider, dialog: DialogInterface, which: Int) {
        }

        @JvmStatic
        fun onVaultCardClick(activity: MainActivity, view: View) {
        }

        @JvmStatic
        fun onNetworkShieldPrimaryClick(activity: MainActivity, view: View) {
        }

        @JvmStatic
        fun onNetworkShieldSecondaryClick(activity: MainActivity, view: View) {
        }

        @JvmStatic
        fun onNetworkShieldTertiaryClick(activity: MainActivity, view: View) {
        }

        // ── Indicator feed and updates ────────────────────────────────────────

        @JvmStatic
        fun prefetchIndicatorsAndUpdates(activity: MainActivity) {
        }

        @JvmStatic
        fun applyBackgroundPollResult(activity: MainActivity, indicators: RemoteIndicators?, info: VersionInfo?) {
        }

        @JvmStatic
        fun menuCheckUpdates(activity: MainActivity): Any {
            return Unit
        }

        @JvmStatic
        fun checkForUpdatesManualWorker(activity: MainActivity) {
        }

        @JvmStatic
        fun showManualUpdateInfo(activity: MainActivity, info: VersionInfo?) {
        }

        @JvmStatic
        fun openUpdateDownload(activity: MainActivity, info: VersionInfo, dialog: DialogInterface, which: Int) {
        }

        @JvmStatic
        fun checkForUpdatesPageInBackground(activity: MainActivity) {
        }

        @JvmStatic
        fun showUpdatePageInfo(activity: MainActivity, info: VersionInfo?) {
        }

        // ── Clean ─────────────────────────────────────────────────────────────

        @JvmStatic
        fun menuClean(activity: MainActivity): Any {
            activity.showSection(activity.binding.tabClean, activity.binding.progressStorage)
            return Unit
        }

        @JvmStatic
        fun clearCacheClick(activity: MainActivity, view: View) {
        }

        @JvmStatic
        fun openAppsSettings(activity: MainActivity, view: View) {
        }

        @JvmStatic
        fun onCleanActionCardClick(activity: MainActivity, view: View) {
        }

        @JvmStatic
        fun isSystemAppFlag(info: PackageInfo): Boolean {
            return false
        }

        @JvmStatic
        fun onInstalledRowClick(activity: MainActivity, info: PackageInfo, view: View) {
        }

        @JvmStatic
        fun openSecuritySettingsForUninstall(activity: MainActivity, packageName: String, dialog: DialogInterface, which: Int) {
        }

        @JvmStatic
        fun openAppInfoFromDialog(activity: MainActivity, packageName: String, dialog: DialogInterface, which: Int) {
        }

        @JvmStatic
        fun menuPhotoCleanup(activity: MainActivity): Any {
            return Unit
        }

        @JvmStatic
        fun onMediaPermissionResult(activity: MainActivity, granted: Boolean) {
        }

        @JvmStatic
        fun scanPhotosWorker(activity: MainActivity) {
        }

        @JvmStatic
        fun deleteScreenshotsClick(activity: MainActivity, items: List<*>, view: View) {
        }

        @JvmStatic
        fun deleteLargePhotos(activity: MainActivity, items: List<*>, view: View) {
        }

        @JvmStatic
        fun onPhotoDeleteResult(activity: MainActivity, result: ActivityResult) {
        }

        // ── Boost, battery, system info, call forwarding, SMS ─────────────────

        @JvmStatic
        fun menuBoost(activity: MainActivity): Any {
            activity.showSection(activity.binding.tabBoost, activity.binding.progressRam)
            return Unit
        }

        @JvmStatic
        fun onBoostPrimaryActionClick(activity: MainActivity, view: View) {
        }

        @JvmStatic
        fun onBoostSecondaryActionClick(activity: MainActivity, view: View) {
        }

        @JvmStatic
        fun onBoostTertiaryActionClick(activity: MainActivity, view: View) {
        }

        @JvmStatic
        fun startupAppLabelKey(activity: MainActivity, info: PackageInfo): Any {
            return ""
        }

        @JvmStatic
        fun onStartupAppRowClick(activity: MainActivity, info: PackageInfo, view: View) {
        }

        @JvmStatic
        fun menuBattery(activity: MainActivity): Any {
            activity.binding.root.post(MainActivityTask(activity, 0))
            return Unit
        }

        @JvmStatic
        fun scrollToBatteryCard(activity: MainActivity) {
            activity.showSection(activity.binding.tabBattery, activity.binding.cardBatteryHero)
        }

        @JvmStatic
        fun onBatteryGoalCardClick(activity: MainActivity, view: View) {
        }

        @JvmStatic
        fun onBatteryAppRowClick(activity: MainActivity, info: PackageInfo, view: View) {
        }

        @JvmStatic
        fun menuSystemInfo(activity: MainActivity): Any {
            activity.showSection(activity.binding.tabInfo, activity.binding.statusHeaderCard)
            val page = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 16, 48, 16) }
            activity.infoPage = page
            MaterialAlertDialogBuilder(activity)
                .setTitle("System info")
                .setView(ScrollView(activity).apply { addView(page) })
                .setPositiveButton("Close", null)
                .setOnDismissListener { activity.infoPage = null }
                .show()
            Thread(MainActivityTask(activity, 4)).start()
            return Unit
        }

        @JvmStatic
        fun onCallPermissionResult(activity: MainActivity, granted: Boolean) {
        }

        @JvmStatic
        fun onCallForwardingResult(activity: MainActivity, request: ScanRequest): Any {
            return Unit
        }

        @JvmStatic
        fun requestSmsPermissionFromDialog(activity: MainActivity, dialog: DialogInterface, which: Int) {
        }

        @JvmStatic
        fun onSmsPermissionResult(activity: MainActivity, granted: Boolean) {
        }

        // ── Menus, tabs, points ───────────────────────────────────────────────

        @JvmStatic
        fun getCitadelPrefs(activity: MainActivity): SharedPreferences =
            activity.getSharedPreferences(DataGuardService.PREFS_NAME, MODE_PRIVATE)

        @JvmStatic
        fun menuProtect(activity: MainActivity): Any {
            activity.showSection(activity.binding.tabProtect, activity.binding.cardWebShield)
            return Unit
        }

        @JvmStatic
        fun menuOpenWebsite(activity: MainActivity): Any {
            return Unit
        }

        @JvmStatic
        fun dismissMenuAndRun(window: PopupWindow, action: Initializer, view: View) {
        }

        @JvmStatic
        fun runMenuPointsAction(activity: MainActivity, source: MainActivity): Any {
            return Unit
        }

        @JvmStatic
        fun runMenuHelpAction(activity: MainActivity, source: MainActivity): Any {
            return Unit
        }

        @JvmStatic
        fun onProfileCardClick(activity: MainActivity, view: View) {
        }

        @JvmStatic
        fun onSettingsActionCardClick(activity: MainActivity, view: View) {
        }

        @JvmStatic
        fun onDialogButtonClick(activity: MainActivity, dialog: DialogInterface, which: Int) {
        }
    }
}
