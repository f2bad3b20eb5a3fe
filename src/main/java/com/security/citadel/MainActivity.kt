/*
 * Runs the app's main screen. onCreate sends a fresh install to onboarding, then wires cards,
 * switches, tabs and the toolbar menu to listener objects and registers the result launchers;
 * those objects call back into the companion's static functions with this activity. Worker
 * functions such as performScanWorker, scanPhotosWorker and prefetchIndicatorsAndUpdates run off
 * the main thread and hand their results over through runOnUiThread. The preferences file is the
 * shared state: the switches, the header score and the points chip read it. lastFindings keeps the
 * last scan, and the companion's pendingVpnPref links a VPN consent request to its answer.
 */
package com.security.citadel

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.KeyguardManager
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
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.VpnService
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.StatFs
import android.provider.MediaStore
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.format.Formatter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.PackageInfoCompat
import app.util.LazyValue
import caldalia.ui.ActivityLaunchAction
import caldalia.ui.ActivityRefreshReceiver
import caldalia.ui.ActivityResultDispatcher
import caldalia.ui.ActivityValueProvider
import caldalia.ui.AppLabelComparator
import caldalia.ui.CompoundCheckListener
import caldalia.ui.ContextActionSupplier
import caldalia.ui.DialogActionListener
import caldalia.ui.InfoItem
import caldalia.ui.LabelFormatter
import caldalia.ui.ListClickListener
import caldalia.ui.MainActivityActionSupplier
import caldalia.ui.MainActivityClickListener
import caldalia.ui.MainActivityTask
import caldalia.ui.MainDialogClickListener
import caldalia.ui.MainDialogValueListener
import caldalia.ui.Navigation
import caldalia.ui.NotificationChannels
import caldalia.ui.PackageActionListener
import caldalia.ui.PackageCallback
import caldalia.ui.PopupActionListener
import caldalia.ui.ReceiverActionTask
import caldalia.ui.ScanCategory
import caldalia.ui.CallForwardingResult
import caldalia.ui.ScanServiceStarter
import caldalia.ui.SliderChangeListener
import caldalia.ui.ThreatScanner
import caldalia.ui.VersionInfoTask
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.slider.Slider
import com.security.citadel.databinding.ActivityMainBinding
import com.security.citadel.databinding.BannerEmergencyBinding
import com.security.citadel.databinding.BannerUpdateBinding
import java.io.File
import support.fetchIndicators
import support.fetchVersionInfo

