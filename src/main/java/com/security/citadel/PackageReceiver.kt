/*
 * Reacts to install and update broadcasts by handing the package name to a background task, and to
 * boot broadcasts by starting the scan service. handlePackageEvent loads indicators, runs a full
 * ThreatScanner pass, keeps the finding for the one package in question, and posts an alert
 * through showThreatNotification. The companion can call that private method because companion
 * objects may reach their outer class's private members. Any Throwable during the scan is passed
 * to toFailure instead of propagating.
 */
package com.security.citadel

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import caldalia.ui.ReceiverActionTask
import caldalia.ui.ScanServiceStarter
import caldalia.ui.ThreatScanner
import support.fetchIndicators
import support.toFailure

/**
 * BroadcastReceiver that listens for:
 * - PACKAGE_ADDED / PACKAGE_REPLACED: Auto-scan any newly installed or updated app
 * - BOOT_COMPLETED / QUICKBOOT_POWERON: Persist scanner across reboots
 */
class PackageReceiver : BroadcastReceiver() {

    /**
     * Runs on the main thread, so the scan is handed to a separate thread.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // Actions other than these four are ignored.
        when (intent.action) {

            // ── New App Installed ────────────────────
            Intent.ACTION_PACKAGE_ADDED,
            Intent.ACTION_PACKAGE_REPLACED -> {
                // The data URI looks like "package:com.example", so the scheme-specific part is
                // the bare package name. Without data the broadcast is dropped.
                val packageName = intent.data?.schemeSpecificPart ?: return

                // Auto-scan the new package in background
                Thread(ReceiverActionTask(this, context, packageName, 1)).start()
            }

            // ── Device Rebooted ──────────────────────
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON" -> {
                // Start the guard service again
                ScanServiceStarter.startScanService(context)
            }
        }
    }

    /**
     * Builds and posts a high-priority alert for one finding. Tapping the alert and pressing its
     * action button both open MainActivity.
     */
    private fun showThreatNotification(context: Context, finding: Finding) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Create notification channel (Android 8+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Recreated on every call. Registering an existing channel ID again does not reset the
            // user's settings for it.
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Caldalia Scanner",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Alerts for newly installed spyware/stalkerware"
                enableVibration(true)
                setShowBadge(true)
            }
            notificationManager.createNotificationChannel(channel)
        }

        // Intent to open Caldalia when notification is tapped
        val openIntent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is required when starting an activity from a non-activity context.
            // CLEAR_TASK replaces whatever task the app already had.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

        // A per-package request code keeps alerts for different apps from sharing one
        // PendingIntent. An explicit mutability flag is required on recent Android versions.
        val pendingIntent = PendingIntent.getActivity(
            context, finding.packageName.hashCode(), openIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        // As an expression, this when must cover every Severity value.
        val severityEmoji = when (finding.severity) {
            Severity.CONFIRMED -> "🚨 CONFIRMED THREAT"
            Severity.HIGH      -> "⚠ HIGH RISK"
            Severity.REVIEW    -> "⚠ Needs Review"
        }

        // With no reasons this is an empty string, and the expanded body shows only the header
        // line.
        val reasonsText = finding.reasons.joinToString("\n")

        // Separate request code for the "View Threat" action
        val viewPendingIntent = PendingIntent.getActivity(
            context, finding.packageName.hashCode() + 1, openIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("Caldalia: $severityEmoji — ${finding.appLabel}")
            .setContentText(
                finding.reasons.firstOrNull()
                    ?: "${finding.appLabel} is flagged as ${finding.severity}."
            )
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                "$severityEmoji: ${finding.appLabel}\n\n$reasonsText"
            ))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .addAction(android.R.drawable.ic_menu_view, "View Threat", viewPendingIntent)
            .setColor(
                if (finding.severity == Severity.CONFIRMED)
                    0xFFB71C1C.toInt()  // Deep red
                else
                    0xFFEF6C00.toInt()  // Amber
            )
            .build()

        // The base is added to the hash, so a later finding for the same package replaces its
        // earlier alert. Int addition wraps on overflow.
        notificationManager.notify(NOTIF_ID_BASE + finding.packageName.hashCode(), notification)
    }

    companion object {
        private const val CHANNEL_ID = "citadel_scanner"
        private const val NOTIF_ID_BASE = 1000

        /** Scans the device after [packageName] was installed or updated, on a background thread. */
        @JvmStatic
        fun handlePackageEvent(receiver: PackageReceiver, context: Context, packageName: String) {
            // Called with the package from an install or update broadcast.
            try {
                val indicators = fetchIndicators(context)
                val scanner = ThreatScanner(context, indicators)

                // Scans every app and then filters, so the cost is that of a full scan.
                val findings = scanner.collectFindings()
                // If the package produced no finding, nothing is shown. If several match, the
                // first one wins.
                val finding = findings.firstOrNull { it.packageName == packageName }

                if (finding != null) {
                    receiver.showThreatNotification(context, finding)
                }
            } catch (e: Throwable) {
                // Catching Throwable also covers Errors, so nothing escapes the background thread.
                e.toFailure() // Never crash the receiver
            }
        }
    }
}
