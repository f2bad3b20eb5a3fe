package com.security.citadel

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ContentUris
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.net.VpnService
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
import caldalia.ui.CompoundCheckListener
import caldalia.ui.DialogActionListener
import caldalia.ui.LabelFormatter
import caldalia.ui.ListClickListener
import caldalia.ui.MainActivityClickListener
import caldalia.ui.MainActivityTask
import caldalia.ui.MainDialogClickListener
import caldalia.ui.MainDialogValueListener
import caldalia.ui.NotificationChannels
import caldalia.ui.PackageActionListener
import caldalia.ui.ReceiverActionTask
import caldalia.ui.ScanRequest
import caldalia.ui.ScanServiceStarter
import caldalia.ui.SliderChangeListener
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

    /** Asks Android for VPN consent; the answer goes to ActivityResultDispatcher kind 0. */
    lateinit var vpnConsentLauncher: ActivityResultLauncher<Intent>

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

        // Protection: Web Shield and Vault Lock controls, VPN consent, notifications and the protection service
        @Suppress("UNCHECKED_CAST")
        vpnConsentLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            ActivityResultDispatcher(this, 0) as ActivityResultCallback<ActivityResult>,
        )
        @Suppress("UNCHECKED_CAST")
        val notificationPermission = registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
            ActivityResultDispatcher(this, 1) as ActivityResultCallback<Boolean>,
        )
        binding.switchWebShield.setOnCheckedChangeListener(CompoundCheckListener(this, 0))
        binding.switchDataGuard.setOnCheckedChangeListener(CompoundCheckListener(this, 1))
        binding.cardWebShield.setOnClickListener(MainActivityClickListener(this, 4))
        binding.btnHelpWebShield.setOnClickListener(MainActivityClickListener(this, 5))
        // The card's first child is its "Web Shield" title.
        binding.cardWebShield.getChildAt(0).setOnClickListener(MainActivityClickListener(this, 6))
        binding.cardDataGuard.setOnClickListener(MainActivityClickListener(this, 7))
        binding.btnHelpVaultLock.setOnClickListener { showProtectionHelp(this, "Vault Lock", VAULT_LOCK_HELP) }
        val minutes = prefs.getInt(DataGuardService.PREF_MINUTES, DataGuardService.DEFAULT_MINS)
        binding.sliderGuardMinutes.value = minutes.toFloat().coerceIn(binding.sliderGuardMinutes.valueFrom, binding.sliderGuardMinutes.valueTo)
        binding.txtSliderValue.text = minutesLabel(minutes)
        binding.sliderGuardMinutes.addOnChangeListener(SliderChangeListener(this, 0))
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannels.createScannerChannel().also { NotificationChannels.setScannerChannelDescription(it) },
        )
        ScanServiceStarter.startScanService(this)
        updateUiState()
        if (Build.VERSION.SDK_INT >= 33 && !prefs.getBoolean(NOTIFICATIONS_ASKED, false) &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            prefs.edit().putBoolean(NOTIFICATIONS_ASKED, true).apply()
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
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
        // Protection: the switches follow the saved toggles without asking for consent again
        val vaultLock = prefs.getBoolean(DataGuardService.PREF_VAULT_LOCK, false)
        syncSwitch(this, binding.switchWebShield, prefs.getBoolean(DataGuardService.PREF_WEB_SHIELD, false), 0)
        syncSwitch(this, binding.switchDataGuard, vaultLock, 1)
        binding.layoutDataGuardSettings.visibility = if (vaultLock) View.VISIBLE else View.GONE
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
            if (isChecked) {
                confirmProtection(activity, "Turn on Web Shield?", WEB_SHIELD_HELP, MainDialogClickListener(activity, 4))
            } else {
                switchOff(activity, DataGuardService.PREF_WEB_SHIELD)
            }
        }

        @JvmStatic
        fun confirmWebShieldVpn(activity: MainActivity, dialog: DialogInterface, which: Int) {
            requestVpnConsent(activity, DataGuardService.PREF_WEB_SHIELD)
        }

        @JvmStatic
        fun onDataGuardSwitched(activity: MainActivity, button: CompoundButton, isChecked: Boolean) {
            if (isChecked) {
                confirmProtection(activity, "Turn on Vault Lock?", VAULT_LOCK_HELP, MainDialogClickListener(activity, 0))
            } else {
                switchOff(activity, DataGuardService.PREF_VAULT_LOCK)
            }
        }

        @JvmStatic
        fun confirmDataGuardVpn(activity: MainActivity, dialog: DialogInterface, which: Int) {
            requestVpnConsent(activity, DataGuardService.PREF_VAULT_LOCK)
        }

        @JvmStatic
        fun onVpnPermissionResult(activity: MainActivity, result: ActivityResult) {
            val pref = pendingVpnPref ?: return
            pendingVpnPref = null
            if (result.resultCode == Activity.RESULT_OK) {
                activity.prefs.edit().putBoolean(pref, true).apply()
                ScanServiceStarter.startScanService(activity)
            }
            // Refused consent leaves the preference off, so the switch goes back.
            activity.updateUiState()
        }

        @JvmStatic
        fun onNotificationPermissionResult(activity: MainActivity, granted: Boolean) {
            if (!granted) {
                Toast.makeText(activity, "Notifications are off: Caldalia cannot alert you to threats.", Toast.LENGTH_LONG).show()
            }
        }

        @JvmStatic
        fun onGuardMinutesChanged(activity: MainActivity, slider: Slider, value: Float, fromUser: Boolean) {
            activity.prefs.edit().putInt(DataGuardService.PREF_MINUTES, value.toInt()).apply()
            activity.binding.txtSliderValue.text = minutesLabel(value.toInt())
        }

        @JvmStatic
        fun updateTimerLabel(label: TextView, slider: Slider, value: Float, fromUser: Boolean) {
            label.text = minutesLabel(value.toInt())
        }

        @JvmStatic
        fun saveVaultTimer(activity: MainActivity, slider: Slider, dialog: DialogInterface, which: Int) {
            // The main screen's slider saves the value through onGuardMinutesChanged.
            activity.binding.sliderGuardMinutes.value = slider.value
        }

        @JvmStatic
        fun onVaultCardClick(activity: MainActivity, view: View) {
            val main = activity.binding.sliderGuardMinutes
            val label = TextView(activity).apply { text = minutesLabel(main.value.toInt()) }
            val slider = Slider(activity).apply {
                valueFrom = main.valueFrom
                valueTo = main.valueTo
                stepSize = 1f
                value = main.value
                addOnChangeListener(SliderChangeListener(label, 1))
            }
            val page = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(48, 16, 48, 16)
                addView(label)
                addView(slider)
            }
            MaterialAlertDialogBuilder(activity)
                .setTitle("Vault Lock timer")
                .setView(page)
                .setPositiveButton("Save", MainDialogValueListener(activity, slider, 0))
                .setNegativeButton("Cancel", null)
                .show()
        }

        /** The Web Shield row toggles its switch. */
        @JvmStatic
        fun onNetworkShieldPrimaryClick(activity: MainActivity, view: View) {
            activity.binding.switchWebShield.toggle()
        }

        /** The Web Shield help icon explains it. */
        @JvmStatic
        fun onNetworkShieldSecondaryClick(activity: MainActivity, view: View) {
            showProtectionHelp(activity, "Web Shield", WEB_SHIELD_HELP)
        }

        /**
         * The Web Shield title asks for VPN consent again while it is on, e.g. after another VPN
         * app took the connection; while off it toggles the switch like the row.
         */
        @JvmStatic
        fun onNetworkShieldTertiaryClick(activity: MainActivity, view: View) {
            if (activity.binding.switchWebShield.isChecked) {
                requestVpnConsent(activity, DataGuardService.PREF_WEB_SHIELD)
            } else {
                activity.binding.switchWebShield.toggle()
            }
        }

        private const val WEB_SHIELD_HELP =
            "Web Shield sends the websites' name look-ups (DNS) through a local VPN to a filtering " +
                "resolver that blocks known phishing and malware sites. Other traffic does not pass " +
                "through it. Android asks you once to allow the VPN connection."
        private const val VAULT_LOCK_HELP =
            "Vault Lock cuts off all network traffic while your phone lies still for the minutes you " +
                "choose, e.g. on a desk or at night, so nothing sends your data out unnoticed. Moving " +
                "the phone lifts the block. It uses a local VPN, which Android asks you to allow."
        private const val NOTIFICATIONS_ASKED = "notification_permission_asked"

        /** The preference whose VPN consent is being asked for. */
        private var pendingVpnPref: String? = null

        private fun minutesLabel(minutes: Int) = "Block after $minutes min without movement"

        private fun showProtectionHelp(activity: MainActivity, title: String, text: String) {
            MaterialAlertDialogBuilder(activity).setTitle(title).setMessage(text).setPositiveButton("OK", null).show()
        }

        /** Says what the protection does; confirm asks for VPN consent, cancel puts the switch back. */
        private fun confirmProtection(activity: MainActivity, title: String, text: String, confirm: MainDialogClickListener) {
            MaterialAlertDialogBuilder(activity)
                .setTitle(title)
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton("Continue", confirm)
                .setNegativeButton("Cancel") { _, _ -> activity.updateUiState() }
                .show()
        }

        private fun requestVpnConsent(activity: MainActivity, pref: String) {
            pendingVpnPref = pref
            // A null intent means the consent was given before.
            val consent = VpnService.prepare(activity)
            if (consent == null) {
                onVpnPermissionResult(activity, ActivityResult(Activity.RESULT_OK, null))
            } else {
                activity.vpnConsentLauncher.launch(consent)
            }
        }

        /** Saves [pref] off; the running service resolves the new mode when started again. */
        private fun switchOff(activity: MainActivity, pref: String) {
            activity.prefs.edit().putBoolean(pref, false).apply()
            ScanServiceStarter.startScanService(activity)
            activity.updateUiState()
        }

        /** Sets [switch] without running its listener, which would ask for consent again. */
        private fun syncSwitch(activity: MainActivity, switch: CompoundButton, checked: Boolean, kind: Int) {
            switch.setOnCheckedChangeListener(null)
            switch.isChecked = checked
            switch.setOnCheckedChangeListener(CompoundCheckListener(activity, kind))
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