/**
 * The main screen: status header and scan, protection switches, clean, boost, battery and info
 * sections. The listener classes in caldalia.ui call the companion's members with this activity.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Set only when onCreate gets past the onboarding check. On the early-return path it stays
     * uninitialized, so code reached after that return must not read it.
     */
    lateinit var binding: ActivityMainBinding
    /**
     * Registered in onCreate and released in onDestroy. It stays null when onCreate returned
     * before registering, and the let in onDestroy then skips the unregister.
     */
    private var refreshReceiver: ActivityRefreshReceiver? = null
    private val citadelPrefs = LazyValue(ActivityValueProvider(this, 0))
    /**
     * Every read of the app preferences on this screen goes through this getter, which casts the
     * value held by citadelPrefs to SharedPreferences.
     */
    val prefs: SharedPreferences
        get() = citadelPrefs.value as SharedPreferences
    /** ActivityValueProvider kinds 1-8 (Protect ... Website), shared by the menu rows and the tabs. */
    private val pageActions = (1..8).map { ActivityValueProvider(this, it) }
    /** The bottom tabs, in order: Protect, Clean, Boost, Battery, Info. */
    private val tabs get() = listOf(binding.tabProtect, binding.tabClean, binding.tabBoost, binding.tabBattery, binding.tabInfo)
    /** The rows of the Info page while it is open. */
    var infoPage: LinearLayout? = null
    /** Clean: the photo cleanup's permission and delete requests, and the rows of its dialog while it is open. */
    lateinit var mediaPermissionLauncher: ActivityResultLauncher<String>
    /**
     * Receives the system delete confirmation built by requestPhotoDelete. It was registered with
     * ActivityResultDispatcher kind 4 in onCreate.
     */
    lateinit var photoDeleteLauncher: ActivityResultLauncher<IntentSenderRequest>
    /**
     * Non-null only while the photo cleanup dialog is open: onMediaPermissionResult sets it and
     * the dialog's dismiss listener clears it. For that reason the photo code checks it before
     * writing rows.
     */
    var photoPage: LinearLayout? = null

    /** Asks Android for VPN consent; the answer goes to ActivityResultDispatcher kind 0. */
    lateinit var vpnConsentLauncher: ActivityResultLauncher<Intent>

    /** Asks for RECEIVE_SMS once the SMS disclosure is accepted. */
    private lateinit var smsPermissionLauncher: ActivityResultLauncher<String>

    /**
     * Order matters here. The onboarding check runs before anything is inflated. Every launcher is
     * registered in this method, because registerForActivityResult throws once the activity is
     * STARTED. updateUiState runs after the switches have listeners, since syncSwitch replaces
     * them with ones of the same kinds.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh install goes through onboarding first, which starts this screen again when done.
        if (!prefs.getBoolean("onboarding_done", false)) {
            startActivity(Intent(this, WelcomeActivity::class.java))
            // finish plus return leaves binding, the receiver and every launcher unset for this
            // instance.
            finish()
            return
        }
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The receiver listens for DataGuardService.ACTION_STATE_CHANGED through
        // registerReceiverCompat. The same instance is kept in refreshReceiver so onDestroy can
        // unregister exactly it.
        refreshReceiver = ActivityRefreshReceiver(this).also {
            NotificationChannels.registerReceiverCompat(this, it, IntentFilter(DataGuardService.ACTION_STATE_CHANGED))
        }
        // Indicator feed and updates: fetch both documents off the main thread.
        Thread(MainActivityTask(this, 3)).start()

        // Clean: cache, app list, storage summary (refreshes the page), photo cleanup's requests
        binding.cardClearCache.setOnClickListener(MainActivityClickListener(this, 10))
        binding.cardManageApps.setOnClickListener(MainActivityClickListener(this, 11))
        binding.txtStorageSummary.setOnClickListener(MainActivityClickListener(this, 8))
        // Each launcher pairs a contract with a dispatcher kind: 0 VPN consent, 1 notifications, 2
        // SMS, 3 phone calls, 4 photo delete, 5 photo read permission. Moving one of these
        // registrations into a click handler would throw, because registration must happen before
        // the activity is started.
        mediaPermissionLauncher = registerDispatcher(ActivityResultContracts.RequestPermission(), 5)
        photoDeleteLauncher = registerDispatcher(ActivityResultContracts.StartIntentSenderForResult(), 4)

        // Protection: Web Shield and Vault Lock controls, VPN consent, notifications and the protection service
        vpnConsentLauncher = registerDispatcher(ActivityResultContracts.StartActivityForResult(), 0)
        val notificationPermission = registerDispatcher(ActivityResultContracts.RequestPermission(), 1)
        // Kinds 0 and 1 must stay equal to what updateUiState passes to syncSwitch, which builds
        // these listeners again after every silent update.
        binding.switchWebShield.setOnCheckedChangeListener(CompoundCheckListener(this, 0))
        binding.switchDataGuard.setOnCheckedChangeListener(CompoundCheckListener(this, 1))
        binding.cardWebShield.setOnClickListener(MainActivityClickListener(this, 4))
        binding.btnHelpWebShield.setOnClickListener(MainActivityClickListener(this, 5))
        // The card's first child is its "Web Shield" title.
        binding.cardWebShield.getChildAt(0).setOnClickListener(MainActivityClickListener(this, 6))
        binding.cardDataGuard.setOnClickListener(MainActivityClickListener(this, 7))
        binding.btnHelpVaultLock.setOnClickListener { showProtectionHelp(this, "Vault Lock", VAULT_LOCK_HELP) }
        // DataGuardService.DEFAULT_MINS is used while no minutes have been saved yet.
        val minutes = prefs.getInt(DataGuardService.PREF_MINUTES, DataGuardService.DEFAULT_MINS)
        // Slider requires its value to lie between valueFrom and valueTo, so the saved minutes are
        // clamped first. For example, with bounds 1 to 60 a stored 90 is shown as 60.
        binding.sliderGuardMinutes.value = minutes.toFloat().coerceIn(binding.sliderGuardMinutes.valueFrom, binding.sliderGuardMinutes.valueTo)
        binding.txtSliderValue.text = minutesLabel(minutes)
        // Attached after the value is set, so that initial assignment does not reach the listener.
        binding.sliderGuardMinutes.addOnChangeListener(SliderChangeListener(this, 0))
        // Creating a channel whose id already exists keeps that channel and only updates its name
        // and description, so this call is repeated on every creation of the screen.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannels.createScannerChannel().also { NotificationChannels.setScannerChannelDescription(it) },
        )
        // The service is started on every creation of the screen, not only when a protection is
        // switched.
        ScanServiceStarter.startScanService(this)
        // Fills the header and syncs both switches from the saved preferences before any dialog
        // below can change them.
        updateUiState()
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). The flag is
        // saved before launching, so the prompt appears at most once, even if the user dismisses
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !prefs.getBoolean(NOTIFICATIONS_ASKED, false) &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            prefs.edit().putBoolean(NOTIFICATIONS_ASKED, true).apply()
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // Boost, battery, call forwarding and SMS link protection
        binding.btnBoostRam.setOnClickListener(MainActivityClickListener(this, 1))
        binding.cardBatteryHero.setOnClickListener(MainActivityClickListener(this, 0))
        // The two extra cards go into the boost button's parent, so that parent must be a
        // LinearLayout or this cast throws.
        val boostSection = binding.btnBoostRam.parent as LinearLayout
        // Pixel sizes are dp times density. For example, at density 2.0 the 16 dp padding becomes
        // 32 px and the 8 dp top margin becomes 16 px.
        val dp = resources.displayMetrics.density
        val pad = (16 * dp).toInt()
        for ((i, title) in listOf("Check startup apps again", "Running apps").withIndex()) {
            val card = MaterialCardView(this).apply {
                addView(TextView(context).apply { text = title; setPadding(pad, pad, pad, pad) })
                // The two titles get click kinds 2 and 3, in list order.
                setOnClickListener(MainActivityClickListener(this@MainActivity, 2 + i))
            }
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.topMargin = (8 * dp).toInt()
            // Inserting at the button's index plus 1 + i keeps the cards in list order right below
            // the button. If the button sits at index k, the first card goes to k+1 and the second
            // to k+2.
            boostSection.addView(card, boostSection.indexOfChild(binding.btnBoostRam) + 1 + i, params)
        }
        smsPermissionLauncher = registerDispatcher(ActivityResultContracts.RequestPermission(), 2)
        val callPermissionLauncher = registerDispatcher(ActivityResultContracts.RequestPermission(), 3)
        // Every tap asks for CALL_PHONE again. A permission that was already granted comes back as
        // granted at once, without a prompt.
        binding.btnCheckCallFwd.setOnClickListener { callPermissionLauncher.launch(Manifest.permission.CALL_PHONE) }
        // Not now saves the disclosure flag, so the dialog does not return on the next launch.
        // setCancelable(false) stops back or an outside tap from skipping the choice.
        if (!prefs.getBoolean(DataGuardService.PREF_SMS_DISCLOSURE, false)) {
            MaterialAlertDialogBuilder(this)
                .setTitle("SMS Link Protection")
                .setMessage("Caldalia can check the text of incoming SMS for known scam links and warn you " +
                    "before you open one. Messages are read on this phone only: nothing is stored or sent.\n\n" +
                    "This needs permission to receive SMS.")
                .setPositiveButton("Allow", MainDialogClickListener(this, 2))
                .setNegativeButton("Not now") { _, _ ->
                    prefs.edit().putBoolean(DataGuardService.PREF_SMS_DISCLOSURE, true).apply()
                }
                .setCancelable(false)
                .show()
        }

        // Threat scan: the scan button
        binding.btnScanFab.setOnClickListener { beginScan(this) }

        // Menus, tabs, points: the toolbar's menu button, the points chip, the tabs and the page asked for
        binding.toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_menu_overflow_material)
        // The white tint keeps the overflow icon visible on the toolbar. Here this navigation icon
        // opens the main menu, not back navigation.
        binding.toolbar.navigationIcon?.setTint(Color.WHITE)
        binding.toolbar.navigationContentDescription = "Menu"
        binding.toolbar.setNavigationOnClickListener(MainActivityClickListener(this, -1))
        binding.txtToolbarPoints.setOnClickListener(MainActivityClickListener(this, 9))
        // The five tabs map to pageActions indices 0, 1, 2, 3 and 5. Going by the menu's label
        // order, these are Protect, Clean, Boost, Battery and System Info; index 4, Photo Cleanup,
        // has no tab.
        tabs.zip(listOf(0, 1, 2, 3, 5)) { tab, i -> tab.setOnClickListener { pageActions[i].invoke() } }
        // Handles a page asked for by Navigation when the screen is first created; requests that
        // come while it is running arrive through onNewIntent.
        openRequestedPage(intent)
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate. An unregistered receiver would leak with the
        // destroyed activity.
        refreshReceiver?.let { unregisterReceiver(it) }
        refreshReceiver = null
        super.onDestroy()
    }

    /** Registers [contract] with ActivityResultDispatcher [kind], whose callback takes the result untyped. */
    @Suppress("UNCHECKED_CAST")
    private fun <I, O> registerDispatcher(contract: ActivityResultContract<I, O>, kind: Int): ActivityResultLauncher<I> =
        registerForActivityResult(contract, ActivityResultDispatcher(this, kind) as ActivityResultCallback<O>)

    /** Marks [tab] as the selected tab and scrolls [anchor], the first view of its section, to the top. */
    fun showSection(tab: View, anchor: View) {
        // Only one tab ends up selected, because identity comparison singles out the tab that was
        // passed in.
        for (t in tabs) {
            t.isSelected = t === tab
        }
        // Posted so the scroll runs after pending layout, when anchor.top holds its laid-out
        // position as the y offset for smoothScrollTo.
        binding.scrollMain.post { binding.scrollMain.smoothScrollTo(0, anchor.top) }
    }

    /** Fills the status header from the last scan and the protections that are on. */
    fun updateUiState() {
        // Null means no scan has finished on this screen instance. That drives the "Not scanned
        // yet" texts and the middle header color.
        val findings = lastFindings
        // Counts how many of the two protection toggles are saved on, from 0 to 2.
        val protectionsOn = listOf(DataGuardService.PREF_WEB_SHIELD, DataGuardService.PREF_VAULT_LOCK)
            .count { prefs.getBoolean(it, false) }
        val confirmed = findings?.count { it.severity == Severity.CONFIRMED } ?: 0
        val high = findings?.count { it.severity == Severity.HIGH } ?: 0
        val review = findings?.count { it.severity == Severity.REVIEW } ?: 0
        // Each protection that is off costs 10 points. For example, 1 confirmed, 2 high and 0
        // review with 1 protection on gives 100 - 40 - 30 - 0 - 10 = 20. A long list of findings
        // clamps to 0.
        val score = (100 - 40 * confirmed - 15 * high - 5 * review - 10 * (2 - protectionsOn)).coerceIn(0, 100)
        val protections = "$protectionsOn of 2 protections on"
        binding.txtSecurityScore.text = if (findings == null) "Not scanned yet" else "$score / 100"
        // Branch order sets priority. Confirmed threats are reported ahead of high or review
        // items, so one confirmed and three high findings show only the confirmed count.
        binding.txtSecuritySubtext.text = when {
            findings == null -> "Tap Scan now to check this device · $protections"
            confirmed > 0 -> "🚨 $confirmed confirmed threat(s) · $protections"
            high + review > 0 -> "⚠️ ${high + review} item(s) to review · $protections"
            else -> "✅ No threats found · $protections"
        }
        // Picks one of three backgrounds. Any confirmed threat takes the first. No scan, any high
        // finding or a score under 70 takes the second. Everything else takes the third, e.g. two
        // review items with both protections on score 90.
        binding.statusHeaderCard.setCardBackgroundColor(
            when {
                confirmed > 0 -> 0xFFFFCDD2.toInt()
                findings == null || high > 0 || score < 70 -> 0xFFFFE0B2.toInt()
                else -> 0xFFC8E6C9.toInt()
            }
        )
        // The alert icon shows for confirmed or high findings; results with only review items keep
        // the launcher icon.
        binding.imgShieldStatus.setImageResource(
            if (confirmed + high > 0) android.R.drawable.ic_dialog_alert else com.cryosim.caldalia.R.mipmap.ic_launcher
        )

        // Protection: the switches follow the saved toggles without asking for consent again
        val vaultLock = prefs.getBoolean(DataGuardService.PREF_VAULT_LOCK, false)
        // Kinds 0 and 1 tie each switch back to its own handler after the silent update.
        syncSwitch(this, binding.switchWebShield, prefs.getBoolean(DataGuardService.PREF_WEB_SHIELD, false), 0)
        syncSwitch(this, binding.switchDataGuard, vaultLock, 1)
        // The timer settings are shown only while Vault Lock is saved on.
        binding.layoutDataGuardSettings.visibility = if (vaultLock) View.VISIBLE else View.GONE
    }

    /** The findings of the last scan on this screen; null before the first scan. */
    private var lastFindings: List<Finding>? = null
    /** The emergency banner while the last scan found a CONFIRMED threat. */
    private var emergencyBanner: View? = null

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent replaces the stored intent, so later getIntent calls see this request instead
        // of the first launch's.
        setIntent(intent)
        openRequestedPage(intent)
    }

    override fun onResume() {
        super.onResume()
        // Read again on every resume, so points saved while another screen was in front show on
        // return. The isFinishing guard skips this on an instance that is closing.
        if (!isFinishing) binding.txtToolbarPoints.text = "⭐ ${prefs.getInt(DataGuardService.PREF_POINTS, 0)}"
    }

    /** Runs the action of the page [Navigation.openPage] asked for; no page (home) leaves the screen as it is. */
    private fun openRequestedPage(intent: Intent) {
        // Only these five keys open a page; a null, unknown or Protect key returns early. For
        // example, "battery" maps to 4 and runs pageActions[3], the Battery action.
        val kind = mapOf("clean" to 2, "boost" to 3, "battery" to 4, "photo" to 5, "sysinfo" to 6)
            .get(intent.getStringExtra(Navigation.EXTRA_PAGE)) ?: return
        // kind - 1 turns the 1-based provider kind into the list index.
        pageActions[kind - 1].invoke()
    }

    companion object {
        // ── Scan ──────────────────────────────────────────────────────────────

        @JvmStatic
        fun startSecurityScan(activity: MainActivity, dialog: DialogInterface, which: Int) {
            // The dialog is closed first; beginScan then ignores the call if a scan is already
            // running.
            dialog.dismiss()
            beginScan(activity)
        }

        @JvmStatic
        fun performScanWorker(activity: MainActivity) {
            // A plain thread: anything thrown here would end the process, so a failure is shown instead.
            val findings = try {
                // Fetches the indicator feed and runs the whole scan on the calling thread, so
                // this must never be called on the main thread.
                ThreatScanner(activity, fetchIndicators(activity)).collectFindings()
            } catch (e: Throwable) {
                // Null is the failure signal that showScanSummary turns into the retry message.
                null
            }
            // Views may only change on the main thread, so the result is handed over there.
            activity.runOnUiThread { showScanSummary(activity, findings) }
        }

        /** Shows the progress and runs the scan off the main thread; ignored while a scan runs. */
        private fun beginScan(activity: MainActivity) {
            val b = activity.binding
            // The scan button's enabled state serves as the running flag. It is cleared here and
            // set again by showScanSummary, so a second tap during a scan returns at once.
            if (!b.btnScanFab.isEnabled) return
            b.btnScanFab.isEnabled = false
            b.scanProgress.visibility = View.VISIBLE
            b.statusText.text = "🔍 Scanning apps, files and settings…"
            Thread(MainActivityTask(activity, 5)).start()
        }

        /** On the main thread: the summary, the emergency banner, the status header, then the results screen. */
        private fun showScanSummary(activity: MainActivity, findings: List<Finding>?) {
            // The worker can finish after the screen was closed; in that case its views are left
            // alone.
            if (activity.isDestroyed) return
            val b = activity.binding
            b.scanProgress.visibility = View.GONE
            b.btnScanFab.isEnabled = true
            // A failed scan keeps the previous lastFindings, header and results list.
            if (findings == null) {
                b.statusText.text = "The scan could not finish. Please try again."
                return
            }
            // Stored before updateUiState runs, so the header reflects this scan.
            activity.lastFindings = findings
            b.statusText.text = if (findings.isEmpty()) "✅ Scan complete: no threats found."
            else "Scan complete: ${findings.size} item(s) found."
            // Old result rows are removed first so that repeated scans do not stack their lists.
            b.resultsLayout.removeAllViews()
            // Each category copies its findings into a new ArrayList. Empty categories are skipped
            // below, so a scan with no findings adds no rows.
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
                    // Padding values here are raw pixels, not dp.
                    setPadding(0, 16, 0, 4)
                })
                for (item in category.items) {
                    b.resultsLayout.addView(TextView(activity).apply {
                        text = "• ${(item as Finding).appLabel}"
                        setPadding(24, 0, 0, 0)
                    })
                }
            }
            // The scroll view's single child is the content column, which also holds the update
            // banner.
            val inner = b.scrollMain.getChildAt(0) as LinearLayout
            // Removing the earlier banner first keeps at most one emergency banner; a later scan
            // without confirmed threats removes it for good.
            activity.emergencyBanner?.let { inner.removeView(it) }
            activity.emergencyBanner = null
            if (findings.any { it.severity == Severity.CONFIRMED }) {
                val banner = BannerEmergencyBinding.inflate(activity.layoutInflater, inner, false).root
                banner.setOnClickListener { showRescanDialog(activity) }
                // Index 0 puts the banner above everything else in the column.
                inner.addView(banner, 0)
                activity.emergencyBanner = banner
            }
            activity.updateUiState()
            // The results screen opens after every successful scan, including one with no
            // findings.
            openScanResults(activity, findings)
        }

        private fun openScanResults(activity: MainActivity, findings: List<Finding>) {
            // The findings travel as an ArrayList extra under ScanResultsActivity.EXTRA_FINDINGS.
            activity.startActivity(
                Intent(activity, ScanResultsActivity::class.java)
                    .putExtra(ScanResultsActivity.EXTRA_FINDINGS, ArrayList(findings))
            )
        }

        /** The emergency banner's dialog: open the results to remove the threat, or scan again once it is gone. */
        private fun showRescanDialog(activity: MainActivity) {
            // Read when the banner is tapped, so the dialog lists the confirmed threats of the
            // latest scan.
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
            // Turning a protection on goes through a confirmation dialog first; turning it off
            // saves the preference at once, with no dialog.
            if (isChecked) {
                confirmProtection(activity, "Turn on Web Shield?", WEB_SHIELD_HELP, MainDialogClickListener(activity, 4))
            } else {
                switchOff(activity, DataGuardService.PREF_WEB_SHIELD)
            }
        }

        @JvmStatic
        fun confirmWebShieldVpn(activity: MainActivity, dialog: DialogInterface, which: Int) {
            // The dialog arguments are not used; consent is requested for the Web Shield
            // preference.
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
            // Without a pending request the result is dropped. Clearing the field first means one
            // consent answer turns on at most one preference.
            val pref = pendingVpnPref ?: return
            pendingVpnPref = null
            // Only RESULT_OK saves the preference and restarts the service. The shortcut in
            // requestVpnConsent also arrives here with RESULT_OK.
            if (result.resultCode == Activity.RESULT_OK) {
                activity.prefs.edit().putBoolean(pref, true).apply()
                ScanServiceStarter.startScanService(activity)
            }
            // Refused consent leaves the preference off, so the switch goes back.
            activity.updateUiState()
        }

        @JvmStatic
        fun onNotificationPermissionResult(activity: MainActivity, granted: Boolean) {
            // A refusal only shows a warning; the request is not repeated, because
            // NOTIFICATIONS_ASKED stays set.
            if (!granted) {
                Toast.makeText(activity, "Notifications are off: Caldalia cannot alert you to threats.", Toast.LENGTH_LONG).show()
            }
        }

        @JvmStatic
        fun onGuardMinutesChanged(activity: MainActivity, slider: Slider, value: Float, fromUser: Boolean) {
            // toInt truncates, e.g. 12.7 becomes 12; the label below uses the same truncated
            // value.
            activity.prefs.edit().putInt(DataGuardService.PREF_MINUTES, value.toInt()).apply()
            activity.binding.txtSliderValue.text = minutesLabel(value.toInt())
        }

        @JvmStatic
        fun updateTimerLabel(label: TextView, slider: Slider, value: Float, fromUser: Boolean) {
            // Only the dialog's label changes while sliding; nothing is saved until Save is
            // pressed.
            label.text = minutesLabel(value.toInt())
        }

        @JvmStatic
        fun saveVaultTimer(activity: MainActivity, slider: Slider, dialog: DialogInterface, which: Int) {
            // The main screen's slider saves the value through onGuardMinutesChanged.
            activity.binding.sliderGuardMinutes.value = slider.value
        }

        @JvmStatic
        fun onVaultCardClick(activity: MainActivity, view: View) {
            // The dialog slider copies the main slider's range and value, so the starting value
            // already lies within its bounds.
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
            // Cancel leaves the main slider unchanged, and so also the saved minutes.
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
            // toggle fires the switch's change listener, so this path also goes through the
            // confirmation dialog or switchOff.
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
        /**
         * Preference key recording that the notification prompt was shown once.
         */
        private const val NOTIFICATIONS_ASKED = "notification_permission_asked"

        /** The preference whose VPN consent is being asked for. */
        private var pendingVpnPref: String? = null

        /**
         * For example, 15 gives "Block after 15 min without movement".
         */
        private fun minutesLabel(minutes: Int) = "Block after $minutes min without movement"

        private fun showProtectionHelp(activity: MainActivity, title: String, text: String) {
            MaterialAlertDialogBuilder(activity).setTitle(title).setMessage(text).setPositiveButton("OK", null).show()
        }

        /** Says what the protection does; confirm asks for VPN consent, cancel puts the switch back. */
        private fun confirmProtection(activity: MainActivity, title: String, text: String, confirm: MainDialogClickListener) {
            // The dialog is not cancelable, so the switch is reset only through a button. Cancel
            // calls updateUiState, which silently sets the switch back to the saved off state.
            MaterialAlertDialogBuilder(activity)
                .setTitle(title)
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton("Continue", confirm)
                .setNegativeButton("Cancel") { _, _ -> activity.updateUiState() }
                .show()
        }

        private fun requestVpnConsent(activity: MainActivity, pref: String) {
            // Stored before prepare, so both the immediate path and the launcher path find it in
            // onVpnPermissionResult.
            pendingVpnPref = pref
            // A null intent means the consent was given before.
            val consent = VpnService.prepare(activity)
            if (consent == null) {
                onVpnPermissionResult(activity, ActivityResult(Activity.RESULT_OK, null))
            } else {
                // The system consent screen answers through vpnConsentLauncher.
                activity.vpnConsentLauncher.launch(consent)
            }
        }

        /** Saves [pref] off; the running service resolves the new mode when started again. */
        private fun switchOff(activity: MainActivity, pref: String) {
            // Saved off before the service restarts, so the restart sees the new value.
            activity.prefs.edit().putBoolean(pref, false).apply()
            ScanServiceStarter.startScanService(activity)
            activity.updateUiState()
        }

        /** Sets [switch] without running its listener, which would ask for consent again. */
        private fun syncSwitch(activity: MainActivity, switch: CompoundButton, checked: Boolean, kind: Int) {
            // Removing the listener first keeps the isChecked assignment from calling it. A fresh
            // CompoundCheckListener of the given kind is attached afterwards.
            switch.setOnCheckedChangeListener(null)
            switch.isChecked = checked
            switch.setOnCheckedChangeListener(CompoundCheckListener(activity, kind))
        }

        // ── Indicator feed and updates ────────────────────────────────────────

        @JvmStatic
        fun prefetchIndicatorsAndUpdates(activity: MainActivity) {
            // Both fetches run one after the other on the calling thread, so this must run off the
            // main thread. Their results go to the main thread together.
            val indicators = fetchIndicators(activity)
            val info = fetchVersionInfo(activity)
            activity.runOnUiThread(ReceiverActionTask(activity, indicators, info, 0))
        }

        @JvmStatic
        fun applyBackgroundPollResult(activity: MainActivity, indicators: RemoteIndicators?, info: VersionInfo?) {
            // Null indicators fall back to the text for the built-in database.
            activity.binding.indicatorsDateText.text =
                if (indicators != null) "Threat database updated: ${indicators.date}" else "Using the built-in threat database"
            // The update banner is added only for a strictly higher versionCode. Every call that
            // finds one adds another banner at the top of the column.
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
            // Returns at once; the check and its dialog follow from the worker thread.
            Thread(MainActivityTask(activity, 2)).start()
            return Unit
        }

        @JvmStatic
        fun checkForUpdatesManualWorker(activity: MainActivity) {
            // fetchVersionInfo runs here on the worker thread; only the dialog work is posted to
            // the main thread.
            activity.runOnUiThread(VersionInfoTask(activity, fetchVersionInfo(activity), 0))
        }

        @JvmStatic
        fun showManualUpdateInfo(activity: MainActivity, info: VersionInfo?) {
            // The answer may arrive after the screen began closing; no dialog is shown on a
            // finishing activity.
            if (activity.isFinishing) return
            val builder = MaterialAlertDialogBuilder(activity)
            // Three outcomes: the fetch failed, the remote versionCode is higher, or the app is up
            // to date because the remote code is equal or lower.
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
            // A line is added only while the System info dialog is open. After the dialog closes,
            // infoPage is null and the line is dropped.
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

        /**
         * Compares against the installed long version code. For example, remote 42 against
         * installed 41 is newer; 41 against 41 is not.
         */
        private fun isNewerVersion(activity: MainActivity, info: VersionInfo): Boolean =
            info.versionCode > PackageInfoCompat.getLongVersionCode(installedVersion(activity))

        /**
         * Opens info.downloadUrl with whichever app handles ACTION_VIEW for that URI.
         */
        private fun downloadIntent(info: VersionInfo) = Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl))

        // ── Clean ─────────────────────────────────────────────────────────────

        @JvmStatic
        fun menuClean(activity: MainActivity): Any {
            // Scrolls to the storage bar first, then refreshes the storage figures and rebuilds
            // the app list.
            activity.showSection(activity.binding.tabClean, activity.binding.progressStorage)
            showStorage(activity)
            val pm = activity.packageManager
            // Packages for which LabelFormatter kind 0 yields true are dropped; the rest are
            // ordered with AppLabelComparator kind 0.
            val apps = pm.getInstalledPackages(0).filterNot { LabelFormatter(0)(it) as Boolean }.sortedWith(AppLabelComparator(0, pm))
            val list = activity.binding.layoutInstalledApps
            // Cleared first so that each visit rebuilds the list instead of appending to it.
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
            // Covers the internal cache and every external cache directory; null entries for
            // storage that is not available are dropped.
            for (dir in listOf(activity.cacheDir) + activity.externalCacheDirs.filterNotNull()) {
                // Only the directories' contents are walked, so the cache directories themselves
                // remain.
                dir.listFiles()?.forEach { entry ->
                    entry.walkBottomUp().forEach { f ->
                        val size = if (f.isFile) f.length() else 0L
                        // walkBottomUp visits children before their folder, so a folder is already
                        // empty when its own delete runs. Only files add to freed, and only when
                        // deleted: a 2 KB file that cannot be removed adds nothing.
                        if (f.delete()) freed += size
                    }
                }
            }
            Toast.makeText(activity, "Cache cleared: ${Formatter.formatShortFileSize(activity, freed)} freed", Toast.LENGTH_SHORT).show()
            // Refreshes the storage bar with the new free space.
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
            // Kotlin's infix and binds tighter than !=, so this tests the FLAG_SYSTEM bit. A null
            // applicationInfo counts as 0, meaning not a system app.
            return (info.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_SYSTEM != 0
        }

        @JvmStatic
        fun onInstalledRowClick(activity: MainActivity, info: PackageInfo, view: View) {
            val pkg = info.packageName
            val label = activity.packageManager.getApplicationLabel(info.applicationInfo!!)
            val dpm = activity.getSystemService(DevicePolicyManager::class.java)
            val builder = MaterialAlertDialogBuilder(activity).setTitle("Uninstall $label?").setNegativeButton("Cancel", null)
            // An active device administrator cannot be uninstalled until its admin access is
            // removed, so such apps get Security settings instead of App Info. activeAdmins is
            // null when there are none, which orEmpty covers.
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
            activity.startActivity(appDetails(packageName))
        }

        @JvmStatic
        fun menuPhotoCleanup(activity: MainActivity): Any {
            // The photo read permission depends on the version: READ_MEDIA_IMAGES from API 33,
            // READ_EXTERNAL_STORAGE before that.
            activity.mediaPermissionLauncher.launch(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE)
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
            // The dialog is opened only when none is open, so a repeated request rescans into the
            // same page.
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
            // Runs after the dialog exists, so the scanning placeholder lands in its page.
            startPhotoScan(activity)
        }

        @JvmStatic
        fun scanPhotosWorker(activity: MainActivity) {
            // Runs on a worker thread and reads MediaStore. Cursor columns are read by position,
            // so their indices must match the columns array: id 0, size 1, bucket name 2.
            val screenshots = ArrayList<Uri>()
            val large = ArrayList<Uri>()
            var screenshotBytes = 0L
            var largeBytes = 0L
            val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val columns = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            // query may return null, which skips the loop; use closes the cursor.
            activity.contentResolver.query(images, columns, null, null, null)?.use { c ->
                while (c.moveToNext()) {
                    val uri = ContentUris.withAppendedId(images, c.getLong(0))
                    val size = c.getLong(1)
                    // Screenshots are matched by bucket name, ignoring case, and tested first, so
                    // a large screenshot counts only as a screenshot. A null bucket name never
                    // matches.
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
                // If the dialog closed in the meantime, the results are dropped.
                val page = activity.photoPage ?: return@runOnUiThread
                page.removeAllViews()
                // Each group adds a heading with its count and total size, plus a delete button
                // that is disabled when the group is empty. Kind 0 is screenshots and kind 1 large
                // photos.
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
            // RESULT_OK means the user confirmed the system delete dialog.
            val deleted = result.resultCode == Activity.RESULT_OK
            Toast.makeText(activity, if (deleted) "Photos deleted" else "Nothing was deleted", Toast.LENGTH_SHORT).show()
            // Rescans only while the dialog is open, which refreshes its counts after a delete.
            if (activity.photoPage != null) startPhotoScan(activity)
        }

        /**
         * 5 MiB, that is 5 × 1024 × 1024 = 5,242,880 bytes; only photos strictly larger count as
         * large.
         */
        private const val LARGE_PHOTO_BYTES = 5L * 1024 * 1024

        /** Fills the storage bar and figures of the Clean page from the data partition. */
        private fun showStorage(activity: MainActivity) {
            // Measures the data partition; availableBytes is the space apps may still use.
            val stat = StatFs(Environment.getDataDirectory().path)
            val total = stat.totalBytes
            val free = stat.availableBytes
            // Long arithmetic before toInt avoids overflow. For example, 128 GiB total with 32 GiB
            // free gives 96 × 100 / 128 = 75. A zero total shows 0.
            val percent = if (total > 0) ((total - free) * 100 / total).toInt() else 0
            val b = activity.binding
            b.progressStorage.progress = percent
            b.txtStorageUsed.text = "Used: ${Formatter.formatShortFileSize(activity, total - free)} of ${Formatter.formatShortFileSize(activity, total)}"
            b.txtStorageFree.text = "Free: ${Formatter.formatShortFileSize(activity, free)}"
            b.txtStorageSummary.text = "$percent% of storage in use · tap to refresh"
        }

        private fun startPhotoScan(activity: MainActivity) {
            // Shows a placeholder in the open dialog while the worker runs.
            activity.photoPage?.run {
                removeAllViews()
                addView(TextView(activity).apply { text = "Scanning photos…" })
            }
            Thread(MainActivityTask(activity, 1)).start()
        }

        /** Asks the system to delete [items] (the user confirms there); the answer comes to onPhotoDeleteResult. */
        private fun requestPhotoDelete(activity: MainActivity, items: List<*>) {
            // MediaStore.createDeleteRequest exists only from API 30, Android 11.
            if (Build.VERSION.SDK_INT < 30) {
                Toast.makeText(activity, "Deleting photos from here needs Android 11; delete them in your gallery app.", Toast.LENGTH_LONG).show()
                return
            }
            // Each element of items is cast to Uri, and the system shows its own confirmation
            // before anything is deleted.
            val request = MediaStore.createDeleteRequest(activity.contentResolver, items.map { it as Uri })
            activity.photoDeleteLauncher.launch(IntentSenderRequest.Builder(request.intentSender).build())
        }

        // ── Boost, battery, system info, call forwarding, SMS ─────────────────

        @JvmStatic
        fun menuBoost(activity: MainActivity): Any {
            activity.showSection(activity.binding.tabBoost, activity.binding.progressRam)
            showMemory(activity)
            showStartupApps(activity)
            return Unit
        }

        @JvmStatic
        fun onBoostPrimaryActionClick(activity: MainActivity, view: View) {
            val manager = activity.getSystemService(ActivityManager::class.java)
            val apps = startupApps(activity)
            // killBackgroundProcesses only ends processes of apps in the background. The toast
            // counts the apps asked, not the processes actually ended.
            for (info in apps) manager.killBackgroundProcesses(info.packageName)
            showMemory(activity)
            Toast.makeText(activity, "Closed the background processes of ${apps.size} startup apps", Toast.LENGTH_SHORT).show()
        }

        @JvmStatic
        fun onBoostSecondaryActionClick(activity: MainActivity, view: View) {
            showMemory(activity)
            showStartupApps(activity)
        }

        @JvmStatic
        fun onBoostTertiaryActionClick(activity: MainActivity, view: View) {
            openSettings(activity, Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS), "Open an app and tap Force stop to close it")
        }

        @JvmStatic
        fun startupAppLabelKey(activity: MainActivity, info: PackageInfo): Any {
            // Lowercased so that sorting ignores case.
            return activity.packageManager.getApplicationLabel(info.applicationInfo!!).toString().lowercase()
        }

        @JvmStatic
        fun onStartupAppRowClick(activity: MainActivity, info: PackageInfo, view: View) {
            openSettings(activity, appDetails(info.packageName), "Tap Force stop, or restrict the app under Battery")
        }

        @JvmStatic
        fun menuBattery(activity: MainActivity): Any {
            showBattery(activity)
            // Posted to the root view, so it runs after the battery views filled just above have
            // been laid out.
            activity.binding.root.post(MainActivityTask(activity, 0))
            return Unit
        }

        @JvmStatic
        fun scrollToBatteryCard(activity: MainActivity) {
            activity.showSection(activity.binding.tabBattery, activity.binding.cardBatteryHero)
        }

        @JvmStatic
        fun onBatteryGoalCardClick(activity: MainActivity, view: View) {
            openSettings(activity, Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS), "Battery Saver makes the charge last longer")
        }

        @JvmStatic
        fun onBatteryAppRowClick(activity: MainActivity, info: PackageInfo, view: View) {
            openSettings(activity, appDetails(info.packageName), "Go to Battery → Background activity → set to Restricted")
        }

        @JvmStatic
        fun menuSystemInfo(activity: MainActivity): Any {
            activity.showSection(activity.binding.tabInfo, activity.binding.statusHeaderCard)
            // A new page each time; infoPage points at it while the dialog is open.
            val page = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 16, 48, 16) }
            activity.infoPage = page
            // The Root row reports rooted when any path in Indicators.ROOT_INDICATORS exists, and
            // lists the paths found.
            val rootFiles = Indicators.ROOT_INDICATORS.filter { File(it).exists() }
            // isDeviceSecure is true when a PIN, pattern or password is set.
            val secured = activity.getSystemService(KeyguardManager::class.java).isDeviceSecure
            // ADB_ENABLED is 1 while USB debugging is on; the 0 default covers a missing setting.
            val adb = Settings.Global.getInt(activity.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
            val info = android.R.drawable.ic_menu_info_details
            val alert = android.R.drawable.ic_dialog_alert
            val lock = android.R.drawable.ic_lock_lock
            listOf(
                InfoItem("#1565C0", "#E3F2FD", "Model", "${Build.MANUFACTURER} ${Build.MODEL}", info),
                InfoItem("#1565C0", "#E3F2FD", "Android version", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})", info),
                InfoItem("#1565C0", "#E3F2FD", "Security patch", Build.VERSION.SECURITY_PATCH, info),
                if (rootFiles.isEmpty()) InfoItem("#2E7D32", "#E8F5E9", "Root", "Not rooted", lock)
                else InfoItem("#B71C1C", "#FFEBEE", "Root", "Rooted or tampered: " + rootFiles.joinToString(), alert),
                if (secured) InfoItem("#2E7D32", "#E8F5E9", "Screen lock", "PIN, pattern or password set", lock)
                else InfoItem("#B71C1C", "#FFEBEE", "Screen lock", "None: set one in Settings → Security", alert),
                if (adb) InfoItem("#E65100", "#FFF3E0", "USB debugging", "On: turn it off in Developer options", alert)
                else InfoItem("#2E7D32", "#E8F5E9", "USB debugging", "Off", lock),
            ).forEach { addInfoRow(page, it) }
            MaterialAlertDialogBuilder(activity)
                .setTitle("System info")
                .setView(ScrollView(activity).apply { addView(page) })
                .setPositiveButton("Close", MainDialogClickListener(activity, 3))
                .setOnDismissListener { activity.infoPage = null }
                .show()
            // Started after the dialog is shown and infoPage is set, because lines added to the
            // page later need infoPage.
            Thread(MainActivityTask(activity, 4)).start()
            return Unit
        }

        @JvmStatic
        fun onCallPermissionResult(activity: MainActivity, granted: Boolean) {
            val status = activity.binding.txtCallFwdStatus
            if (!granted) {
                status.text = "Phone permission refused: Caldalia cannot ask your carrier whether your calls are forwarded."
                return
            }
            status.text = "Asking your carrier…"
            // *#21# asks the network for the state of unconditional call forwarding.
            val code = "*#21#"
            // A main-looper handler, so the USSD callbacks and the timeout both run on the main
            // thread and answered needs no locking.
            val handler = Handler(Looper.getMainLooper())
            val callback = PackageCallback(activity, 1)
            // deliver passes on only the first of these: the response, the failure, the 30 s
            // timeout or the thrown error. Later ones are ignored, so a response that comes after
            // the timeout changes nothing.
            var answered = false
            fun deliver(result: CallForwardingResult) {
                if (!answered) {
                    answered = true
                    callback.invoke(result)
                }
            }
            try {
                // sendUssdRequest needs API 26 and CALL_PHONE. An exception thrown by the call
                // itself is caught below and reported as USSD_RETURN_FAILURE.
                activity.getSystemService(TelephonyManager::class.java).sendUssdRequest(code, object : TelephonyManager.UssdResponseCallback() {
                    override fun onReceiveUssdResponse(manager: TelephonyManager, request: String, response: CharSequence) =
                        deliver(CallForwardingResult(code, response))

                    override fun onReceiveUssdResponseFailed(manager: TelephonyManager, request: String, failureCode: Int) =
                        deliver(CallForwardingResult(code, null, failureCode))
                }, handler)
                // 30_000 ms. The timeout stays posted even after an answer arrives, and deliver
                // then ignores it.
                handler.postDelayed({ deliver(CallForwardingResult(code, null, TelephonyManager.USSD_ERROR_SERVICE_UNAVAIL)) }, 30_000)
            } catch (e: RuntimeException) {
                deliver(CallForwardingResult(code, null, TelephonyManager.USSD_RETURN_FAILURE))
            }
        }

        @JvmStatic
        fun onCallForwardingResult(activity: MainActivity, result: CallForwardingResult): Any {
            // A blank or missing answer counts as no answer, and the failure code is shown
            // instead.
            val answer = result.answer?.toString()?.trim()
            // Finds a number of at least six characters: an optional +, a digit, four or more
            // digits or spaces, then a digit. "+1 555 0100" matches whole, while "12345" is too
            // short.
            val number = answer?.let { Regex("\\+?\\d[\\d ]{4,}\\d").find(it)?.value }
            val where = "To turn it off, dial ##21# or open Phone → Settings → Calls → Call forwarding."
            activity.binding.txtCallFwdStatus.text = when {
                answer.isNullOrEmpty() ->
                    "No answer from your carrier (code ${result.failureCode}). Check Phone → Settings → Calls → Call forwarding."
                // Negative words are checked first, so "Call forwarding not active" reads as off,
                // even though "activ" would also match the next test.
                Regex("\\bnot\\b|deactivat|disabled|inactive|erased", RegexOption.IGNORE_CASE).containsMatchIn(answer) ->
                    "✅ Your calls are not forwarded.\n$answer"
                // A number, or a "forward" or "activ" word, reads as forwarded; the number is
                // appended when one was found.
                number != null || Regex("forward|activ", RegexOption.IGNORE_CASE).containsMatchIn(answer) ->
                    "⚠️ Your calls are forwarded" + (number?.let { " to $it" } ?: "") + ".\n$where\n$answer"
                else -> "Your carrier answered: $answer"
            }
            return Unit
        }

        @JvmStatic
        fun requestSmsPermissionFromDialog(activity: MainActivity, dialog: DialogInterface, which: Int) {
            // Saved before the prompt, so the disclosure does not come back, whatever the answer.
            activity.prefs.edit().putBoolean(DataGuardService.PREF_SMS_DISCLOSURE, true).apply()
            activity.smsPermissionLauncher.launch(Manifest.permission.RECEIVE_SMS)
        }

        @JvmStatic
        fun onSmsPermissionResult(activity: MainActivity, granted: Boolean) {
            // The SMS guard preference follows the grant each time, so a refusal also turns it
            // off.
            activity.prefs.edit().putBoolean(DataGuardService.PREF_SMS_GUARD, granted).apply()
            val text = if (granted) "SMS Link Protection is on" else "SMS permission refused: SMS Link Protection stays off"
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
        }

        /** Installed apps other than system apps and Caldalia itself. */
        private fun userApps(activity: MainActivity, flags: Int): List<PackageInfo> =
            activity.packageManager.getInstalledPackages(flags).filter {
                // Excludes this app, packages without applicationInfo, and system apps.
                it.packageName != activity.packageName && it.applicationInfo != null && !isSystemAppFlag(it)
            }

        /** User apps that start on boot, in label order. */
        private fun startupApps(activity: MainActivity): List<PackageInfo> {
            val labelKey = PackageCallback(activity, 0)
            // GET_PERMISSIONS fills requestedPermissions. Without that flag the field is null and
            // no app would pass the filter.
            return userApps(activity, PackageManager.GET_PERMISSIONS)
                .filter { it.requestedPermissions?.contains(Manifest.permission.RECEIVE_BOOT_COMPLETED) == true }
                .sortedBy { labelKey.invoke(it) as String }
        }

        private fun showMemory(activity: MainActivity) {
            val memory = ActivityManager.MemoryInfo()
            activity.getSystemService(ActivityManager::class.java).getMemoryInfo(memory)
            // For example, 8 GiB total with 3 GiB available gives 5 GiB used and 5 × 100 / 8 =
            // 62%.
            val used = memory.totalMem - memory.availMem
            val percent = if (memory.totalMem > 0) (used * 100 / memory.totalMem).toInt() else 0
            fun size(bytes: Long) = Formatter.formatShortFileSize(activity, bytes)
            activity.binding.progressRam.progress = percent
            activity.binding.txtRamUsage.text = "RAM in use: $percent%"
            activity.binding.txtRamDetail.text = "${size(used)} of ${size(memory.totalMem)} used · ${size(memory.availMem)} free" +
                if (memory.lowMemory) " · memory is low" else ""
        }

        private fun showStartupApps(activity: MainActivity) {
            val apps = startupApps(activity)
            // Rows use kind 1; the heading counts the apps or says that none start on boot.
            fillAppList(activity, activity.binding.layoutStartupApps, apps, 1,
                if (apps.isEmpty()) "No apps start on boot" else "Start on boot (${apps.size})")
        }

        private fun showBattery(activity: MainActivity) {
            val b = activity.binding
            // Cleared first; when the battery status is unavailable, the list stays empty.
            b.layoutBatteryEstimates.removeAllViews()
            // A null receiver registers nothing and returns the sticky ACTION_BATTERY_CHANGED
            // intent, or null if there is none.
            val battery = activity.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            if (battery == null) {
                b.txtBatteryLevel.text = "Battery status unavailable"
            } else {
                // The scale defaults to 100 and is kept at least 1, avoiding a division by zero.
                // For example, level 37 of scale 100 gives 37%.
                val level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 /
                    battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100).coerceAtLeast(1)
                val status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
                val source = when (battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)) {
                    BatteryManager.BATTERY_PLUGGED_AC -> " (charger)"
                    BatteryManager.BATTERY_PLUGGED_USB -> " (USB)"
                    BatteryManager.BATTERY_PLUGGED_WIRELESS -> " (wireless)"
                    else -> ""
                }
                // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 312 becomes 31.2.
                val temperature = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f
                b.txtBatteryLevel.text = "$level%"
                b.txtBatteryStatus.text = when (status) {
                    BatteryManager.BATTERY_STATUS_FULL -> "Fully charged$source"
                    BatteryManager.BATTERY_STATUS_CHARGING -> "Charging$source"
                    BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "Plugged in, not charging"
                    else -> "Discharging"
                }
                b.txtBatteryTemp.text = "Temperature: %.1f °C".format(temperature) +
                    if (temperature >= 40f) " (too hot: let the phone cool down)" else ""
                val estimates = mutableListOf<String>()
                // Returns milliseconds, or -1 when there is no estimate, which the > 0 test skips.
                val toFull = activity.getSystemService(BatteryManager::class.java).computeChargeTimeRemaining()
                if (status == BatteryManager.BATTERY_STATUS_CHARGING && toFull > 0) {
                    // Milliseconds become whole minutes: 5,400,000 ms gives 90, shown as "1 h 30
                    // min".
                    estimates += "Full in about ${hoursText(toFull / 60_000)}"
                }
                // Typical hours a full charge lasts for each use, scaled by the charge left.
                for ((use, hours) in listOf("web browsing" to 10, "video" to 12, "standby" to 240)) {
                    // Full-charge hours × 60, scaled by the level percent. For example, at 50% web
                    // browsing gives 10 × 60 × 50 / 100 = 300 min, shown as "5 h 0 min".
                    estimates += "About ${hoursText(hours * 60L * level / 100)} of $use left"
                }
                for (line in estimates) b.layoutBatteryEstimates.addView(TextView(activity).apply { text = line })
            }
            val power = activity.getSystemService(PowerManager::class.java)
            // Apps exempt from battery optimization, ordered by AppLabelComparator kind 1; their
            // rows use click kind 2.
            val exempt = userApps(activity, 0).filter { power.isIgnoringBatteryOptimizations(it.packageName) }
                .sortedWith(AppLabelComparator(1, activity))
            fillAppList(activity, b.layoutBatteryDoctor, exempt, 2,
                if (exempt.isEmpty()) "No apps bypass battery optimization" else "Apps bypassing battery optimization (${exempt.size})")
        }

        /**
         * For example, 125 gives "2 h 5 min" and 45 gives "45 min".
         */
        private fun hoursText(minutes: Long) = if (minutes >= 60) "${minutes / 60} h ${minutes % 60} min" else "$minutes min"

        /** Replaces [list]'s rows with [heading] and one row per app; a row's click goes to PackageActionListener [kind]. */
        private fun fillAppList(activity: MainActivity, list: LinearLayout, apps: List<PackageInfo>, kind: Int, heading: String) {
            list.removeAllViews()
            list.addView(TextView(activity).apply { text = heading; setTypeface(null, Typeface.BOLD); setPadding(0, 24, 0, 8) })
            for (info in apps) {
                list.addView(TextView(activity).apply {
                    text = activity.packageManager.getApplicationLabel(info.applicationInfo!!)
                    setPadding(24, 24, 24, 24)
                    setOnClickListener(PackageActionListener(activity, info, kind))
                })
            }
        }

        /**
         * The package: URI tells App Info which app to open.
         */
        private fun appDetails(packageName: String) =
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))

        private fun openSettings(activity: MainActivity, intent: Intent, hint: String) {
            // startActivity throws ActivityNotFoundException, a RuntimeException, when no screen
            // handles the intent. The toast then says so instead of showing the hint.
            val text = try {
                activity.startActivity(intent)
                hint
            } catch (e: RuntimeException) {
                "Cannot open this setting on this phone"
            }
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
        }

        private fun addInfoRow(page: LinearLayout, item: InfoItem) {
            val context = page.context
            val row = LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(24, 16, 24, 16)
                // parseColor throws on a malformed color string.
                setBackgroundColor(Color.parseColor(item.backgroundColor))
                addView(ImageView(context).apply {
                    setImageResource(item.icon)
                    setColorFilter(Color.parseColor(item.accentColor))
                }, LinearLayout.LayoutParams(64, 64))
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(24, 0, 0, 0)
                    addView(TextView(context).apply { text = item.title; setTypeface(null, Typeface.BOLD) })
                    addView(TextView(context).apply { text = item.subtitle })
                })
            }
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.topMargin = 8
            page.addView(row, params)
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
        fun dismissMenuAndRun(window: PopupWindow, action: () -> Any?, view: View) {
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
            // What's New reopens the onboarding screen with is_whats_new set.
            val whatsNew = object : () -> Any? {
                override fun invoke(): Any {
                    activity.startActivity(Intent(activity, WelcomeActivity::class.java).putExtra("is_whats_new", true))
                    return Unit
                }
            }
            // Labels and actions are matched by index and must keep the same length and order. The
            // first eight are the pageActions, then come the two MainActivityActionSupplier rows,
            // then What's New.
            val labels = listOf("Protect", "Clean", "Boost", "Battery", "Photo Cleanup", "System Info",
                "Check Updates", "Website", "My Points", "Help", "What's New")
            val actions = activity.pageActions + listOf(MainActivityActionSupplier(activity, activity, 0),
                MainActivityActionSupplier(activity, activity, 1), whatsNew)
            val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            // Focusable, so an outside tap or back dismisses the menu.
            val window = PopupWindow(list, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true)
            window.setBackgroundDrawable(ColorDrawable(Color.WHITE))
            window.elevation = 8f
            labels.forEachIndexed { i, label ->
                list.addView(TextView(activity).apply {
                    text = label
                    textSize = 16f
                    setPadding(48, 28, 96, 28)
                    // Rows below index 8 use PopupActionListener kind 0; the last three use kind
                    // 1.
                    setOnClickListener(PopupActionListener(window, actions[i], if (i < 8) 0 else 1))
                })
            }
            // Drops down below the view that was tapped, the toolbar's menu button.
            window.showAsDropDown(view)
        }

        /** The button of the dialogs the menus open (the System info page): closes the dialog. */
        @JvmStatic
        fun onDialogButtonClick(activity: MainActivity, dialog: DialogInterface, which: Int) {
            // Dismissing runs the dialog's dismiss listener, which clears infoPage.
            dialog.dismiss()
        }
    }
}
