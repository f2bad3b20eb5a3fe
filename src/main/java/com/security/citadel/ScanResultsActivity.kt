/*
 * Takes a serialized list of Finding objects from EXTRA_FINDINGS, sorts it with FindingComparator
 * into results, writes a summary line and adds one card per finding to resultsLayout. Each card
 * shows a severity word and colour, a version line, a type badge, the reasons and capability
 * chips, and passes its buttons to ScanActionListener with a different mode number per button. A
 * finding whose package name starts with "sys." counts as device-level, so it loses its app icon
 * and app buttons. showFindingDetails builds a scrolling dialog from the same helpers and records
 * the finding in currentResult.
 */
package com.security.citadel

import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import caldalia.ui.Capability
import caldalia.ui.FindingComparator
import caldalia.ui.LabelFormatter
import caldalia.ui.ResultsClickListener
import caldalia.ui.ScanActionListener
import caldalia.ui.SeverityOrdinalMap
import caldalia.ui.SeveritySwitchMap
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.security.citadel.databinding.ActivityScanResultsBinding
import com.security.citadel.databinding.ItemFindingBinding
import java.text.DateFormat
import java.util.Date

/** Lists the findings of a scan, one card each, with the actions for each app. */
class ScanResultsActivity : AppCompatActivity() {

    companion object {
        /** The findings to list, as an ArrayList<Finding>. */
        const val EXTRA_FINDINGS = "findings"
    }

