package com.security.citadel

import android.Manifest
import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ContentUris
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.provider.MediaStore
import android.provider.Settings
import android.text.format.Formatter
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.PackageInfoCompat
import app.util.LazyValue
import caldalia.ui.ActivityRefreshReceiver
import caldalia.ui.ActivityResultDispatcher
import caldalia.ui.ActivityValueProvider
import caldalia.ui.AppLabelComparator
import caldalia.ui.DialogActionListener
import caldalia.ui.LabelFormatter
import caldalia.ui.ListClickListener
import caldalia.ui.MainActivityClickListener
import caldalia.ui.MainActivityTask
import caldalia.ui.MainDialogValueListener
import caldalia.ui.NotificationChannels
import caldalia.ui.PackageActionListener
import caldalia.ui.ReceiverActionTask
import caldalia.ui.ScanRequest
import caldalia.ui.VersionInfoTask
import com.google.android.material.button.MaterialButton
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
    /** Clean: the photo cleanup's permission and delete requests, and the rows of its dialog while it is open. */
    lateinit var mediaPermissionLauncher: ActivityResultLauncher<String>
    lateinit var photoDeleteLauncher: ActivityResultLauncher<IntentSenderRequest>
    var photoPage: LinearLayout? = null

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

        // Clean: cache, app list, storage summary (refreshes the page), photo cleanup's requests
        binding.cardClearCache.setOnClickListener(MainActivityClickListener(this, 10))
        binding.cardManageApps.setOnClickListener(MainActivityClickListener(this, 11))
        binding.txtStorageSummary.setOnClickListener(MainActivityClickListener(this, 8))
        @Suppress("UNCHECKED_CAST")
        mediaPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission(), ActivityResultDispatcher(this, 5) as ActivityResultCallback<Boolean>)
        @Suppress("UNCHECKED_CAST")
        photoDeleteLauncher = registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult(), ActivityResultDispatcher(this, 4) as ActivityResultCallback<ActivityResult>)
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
            showStorage(activity)
            val pm = activity.packageManager
            val apps = pm.getInstalledPackages(0).filterNot { LabelFormatter(0)(it) as Boolean }.sortedWith(AppLabelComparator(0, pm))
            val list = activity.binding.layoutInstalledApps
            list.removeAllViews()
            for (info in apps) {
                list.addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(0, 16, 0, 16)
                    addView(TextView(activity).apply { text = pm.getApplicationLabel(info.applicationInfo!!); setTypeface(typeface, Typeface.BOLD) })
                    addView(TextView(activity).apply { text = info.packageName; textSize = 12f })
                    setOnClickListener(PackageActionListener(activity, info, 0))
                })
            }
            return Unit
        }

        @JvmStatic
        fun clearCacheClick(activity: MainActivity, view: View) {
            var freed = 0L
            for (dir in listOf(activity.cacheDir) + activity.externalCacheDirs.filterNotNull()) {
                dir.listFiles()?.forEach { entry ->
                    entry.walkBottomUp().forEach { f ->
                        val size = if (f.isFile) f.length() else 0L
                        if (f.delete()) freed += size
                    }
                }
            }
            Toast.makeText(activity, "Cache cleared: ${Formatter.formatShortFileSize(activity, freed)} freed", Toast.LENGTH_SHORT).show()
            showStorage(activity)
        }

        @JvmStatic
        fun openAppsSettings(activity: MainActivity, view: View) {
            activity.startActivity(Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS))
        }

        @JvmStatic
        fun onCleanActionCardClick(activity: MainActivity, view: View) {
            menuClean(activity)
        }

        @JvmStatic
        fun isSystemAppFlag(info: PackageInfo): Boolean {
            return (info.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_SYSTEM != 0
        }

        @JvmStatic
        fun onInstalledRowClick(activity: MainActivity, info: PackageInfo, view: View) {
            val pkg = info.packageName
            val label = activity.packageManager.getApplicationLabel(info.applicationInfo!!)
            val dpm = activity.getSystemService(DevicePolicyManager::class.java)
            val builder = MaterialAlertDialogBuilder(activity).setTitle("Uninstall $label?").setNegativeButton("Cancel", null)
            if (dpm.activeAdmins.orEmpty().any { it.packageName == pkg }) {
                builder.setMessage("$label is a device administrator. Turn off its admin access in Security settings first, then uninstall it.")
                    .setPositiveButton("Security settings", DialogActionListener(activity, pkg, 0))
            } else {
                builder.setMessage("$pkg\n\nApp Info opens with its Uninstall button.")
                    .setPositiveButton("App Info", DialogActionListener(activity, pkg, 1))
            }
            builder.show()
        }

        @JvmStatic
        fun openSecuritySettingsForUninstall(activity: MainActivity, packageName: String, dialog: DialogInterface, which: Int) {
            activity.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
        }

        @JvmStatic
        fun openAppInfoFromDialog(activity: MainActivity, packageName: String, dialog: DialogInterface, which: Int) {
            activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
        }

        @JvmStatic
        fun menuPhotoCleanup(activity: MainActivity): Any {
            activity.mediaPermissionLauncher.launch(
                if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE)
            return Unit
        }

        @JvmStatic
        fun onMediaPermissionResult(activity: MainActivity, granted: Boolean) {
            if (!granted) {
                MaterialAlertDialogBuilder(activity)
                    .setTitle("Photo cleanup")
                    .setMessage("Without access to your photos nothing can be scanned. Allow photo access for Caldalia in App Info to find screenshots and large photos.")
                    .setPositiveButton("OK", null)
                    .show()
                return
            }
            if (activity.photoPage == null) {
                val page = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 16, 48, 16) }
                activity.photoPage = page
                MaterialAlertDialogBuilder(activity)
                    .setTitle("Photo cleanup")
                    .setView(ScrollView(activity).apply { addView(page) })
                    .setPositiveButton("Close", null)
                    .setOnDismissListener { activity.photoPage = null }
                    .show()
            }
            startPhotoScan(activity)
        }

        @JvmStatic
        fun scanPhotosWorker(activity: MainActivity) {
            val screenshots = ArrayList<Uri>()
            val large = ArrayList<Uri>()
            var screenshotBytes = 0L
            var largeBytes = 0L
            val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val columns = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            activity.contentResolver.query(images, columns, null, null, null)?.use { c ->
                while (c.moveToNext()) {
                    val uri = ContentUris.withAppendedId(images, c.getLong(0))
                    val size = c.getLong(1)
                    if (c.getString(2).orEmpty().contains("screenshot", ignoreCase = true)) {
                        screenshots += uri
                        screenshotBytes += size
                    } else if (size > LARGE_PHOTO_BYTES) {
                        large += uri
                        largeBytes += size
                    }
                }
            }
            activity.runOnUiThread {
                val page = activity.photoPage ?: return@runOnUiThread
                page.removeAllViews()
                fun group(title: String, items: List<Uri>, bytes: Long, kind: Int, action: String) {
                    page.addView(TextView(activity).apply {
                        text = "$title: ${items.size} (${Formatter.formatShortFileSize(activity, bytes)})"
                        setPadding(0, 16, 0, 0)
                    })
                    page.addView(MaterialButton(activity).apply {
                        text = action
                        isEnabled = items.isNotEmpty()
                        setOnClickListener(ListClickListener(activity, items, kind))
                    })
                }
                group("Screenshots", screenshots, screenshotBytes, 0, "Delete screenshots")
                group("Large photos (over 5 MB)", large, largeBytes, 1, "Delete large photos")
            }
        }

        @JvmStatic
        fun deleteScreenshotsClick(activity: MainActivity, items: List<*>, view: View) {
            requestPhotoDelete(activity, items)
        }

        @JvmStatic
        fun deleteLargePhotos(activity: MainActivity, items: List<*>, view: View) {
            requestPhotoDelete(activity, items)
        }

        @JvmStatic
        fun onPhotoDeleteResult(activity: MainActivity, result: ActivityResult) {
            val deleted = result.resultCode == Activity.RESULT_OK
            Toast.makeText(activity, if (deleted) "Photos deleted" else "Nothing was deleted", Toast.LENGTH_SHORT).show()
            if (activity.photoPage != null) startPhotoScan(activity)
        }

        private const val LARGE_PHOTO_BYTES = 5L * 1024 * 1024

        /** Fills the storage bar and figures of the Clean page from the data partition. */
        private fun showStorage(activity: MainActivity) {
            val stat = StatFs(Environment.getDataDirectory().path)
            val total = stat.totalBytes
            val free = stat.availableBytes
            val percent = if (total > 0) ((total - free) * 100 / total).toInt() else 0
            val b = activity.binding
            b.progressStorage.progress = percent
            b.txtStorageUsed.text = "Used: ${Formatter.formatShortFileSize(activity, total - free)} of ${Formatter.formatShortFileSize(activity, total)}"
            b.txtStorageFree.text = "Free: ${Formatter.formatShortFileSize(activity, free)}"
            b.txtStorageSummary.text = "$percent% of storage in use · tap to refresh"
        }

        private fun startPhotoScan(activity: MainActivity) {
            activity.photoPage?.run {
                removeAllViews()
                addView(TextView(activity).apply { text = "Scanning photos…" })
            }
            Thread(MainActivityTask(activity, 1)).start()
        }

        /** Asks the system to delete [items] (the user confirms there); the answer comes to onPhotoDeleteResult. */
        private fun requestPhotoDelete(activity: MainActivity, items: List<*>) {
            if (Build.VERSION.SDK_INT < 30) {
                Toast.makeText(activity, "Deleting photos from here needs Android 11; delete them in your gallery app.", Toast.LENGTH_LONG).show()
                return
            }
            val request = MediaStore.createDeleteRequest(activity.contentResolver, items.map { it as Uri })
            activity.photoDeleteLauncher.launch(IntentSenderRequest.Builder(request.intentSender).build())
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
