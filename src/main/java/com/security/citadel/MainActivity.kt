package com.security.citadel

import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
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
import caldalia.ui.ActivityLaunchAction
import caldalia.ui.ActivityRefreshReceiver
import caldalia.ui.ActivityValueProvider
import caldalia.ui.ContextActionSupplier
import caldalia.ui.MainActivityActionSupplier
import caldalia.ui.MainActivityClickListener
import caldalia.ui.MainActivityTask
import caldalia.ui.MainDialogClickListener
import caldalia.ui.Navigation
import caldalia.ui.NotificationChannels
import caldalia.ui.PopupActionListener
import caldalia.ui.ScanRequest
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.slider.Slider
import com.security.citadel.databinding.ActivityMainBinding
import functions.Initializer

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
    /** ActivityValueProvider kinds 1-8 (Protect ... Website), shared by the menu rows and the tabs. */
    private val pageActions = (1..8).map { ActivityValueProvider(this, it) }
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
        // Menus, tabs, points: the toolbar's menu button, the points chip, the tabs and the page asked for
        binding.toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_menu_overflow_material)
        binding.toolbar.navigationIcon?.setTint(Color.WHITE)
        binding.toolbar.navigationContentDescription = "Menu"
        binding.toolbar.setNavigationOnClickListener(MainActivityClickListener(this, -1))
        binding.txtToolbarPoints.setOnClickListener(MainActivityClickListener(this, 9))
        listOf(binding.tabProtect, binding.tabClean, binding.tabBoost, binding.tabBattery, binding.tabInfo)
            .zip(listOf(0, 1, 2, 3, 5)) { tab, i -> tab.setOnClickListener { pageActions[i].invoke() } }
        openRequestedPage(intent)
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

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openRequestedPage(intent)
    }

    override fun onResume() {
        super.onResume()
        if (!isFinishing) binding.txtToolbarPoints.text = "⭐ ${prefs.getInt(DataGuardService.PREF_POINTS, 0)}"
    }

    /** Runs the action of the page [Navigation.openPage] asked for; no page (home) leaves the screen as it is. */
    private fun openRequestedPage(intent: Intent) {
        val kind = mapOf("clean" to 2, "boost" to 3, "battery" to 4, "photo" to 5, "sysinfo" to 6)
            .get(intent.getStringExtra(Navigation.EXTRA_PAGE)) ?: return
        pageActions[kind - 1].invoke()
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
                .setPositiveButton("Close", MainDialogClickListener(activity, 3))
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
            ContextActionSupplier(activity, 0).invoke()
            return Unit
        }

        /** Rows that open another screen start it first and let the menu go after. */
        @JvmStatic
        fun dismissMenuAndRun(window: PopupWindow, action: Initializer, view: View) {
            action.invoke()
            window.dismiss()
        }

        @JvmStatic
        fun runMenuPointsAction(activity: MainActivity, source: MainActivity): Any {
            ActivityLaunchAction(activity, source, 7).invoke()
            return Unit
        }

        @JvmStatic
        fun runMenuHelpAction(activity: MainActivity, source: MainActivity): Any {
            ActivityLaunchAction(activity, source, 0).invoke()
            return Unit
        }

        @JvmStatic
        fun onProfileCardClick(activity: MainActivity, view: View) {
            runMenuPointsAction(activity, activity)
        }

        /** The toolbar's menu button: opens the main menu under [view]. */
        @JvmStatic
        fun onSettingsActionCardClick(activity: MainActivity, view: View) {
            val whatsNew = object : Initializer {
                override fun invoke(): Any {
                    activity.startActivity(Intent(activity, WelcomeActivity::class.java).putExtra("is_whats_new", true))
                    return Unit
                }
            }
            val labels = listOf("Protect", "Clean", "Boost", "Battery", "Photo Cleanup", "System Info",
                "Check Updates", "Website", "My Points", "Help", "What's New")
            val actions = activity.pageActions + listOf(MainActivityActionSupplier(activity, activity, 0),
                MainActivityActionSupplier(activity, activity, 1), whatsNew)
            val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            val window = PopupWindow(list, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true)
            window.setBackgroundDrawable(ColorDrawable(Color.WHITE))
            window.elevation = 8f
            labels.forEachIndexed { i, label ->
                list.addView(TextView(activity).apply {
                    text = label
                    textSize = 16f
                    setPadding(48, 28, 96, 28)
                    setOnClickListener(PopupActionListener(window, actions[i], if (i < 8) 0 else 1))
                })
            }
            window.showAsDropDown(view)
        }

        /** The button of the dialogs the menus open (the System info page): closes the dialog. */
        @JvmStatic
        fun onDialogButtonClick(activity: MainActivity, dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }
}
