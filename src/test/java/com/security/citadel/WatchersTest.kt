/*
 * Checks the app's background watchers: the package-added receiver, the Download observer and
 * ransomware monitor that DataGuardService holds, and the clipboard guard. Results are read from
 * notifications posted to the shadow NotificationManager, or from the log. posted() cancels all
 * notifications after reading them, so each assertion sees only what was posted since the previous
 * call. serviceField builds and creates a fresh service, reads a private field by reflection, and
 * discards any notifications posted during creation.
 */
package com.security.citadel

import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Environment
import android.os.FileObserver
import android.os.Looper
import caldalia.ui.RansomwareMonitor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WatchersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** Titles of the notifications posted since the last call. */
    private fun posted(): List<String?> =
        notifications.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }
            .also { app.getSystemService(NotificationManager::class.java).cancelAll() }

    /**
     * A minimal package with no label, flags or permissions.
     */
    private fun packageInfo(name: String) =
        PackageInfo().apply { packageName = name; applicationInfo = ApplicationInfo().apply { packageName = name } }

    /** The observer a freshly created DataGuardService keeps in [field]. */
    private fun serviceField(field: String): Any =
        Robolectric.buildService(DataGuardService::class.java).create().get().let { service ->
            DataGuardService::class.java.getDeclaredField(field).apply { isAccessible = true }.get(service)
        }.also { posted() }

    @Test
    fun installScanNotifiesForKnownMalwareOnly() {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(packageInfo("org.anubis.rat"))
        pm.installPackage(packageInfo("com.example.notes"))
        val launcher = ComponentName("com.example.notes", "com.example.notes.Main")
        pm.addActivityIfNotPresent(launcher)
        pm.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // Snapshots the live threads, delivers the broadcast, then joins every new thread for up
        // to 20 s each. Notifications posted from work the receiver hands off are therefore in
        // place before posted() reads them.
        fun added(name: String): List<String?> {
            val before = Thread.getAllStackTraces().keys
            PackageReceiver().onReceive(app, Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$name")))
            (Thread.getAllStackTraces().keys - before).forEach { it.join(20_000) }
            return posted()
        }
        // notes has a launcher activity and no known-malware name, so installing it must post
        // nothing.
        assertEquals(emptyList<String>(), added("com.example.notes"))
        assertEquals(listOf("Caldalia: 🚨 CONFIRMED THREAT — org.anubis.rat"), added("org.anubis.rat"))
    }

    @Test
    fun apkSentryNotifiesForAMaliciousArchiveInDownloads() {
        // The public Download directory may not exist yet, so mkdirs creates it first.
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        // The upper-case ".APK" extension must still be treated as an archive.
        val apk = File(downloads, "Invoice.APK").apply { writeText("PK") }
        File(downloads, "notes.txt").writeText("hello")
        shadowOf(app.packageManager).setPackageArchiveInfo(apk.absolutePath, packageInfo("org.anubis.rat"))
        val observer = serviceField("downloadObserver") as FileObserver
        // A finished write of a non-archive file must post nothing.
        observer.onEvent(FileObserver.CLOSE_WRITE, "notes.txt")
        assertEquals(emptyList<String>(), posted())
        observer.onEvent(FileObserver.CLOSE_WRITE, "Invoice.APK")
        assertEquals(listOf("⚠ Malicious File Detected"), posted())
    }

    @Test
    fun ransomwareMonitorAlertsOnceThenReArmsAfterAMinute() {
        // Calls the monitor's file observer directly with events instead of waiting for real file
        // activity.
        val watcher = (serviceField("ransomwareMonitor") as RansomwareMonitor).scanner
        val alert = listOf("🔒 Ransomware Alert — Caldalia")
        // Advances the main looper by 60 s, which is long enough for the monitor to alert again.
        fun reArm() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        watcher.onEvent(FileObserver.CREATE, "photo.jpg.encrypted")
        assertEquals(alert, posted())
        // A second suspicious name inside the same window is suppressed.
        watcher.onEvent(FileObserver.CREATE, "README_DECRYPT.txt")
        assertEquals(emptyList<String>(), posted())
        reArm()
        watcher.onEvent(FileObserver.CREATE, "README_DECRYPT.txt")
        assertEquals(alert, posted())
        reArm()
        // 30 MODIFY events stay silent and the 31st raises the alert, so the trigger count here
        // lies at 31.
        repeat(30) { watcher.onEvent(FileObserver.MODIFY, "doc$it.pdf") }
        assertEquals(emptyList<String>(), posted())
        watcher.onEvent(FileObserver.MODIFY, "doc30.pdf")
        assertEquals(alert, posted())
    }

    @Test
    fun clipboardGuardLogsEveryClipChange() {
        // Creating the service is enough to start the clipboard guard; no start command is sent.
        Robolectric.buildService(DataGuardService::class.java).create()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("code", "123456"))
        clipboard.setPrimaryClip(ClipData.newPlainText("code", "654321"))
        // Clip-change callbacks arrive through the main looper, so they are only logged after the
        // settle.
        Screens.settle()
        assertEquals(2, ShadowLog.getLogsForTag("CaldaliaShield").size)
    }
}
