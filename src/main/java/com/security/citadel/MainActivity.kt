package com.security.citadel

import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.PackageInfoCompat
import app.util.LazyValue
import caldalia.ui.ActivityRefreshReceiver
import caldalia.ui.ActivityValueProvider
import caldalia.ui.MainActivityTask
import caldalia.ui.MainDialogValueListener
import caldalia.ui.NotificationChannels
import caldalia.ui.ReceiverActionTask
import caldalia.ui.ScanRequest
import caldalia.ui.VersionInfoTask
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.slider.Slider
import com.security.citadel.databinding.ActivityMainBinding
import com.security.citadel.databinding.BannerUpdateBinding
import functions.Initializer
import support.fetchIndicators
import support.fetchVersionInfo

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
        // Indicator feed and updates: fetch both documents off the main thread.
        Thread(MainActivityTask(this, 3)).start()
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
    }

    companion object {
        // ── Scan ──────────────────────────────────────────────────────────────

        @JvmStatic
        fun startSecurityScan(activity: MainActivity, dialog: DialogInterface, which: Int) {
        }

        @JvmStatic
        fun performScanWorker(activity: MainActivity) {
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
            val indicators = fetchIndicators(activity)
            val info = fetchVersionInfo(activity)
            activity.runOnUiThread(ReceiverActionTask(activity, indicators, info, 0))
        }

        @JvmStatic
        fun applyBackgroundPollResult(activity: MainActivity, indicators: RemoteIndicators?, info: VersionInfo?) {
            activity.binding.indicatorsDateText.text =
                if (indicators != null) "Threat database updated: ${indicators.date}" else "Using the built-in threat database"
            if (info == null || !isNewerVersion(activity, info)) return
            val inner = activity.binding.scrollMain.getChildAt(0) as LinearLayout
            val banner = BannerUpdateBinding.inflate(activity.layoutInflater, inner, false)
            banner.txtUpdateTitle.text = "Update available: version ${info.versionName}"
            banner.txtChangelog.text = info.changelog
            banner.btnDownloadUpdate.setOnClickListener { activity.startActivity(downloadIntent(info)) }
            inner.addView(banner.root, 0)
        }

        @JvmStatic
        fun menuCheckUpdates(activity: MainActivity): Any {
            Thread(MainActivityTask(activity, 2)).start()
            return Unit
        }

        @JvmStatic
        fun checkForUpdatesManualWorker(activity: MainActivity) {
            activity.runOnUiThread(VersionInfoTask(activity, fetchVersionInfo(activity), 0))
        }

        @JvmStatic
        fun showManualUpdateInfo(activity: MainActivity, info: VersionInfo?) {
            if (activity.isFinishing) return
            val builder = MaterialAlertDialogBuilder(activity)
            when {
                info == null -> builder.setTitle("Update check failed")
                    .setMessage("Could not check for updates. Check your connection and try again.")
                    .setPositiveButton("OK", null)
                isNewerVersion(activity, info) -> builder.setTitle("Update available")
                    .setMessage("Version ${info.versionName} is ready to download.\n\n${info.changelog}")
                    .setPositiveButton("Download", MainDialogValueListener(activity, info, 1))
                    .setNegativeButton("Later", null)
                else -> builder.setTitle("You're up to date")
                    .setMessage("Caldalia ${installedVersion(activity).versionName} is the latest version.")
                    .setPositiveButton("OK", null)
            }
            builder.show()
        }

        @JvmStatic
        fun openUpdateDownload(activity: MainActivity, info: VersionInfo, dialog: DialogInterface, which: Int) {
            activity.startActivity(downloadIntent(info))
        }

        @JvmStatic
        fun checkForUpdatesPageInBackground(activity: MainActivity) {
            activity.runOnUiThread(VersionInfoTask(activity, fetchVersionInfo(activity), 1))
        }

        @JvmStatic
        fun showUpdatePageInfo(activity: MainActivity, info: VersionInfo?) {
            val page = activity.infoPage ?: return
            val line = when {
                info == null -> "Updates: could not check"
                isNewerVersion(activity, info) -> "Update available: version ${info.versionName}\n${info.changelog}"
                else -> "Caldalia ${installedVersion(activity).versionName} is up to date"
            }
            page.addView(TextView(activity).apply { text = line })
        }

        private fun installedVersion(activity: MainActivity): PackageInfo =
            activity.packageManager.getPackageInfo(activity.packageName, 0)

        private fun isNewerVersion(activity: MainActivity, info: VersionInfo): Boolean =
            info.versionCode > PackageInfoCompat.getLongVersionCode(installedVersion(activity))

        private fun downloadIntent(info: VersionInfo) = Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl))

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