    /**
     * Inflated in onCreate before cardFor or any listener can use it.
     */
    lateinit var binding: ActivityScanResultsBinding
    /**
     * Holds the findings in FindingComparator order, which is also the order of the cards.
     */
    val results = mutableListOf<Finding>()
    /**
     * The finding whose details dialog was opened last, or null until one is opened.
     */
    var currentResult: Finding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityScanResultsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener(ResultsClickListener(this, 0))
        // The safe cast turns a missing or non-List extra into an empty list. Element types are
        // not checked, because the cast is unchecked.
        @Suppress("DEPRECATION", "UNCHECKED_CAST")
        val found = intent.getSerializableExtra(EXTRA_FINDINGS) as? List<Finding> ?: emptyList()
        results.addAll(found.sortedWith(FindingComparator))
        // This count of CONFIRMED findings picks between the two non-empty summaries.
        val confirmed = results.count { it.severity == Severity.CONFIRMED }
        // For example, three findings with one confirmed give "🚨 3 item(s) found, 1 confirmed
        // threat(s)."; three with none give the review line.
        binding.statusText.text = when {
            results.isEmpty() -> "✅ Nothing was found. Your device looks clean."
            confirmed > 0 -> "🚨 ${results.size} item(s) found, $confirmed confirmed threat(s)."
            else -> "⚠️ ${results.size} item(s) found to review."
        }
        // Each card is inflated unattached (see cardFor) and added here in sorted order.
        for (finding in results) binding.resultsLayout.addView(cardFor(finding))
    }

    fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * This is the app-details settings action; if no activity handles it, startActivity throws.
     */
    fun openAppInfo(packageName: String) {
        startActivity(Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:$packageName")))
    }

    /** A dialog with the whole finding; apps also get a button to their permission settings. */
    fun showFindingDetails(finding: Finding) {
        currentResult = finding
        // The ordinal is mapped to a case number from 1 to 3, and any other result throws
        // NoWhenBranchMatchedException.
        val verdict = when (SeverityOrdinalMap.CASE_BY_ORDINAL[finding.severity.ordinal]) {
            1 -> "🚨 Confirmed threat: remove it."
            2 -> "⚠ High risk: look at it closely."
            3 -> "⚠ Needs review: fine if you trust it."
            else -> throw NoWhenBranchMatchedException()
        }
        // The text is built top to bottom: verdict, identity lines, reasons, then capabilities
        // under their own heading only when there are any.
        val text = buildString {
            appendLine(verdict).appendLine()
            appendLine("Package: ${finding.packageName}")
            finding.filePath?.let { appendLine("File: $it") }
            // versionLine is empty when neither a version name nor an install time is known, and
            // then no line is added.
            versionLine(finding).takeIf { it.isNotEmpty() }?.let { appendLine(it) }
            // Device-level findings get no system or user-installed line, matching the card badge.
            if (!isDeviceLevel(finding)) appendLine(if (finding.isSystemApp) "System app" else "User-installed app")
            if (finding.isDeviceAdmin) appendLine("Device administrator: yes")
            appendLine().appendLine("Why it was flagged:")
            finding.reasons.map(LabelFormatter(1)).forEach { appendLine(it) }
            val caps = capabilities(finding)
            if (caps.isNotEmpty()) {
                appendLine().appendLine("What it can access:")
                caps.forEach { appendLine((if (it.dangerous) "⚠ " else "• ") + it.label) }
            }
        }
        val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 16, 48, 0) }
        // trimEnd drops the trailing newline left by the last appendLine.
        page.addView(TextView(this).apply { this.text = text.trimEnd() })
        // Only findings backed by a package get the permissions button, which uses listener mode
        // 3; no card button uses that mode.
        if (!isDeviceLevel(finding)) {
            page.addView(MaterialButton(this).apply {
                this.text = "Manage permissions"
                setOnClickListener(ScanActionListener(this@ScanResultsActivity, finding, 3))
            })
        }
        // A null listener on Close just dismisses the dialog.
        MaterialAlertDialogBuilder(this)
            .setTitle(finding.appLabel)
            .setView(ScrollView(this).apply { addView(page) })
            .setPositiveButton("Close", null)
            .show()
    }

    private fun cardFor(finding: Finding): View {
        // Inflating with the parent but without attaching gives the card the parent's layout
        // params, while onCreate does the actual add.
        val card = ItemFindingBinding.inflate(layoutInflater, binding.resultsLayout, false)
        // This uses a separate ordinal map from showFindingDetails but the same 1 to 3 cases, and
        // throws on anything else.
        val (word, color) = when (SeveritySwitchMap.CASE_BY_ORDINAL[finding.severity.ordinal]) {
            // The hex literals are ARGB Longs because of the 0xFF prefix, so toInt yields the
            // colour ints the views take.
            1 -> "🚨 CONFIRMED THREAT" to 0xFFB71C1C.toInt()
            2 -> "⚠ HIGH RISK" to 0xFFEF6C00.toInt()
            3 -> "⚠ Needs Review" to 0xFFF9A825.toInt()
            else -> throw NoWhenBranchMatchedException()
        }
        val device = isDeviceLevel(finding)
        card.txtAppLabel.text = finding.appLabel
        card.txtPackageName.text = finding.packageName
        card.txtVersionInfo.text = versionLine(finding)
        // An empty version line hides its view instead of leaving a blank gap.
        card.txtVersionInfo.visibility = if (card.txtVersionInfo.text.isEmpty()) View.GONE else View.VISIBLE
        // The device-level check wins over isSystemApp, so a "sys." finding always shows as a
        // device setting.
        card.txtAppTypeBadge.text = when {
            device -> "📱 Device setting"
            finding.isSystemApp -> "⚙️ System app"
            else -> "👤 User app"
        }
        card.txtSeverity.text = word
        card.txtSeverity.setTextColor(color)
        card.viewSeverityBar.setBackgroundColor(color)
        card.txtReasons.text = finding.reasons.map(LabelFormatter(1)).joinToString("\n")
        // Chips follow the fixed order of capabilities, with dangerous ones tinted red.
        for (cap in capabilities(finding)) {
            card.chipGroupCapabilities.addView(Chip(this).apply {
                text = cap.label
                if (cap.dangerous) {
                    chipBackgroundColor = ColorStateList.valueOf(0xFFFFCDD2.toInt())
                    setTextColor(0xFFB71C1C.toInt())
                }
            })
        }
        // getApplicationIcon throws when the package is not installed, and runCatching turns that
        // into null so the alert icon is used instead.
        val icon = if (device) null else runCatching { packageManager.getApplicationIcon(finding.packageName) }.getOrNull()
        card.imgAppIcon.setImageDrawable(icon ?: getDrawable(android.R.drawable.ic_dialog_alert))
        // The card's package actions use listener modes 0, 1, 2 and 4.
        card.btnXray.setOnClickListener(ScanActionListener(this, finding, 0))
        card.btnUninstall.setOnClickListener(ScanActionListener(this, finding, 1))
        card.btnDisableBackground.setOnClickListener(ScanActionListener(this, finding, 2))
        card.btnAppInfo.setOnClickListener(ScanActionListener(this, finding, 4))
        card.btnAccessibility.setOnClickListener(ResultsClickListener(this, 1))
        // Device-level findings have no package behind them, so no app buttons.
        for (button in listOf(card.btnUninstall, card.btnDisableBackground, card.btnAppInfo)) {
            button.visibility = if (device) View.GONE else View.VISIBLE
        }
        // The accessibility button appears only for package findings flagged with accessibility
        // access.
        card.btnAccessibility.visibility = if (!device && finding.hasAccessibilityAccess) View.VISIBLE else View.GONE
        return card.root
    }

    /**
     * Checks only the package-name prefix.
     */
    private fun isDeviceLevel(finding: Finding) = finding.packageName.startsWith("sys.")

    /**
     * Joins whichever parts exist with " · ". For example, version "2.1" with installTime 0 gives
     * "Version 2.1", and neither part gives "". The date uses the device locale's default style.
     */
    private fun versionLine(finding: Finding): String = listOfNotNull(
        finding.versionName.takeIf { it.isNotEmpty() }?.let { "Version $it" },
        finding.installTime.takeIf { it > 0 }?.let { "installed " + DateFormat.getDateInstance().format(Date(it)) }
    ).joinToString(" · ")

    /**
     * Each flag is paired with its chip, pairs whose flag is false are dropped, and the order of
     * the rest is kept. The first nine of the eighteen entries are marked dangerous.
     */
    private fun capabilities(f: Finding): List<Capability> = listOf(
        f.hasAccessibilityAccess to Capability("♿ Accessibility", true),
        f.isDeviceAdmin to Capability("🔐 Device admin", true),
        f.hasNotificationAccess to Capability("📬 Notifications", true),
        f.hasSms to Capability("💬 SMS", true),
        f.hasOverlay to Capability("🪟 Draws over apps", true),
        f.hasRequestInstallPkgs to Capability("📦 Installs apps", true),
        f.hasMediaProjection to Capability("🎥 Screen capture", true),
        f.hasCallLog to Capability("📞 Call log", true),
        f.hasMicrophone to Capability("🎤 Microphone", true),
        f.hasCamera to Capability("📷 Camera", false),
        f.hasFineLocation to Capability("📍 Location", false),
        f.hasContacts to Capability("👥 Contacts", false),
        f.hasCallPhone to Capability("☎️ Calls", false),
        f.hasPhoneState to Capability("📱 Phone state", false),
        f.hasStorage to Capability("💾 Storage", false),
        f.hasVpnService to Capability("🌐 VPN", false),
        f.hasBootReceiver to Capability("🔁 Starts at boot", false),
        f.hasInternet to Capability("🌍 Internet", false)
    ).filter { it.first }.map { it.second }
}
