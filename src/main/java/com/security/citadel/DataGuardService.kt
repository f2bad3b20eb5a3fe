/*
 * Runs as a foreground service that keeps one ongoing notification and picks a VPN mode from two
 * stored switches and from how long the device has lain still. Linear-acceleration readings feed a
 * sliding window in onSensorChanged, and a still average starts a clock in stationaryStartMs.
 * updateVpnMode resolves the mode and compares it with currentVpnMode, and only on a change does
 * it send a start or stop action to DataGuardVpnService and re-post the notification. onCreate
 * registers the sensor, clipboard, network and file watchers, and onDestroy unregisters them. A
 * start with ACTION_STOP clears both switches and ends the service.
 */
package com.security.citadel

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Environment
import android.os.FileObserver
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import app.util.LazyValue
import caldalia.ui.ApkFileObserver
import caldalia.ui.ClipboardChangeListener
import caldalia.ui.ContextActionSupplier
import caldalia.ui.FileWatcher
import caldalia.ui.NetworkChangeCallback
import caldalia.ui.NotificationChannels
import caldalia.ui.PackageCallback
import caldalia.ui.RansomwareMonitor
import caldalia.ui.ThreatScanner
import caldalia.ui.VpnMode
import support.fetchIndicators
import java.io.File
import kotlin.math.sqrt

/**
 * The service registers itself as its own SensorEventListener. The lateinit managers are assigned
 * in onCreate, so every callback that reads them assumes onCreate has already run.
 */
class DataGuardService : Service(), SensorEventListener {

    private lateinit var sensorManager: SensorManager
    private lateinit var connectivityManager: ConnectivityManager

    // Sliding window of acceleration magnitudes
    private val magnitudeWindow = ArrayDeque<Float>()
    /**
     * Once 15 samples are held, each new one evicts the oldest, so the average only ever covers
     * the latest 15 readings.
     */
    private val WINDOW_SIZE = 15          // load smoothing control
    private val prefs by lazy { getSharedPreferences(PREFS_NAME, MODE_PRIVATE) }
    /**
     * Built on first use and cast to Notification in buildNotif, where it becomes the lock-screen
     * version of the ongoing notification.
     */
    private val publicNotification = LazyValue(ContextActionSupplier(this, 1))

    // VPN mode state — tracks what the VPN is currently running
    @JvmField
    var currentVpnMode: VpnMode = VpnMode.NONE

    // When ≥ 0, accel was below threshold continuously since this epoch-ms
    private var stationaryStartMs: Long = -1L

    private lateinit var clipboardManager: ClipboardManager
    /**
     * Stays null until setupFileSentry runs; onDestroy stops it only if it was set.
     */
    private var downloadObserver: FileObserver? = null
    private var ransomwareMonitor: RansomwareMonitor? = null
    private val networkCallback = NetworkChangeCallback(this)
    private val clipboardListener = ClipboardChangeListener()

    companion object {
        // Set true in onCreate and false in onDestroy, and each change is followed by an
        // ACTION_STATE_CHANGED broadcast.
        @JvmField
        var isActive = false

        const val CHANNEL_ID = "citadel_protection"
        const val NOTIF_ID = 2
        const val DEFAULT_MINS = 5
        // Compared against the window average in m/s². The boundary counts as still, so an average
        // of exactly 0.4 starts or keeps the stationary clock.
        const val MOTION_THRESHOLD = 0.4f   // below this average = stationary

        // XML file — plain SharedPreferences
        const val PREFS_NAME = "citadel_prefs"
        // Stored in minutes. getStationaryThresholdMs multiplies by 60,000, so the default of 5
        // gives 300,000 ms.
        const val PREF_MINUTES = "dataguard_minutes"
        const val PREF_VAULT_LOCK = "vault_lock_enabled"
        const val PREF_WEB_SHIELD = "web_shield_enabled"
        const val PREF_SMS_GUARD = "sms_guard_enabled"

        // Gamification points system
        const val PREF_POINTS = "user_points"
        const val PREF_POINTS_LOG = "user_points_log"
        const val PREF_REFERRAL_CODE =
            "referral_code"
        const val PREF_REFERRAL_USED =
            "referral_used"
        const val POINTS_REFERRAL_SENDER = 30
        const val POINTS_REFERRAL_RECEIVER = 30
        const val POINTS_JOINING_BONUS = 1000

        // Kill-switch for referral/points mechanics.
        const val REFERRAL_ACTIVE = true

        const val PREF_SMS_DISCLOSURE = "sms_disclosure_shown"

        // Reaches the service through the notification's Deactivate action, and onStartCommand
        // turns it into a full shutdown instead of a mode re-evaluation.
        const val ACTION_STOP = "com.security.citadel.DATAGUARD_STOP"

        // Sent with setPackage, so only components of this app receive it.
        const val ACTION_STATE_CHANGED = "com.security.citadel.STATE_CHANGED"

        /** Logs clipboard changes. The clipboard content itself is not read. */
        @JvmStatic
        fun logClipboardMonitoring() {
            logClipboardAccess()
        }

        private fun logClipboardAccess() {
            Log.d("CaldaliaShield", "Clipboard access monitored. Protecting sensitive data.")
        }

        /** The lock-screen version of the protection notification: it says only that protection runs. */
        @JvmStatic
        fun buildPublicNotification(service: DataGuardService): Notification =
            NotificationCompat.Builder(service, CHANNEL_ID)
                .setContentTitle("Caldalia Protection")
                .setContentText("Protection is active")
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .build()

        @JvmStatic
        fun onRansomwareDetected(service: DataGuardService, message: String): Any {
            service.showRansomwareNotification(message)
            return Unit
        }
    }

    // ── Notification ─────────────────────────────────────────────────────────

    private fun buildNotif(text: String): Notification {
        // Both PendingIntents use request code 0 and FLAG_IMMUTABLE. The stop intent starts this
        // same service with ACTION_STOP.
        val stopIntent =
            PendingIntent.getService(
                this, 0,
                Intent(this, DataGuardService::class.java).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE,
                )
        val openApp =
            PendingIntent.getActivity(
                this, 0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE,
                )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Caldalia Absolute Defense")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(openApp)
            .addAction(0, "Deactivate Protection", stopIntent)
            .setPublicVersion(publicNotification.value as Notification)
            .setOngoing(true)
            .build()
    }

    private fun createChannel() {
        // Notification channels exist only from API 26, so older devices skip channel creation.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channel = NotificationChannels.createProtectionChannel()
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    // ── Motion sensor — sliding window average ────────────────────────────────

    private fun setupMotionSensor() {
        // On a device without this sensor no listener is registered. stationaryStartMs then stays
        // -1, and Vault Lock can never reach BLOCK.
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION) ?: return
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_LINEAR_ACCELERATION) return

        // Computes the Euclidean magnitude of the gravity-free acceleration; for example, (0.3,
        // 0.0, 0.4) gives 0.5, which is above the threshold.
        val mag =
            sqrt(
                event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2]
            )
        if (magnitudeWindow.size >= WINDOW_SIZE) magnitudeWindow.removeFirst()
        magnitudeWindow.addLast(mag)
        // The first four events after registration therefore never change state.
        if (magnitudeWindow.size < 5) return // wait for enough samples before judging

        val avg = magnitudeWindow.average()

        // Example: the window 0.2, 0.2, 0.2, 0.2, 1.2 averages 0.4, so a single jolt among still
        // readings still counts as stationary.
        if (avg > MOTION_THRESHOLD) {
            // Device moved — re-evaluate if we were stationary
            if (stationaryStartMs != -1L) {
                stationaryStartMs = -1L
                updateVpnMode()
            }
        } else {
            // Device is still
            if (stationaryStartMs == -1L) {
                // The clock starts at the first still average, not at the first still sample,
                // because the window must first drain the earlier moving readings.
                stationaryStartMs = System.currentTimeMillis()
            }
            // After the threshold passes, this re-evaluates on every still event until BLOCK is
            // reached. With Vault Lock off, each such call returns early in updateVpnMode because
            // the mode is unchanged.
            if (isStationary() && currentVpnMode != VpnMode.BLOCK) {
                updateVpnMode()
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onBind(intent: Intent?): IBinder? = null

    // ── Device state queries ──────────────────────────────────────────────────

    /** Returns configured watch time in milliseconds. */
    private fun getStationaryThresholdMs(): Long {
        // Multiplying Int by a Long literal yields a Long. A stored 0 makes the threshold 0, so
        // stillness counts as soon as the clock starts.
        return prefs.getInt(PREF_MINUTES, DEFAULT_MINS) * 60_000L
    }

    private fun isStationary(): Boolean {
        if (stationaryStartMs == -1L) return false
        // Uses wall-clock time, so a change to the system clock shifts the measured stillness.
        return System.currentTimeMillis() - stationaryStartMs >= getStationaryThresholdMs()
    }

    private fun isOnCellular(): Boolean {
        // Yields false when no capabilities are returned for the active network.
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    }

    // ── VPN mode resolution ───────────────────────────────────────────────────
    fun updateVpnMode() {
        // The switches are read from prefs on every call, so a toggle takes effect on the next
        // call. Example: with both switches on and the device still for 6 of 5 minutes, the result
        // is BLOCK; the next movement resolves to FILTER.
        val targetMode = when {
            // Vault Lock blocks only once the phone has lain still for the chosen minutes and takes
            // precedence over Web Shield then; movement lifts it to FILTER or NONE.
            isVaultLockEnabled() && isStationary() -> VpnMode.BLOCK
            isWebShieldEnabled() -> VpnMode.FILTER
            else -> VpnMode.NONE
        }
        // Returning early on an unchanged mode stops repeated calls from re-sending VPN intents
        // and re-posting the notification.
        if (targetMode == currentVpnMode) return
        currentVpnMode = targetMode

        when (targetMode) {
            // Each branch also replaces the foreground notification text under NOTIF_ID.
            VpnMode.NONE -> { stopVpn(); notify("Caldalia Shield: Monitoring System") }
            VpnMode.FILTER -> { startVpn("com.security.citadel.START_FILTER"); notify("Web Shield: Phishing Protection Active") }
            VpnMode.BLOCK -> { startVpn("com.security.citadel.START_BLOCK"); notify("Max Security: Data Blockade Active") }
        }
    }

    // ── VPN service control ────────────────────────────────────────────────────

    private fun isWebShieldEnabled(): Boolean = prefs.getBoolean(PREF_WEB_SHIELD, false)

    private fun isVaultLockEnabled(): Boolean = prefs.getBoolean(PREF_VAULT_LOCK, false)
    // ── State broadcast ───────────────────────────────────────────────────────

    private fun sendStateBroadcast() {
        sendBroadcast(Intent(ACTION_STATE_CHANGED).apply { setPackage(packageName) })
    }

    private fun startVpn(action: String) {
        startService(Intent(this, DataGuardVpnService::class.java).setAction(action))
    }

    private fun stopVpn() {
        startService(Intent(this, DataGuardVpnService::class.java).setAction("com.security.citadel.VPN_STOP"))
    }

    private fun notify(text: String) {
        // Reusing NOTIF_ID updates the foreground notification in place instead of adding a second
        // one.
        getSystemService(NotificationManager::class.java).notify(NOTIF_ID, buildNotif(text))
    }

    private fun notifyThreat(
        title: String,
        body: String,
    ) {
        val notification =
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setColor(0xFFB71C1C.toInt())
                .build()
        // The fixed id 3000 means each new threat alert replaces the previous one.
        getSystemService(NotificationManager::class.java)
            .notify(3000, notification)
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    override fun onCreate() {
        super.onCreate()
        isActive = true
        sendStateBroadcast()
        createChannel()
        startForeground(NOTIF_ID, buildNotif("Shield Active: Monitoring Threats"))

        // The managers must be assigned before setupMotionSensor and setupClipboardGuard, which
        // read these lateinit fields.
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        setupMotionSensor()
        setupClipboardGuard()
        
        // File Sentry: watches the Downloads folder
        setupFileSentry()
        
        // Ransomware Monitor: watches external storage
        ransomwareMonitor = RansomwareMonitor(this).apply {
            alertCallback = PackageCallback(this@DataGuardService, 2)
            val root = Environment.getExternalStorageDirectory()
            // A watcher starts only when the external storage root exists and is readable.
            // Otherwise no watcher is attached and isRunning is not set here.
            if (root != null) {
                if (root.exists() && root.canRead()) {
                    val watcher = FileWatcher(this, root.absolutePath)
                    watcher.startWatching()
                    scanner = watcher
                    isRunning = true
                    Log.d("RansomwareMonitor", "Ransomware monitor started on " + root.absolutePath)
                } else {
                    Log.d("RansomwareMonitor", "External storage not readable — skipping ransomware monitor")
                }
            }
        }

        // updateVpnMode runs last, after every watcher exists. stationaryStartMs is still -1 at
        // this point, so the first mode can only be FILTER or NONE.
        connectivityManager.registerNetworkCallback(NetworkRequest.Builder().build(), networkCallback)
        updateVpnMode()
    }

    // ── Clipboard Guard ─────────────────────────────────────────────────────────

    private fun setupClipboardGuard() {
        // The same listener instance is removed in onDestroy.
        clipboardManager.addPrimaryClipChangedListener(clipboardListener)
    }

    // ── File Sentry: download folder watcher ──────────────────────────────────

    private fun setupFileSentry() {
        // The Downloads path is resolved once at creation, and watching begins immediately.
        val downloadPath = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS
        ).absolutePath
        downloadObserver = ApkFileObserver(this, downloadPath).apply {
            startWatching()
        }
    }

    /** Scan [file] against known malicious package/label patterns and notify the user. */
    fun runScanOnFile(file: File) {
        // Every call fetches indicators and runs a full scan. The file is matched afterwards only
        // by absolute path, so a finding for any other file raises no alert.
        val indicators = fetchIndicators(this)
        val findings = ThreatScanner(this, indicators).collectFindings()

        // The finding made from this very archive carries its path.
        val isThreat =
            findings.any { f ->
                f.filePath == file.absolutePath
            }

        if (isThreat) {
            notifyThreat(
                title = "⚠ Malicious File Detected",
                body = "${file.name} is a high-risk threat.",
            )
        }
    }

    private fun showRansomwareNotification(msg: String) {
        // Caps the text at 200 characters plus an ellipsis; a 250-character message shows its
        // first 200 characters followed by "…".
        val short = if (msg.length > 200) msg.take(200) + "…" else msg
        val notification =
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("🔒 Ransomware Alert — Caldalia")
                .setContentText(short)
                .setStyle(NotificationCompat.BigTextStyle().bigText(short))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setAutoCancel(true)
                .build()
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(9001, notification)
    }

    override fun onDestroy() {
        isActive = false
        sendStateBroadcast()
        // Each step here reverses a setup call from onCreate.
        downloadObserver?.stopWatching()
        ransomwareMonitor?.let {
            it.scanner?.stopWatching()
            it.scanner = null
            it.isRunning = false
            Log.d("RansomwareMonitor", "Ransomware monitor stopped")
        }
        sensorManager.unregisterListener(this)
        connectivityManager.unregisterNetworkCallback(networkCallback)
        clipboardManager.removePrimaryClipChangedListener(clipboardListener)
        super.onDestroy()
        // The VPN stop request goes out after super.onDestroy, whatever the current mode.
        stopVpn()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // A null intent, such as on a sticky restart, is not ACTION_STOP, so it re-evaluates the
        // mode.
        if (intent?.action == ACTION_STOP) {
            shutdown()
            return START_NOT_STICKY
        }
        updateVpnMode()
        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent.
        return START_STICKY
    }

    private fun shutdown() {
        // Clearing both switches before stopping means the next start resolves to NONE until a
        // switch is turned back on.
        prefs.edit()
            .putBoolean(PREF_WEB_SHIELD, false)
            .putBoolean(PREF_VAULT_LOCK, false)
            .apply()
        // stopForeground(true) removes the ongoing notification, and stopSelf leads to onDestroy,
        // which unregisters everything and sends the VPN stop.
        stopForeground(true)
        stopSelf()
    }
}
