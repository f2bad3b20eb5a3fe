/*
 * Gathers security findings for the device and its apps, then returns them sorted by
 * FindingComparator. Device-level checks run first: root binaries, user-installed CA certificates,
 * ADB, deep-root paths, WiFi and Device Admin count. After that, every installed package goes
 * through analyzePackage's scored signals and two permission-combination checks, and then loose
 * APK files in download folders are parsed and scored with the same analyzePackage logic. All
 * checks append to one list that later checks read to skip duplicates, so their order matters.
 * Signature sets are merged once at construction from the baked-in Indicators and an optional
 * remote feed, and each collectFindings call starts a fresh list.
 */
package caldalia.ui

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.provider.Settings
import com.security.citadel.Finding
import com.security.citadel.Indicators
import com.security.citadel.RemoteIndicators
import com.security.citadel.Severity
import java.io.File
import java.security.MessageDigest

/**
 * Scans the device for threat indicators and returns a list of [Finding]s.
 *
 * The detection database (signatures, combos) lives in [Indicators]; this
 * class orchestrates the checks and turns matches into human-readable,
 * jargon-free explanations.
 */
class ThreatScanner(
    private val context: Context,
    // Optional indicators from a remote feed. Null → scanner falls back to the
    // baked-in Indicators.
    indicators: RemoteIndicators? = null
) {
    /**
     * Cached once and used for every package query, label lookup, launcher check and archive parse
     * below.
     */
    private val packageManager: PackageManager = context.packageManager

    // Signature sets: baked-in + any fetched fresh. Additive only — the feed can
    // only add known-bad entries, never remove the built-ins.
    private val malwarePackages: Set<String> =
        Indicators.KNOWN_MALWARE_PACKAGES + (indicators?.knownPackages ?: emptySet())
    /**
     * Compared by exact string membership against the lowercase hex SHA-256 digests computed in
     * analyzePackage, so feed entries only match when written in that same form.
     */
    private val debugCertHashes: Set<String> =
        setOf(Indicators.AOSP_TEST_KEY_SHA256) +
            (indicators?.aospCertHashes ?: emptySet())
    private val suspiciousPermissions: Set<String> =
        Indicators.SUSPICIOUS_PERMISSIONS + (indicators?.suspiciousPermissions ?: emptySet())

    /** Conventional installer package names considered "from the store". */
    private val trustedInstallers = setOf(
        "com.android.vending", "com.google.android.feedback", "com.amazon.venezia",
        "com.sec.android.app.samsungapps", "com.huawei.appmarket"
    )

    /**
     * WiFi security assessment: flags an open or known-suspicious network
     * when the device is on WiFi and no VPN is active.
     */
    private fun addWifiFindings(findings: MutableList<Finding>) {
        // getNetworkCapabilities returns null when there is no active network; the `== true`
        // comparisons below then make both flags false and the method returns early.
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
        val onWifi = activeNetwork?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        val vpnActive = activeNetwork?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        // Only WiFi is assessed, so on mobile data or with no network this adds nothing.
        if (!onWifi) return

        // A safe cast, so a missing WifiManager gives null and the SSID falls back to an empty
        // string.
        val wifiManager = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as? WifiManager

        val rawSsid = wifiManager?.connectionInfo?.ssid
        // The platform reports SSIDs wrapped in double quotes, so "\"CafeNet\"" becomes CafeNet
        // before matching and display.
        val ssid = rawSsid?.trim('"') ?: ""

        // Open network: the saved configuration of the current network allows
        // key management NONE.
        val info = wifiManager?.connectionInfo
        // Index 0 of allowedKeyManagement is WifiConfiguration.KeyMgmt.NONE. frequency > 0
        // requires a live association. Reading configuredNetworks can throw or return null, and
        // both cases count as not open.
        val isOpenNetwork = if (info != null) {
            try {
                info.frequency > 0 && (wifiManager.configuredNetworks
                    ?.firstOrNull { it.networkId == info.networkId }
                    ?.allowedKeyManagement?.get(0) == true)
            } catch (_: Exception) { false }
        } else false

        // A case-insensitive substring test, so an entry "airport" matches an SSID such as
        // "Free_AIRPORT_WiFi". An empty SSID matches only an empty entry.
        val suspiciousSsid = Indicators.SUSPICIOUS_SSIDS.any { malicious ->
            ssid.contains(malicious, ignoreCase = true)
        }

        // ── Unsafe-transport risk — only reported while no VPN is up ──
        if ((isOpenNetwork || suspiciousSsid) && !vpnActive) {
            // A suspicious name outranks plain openness. Open plus suspicious gives HIGH,
            // suspicious alone gives HIGH, and open alone gives REVIEW.
            val severity = if (suspiciousSsid) Severity.HIGH else Severity.REVIEW
            val explanation = listOf(
                "📡 Connected to ${if (ssid.isNotEmpty()) "\"$ssid\"" else "an open WiFi network"} without VPN protection.",
                "On open or untrusted networks, traffic can potentially be intercepted. Using a VPN adds protection.",
                "➡ What to do: Enable Caldalia's Web Shield (uses a VPN tunnel) or switch to mobile data."
            )
            // Uses the fixed pseudo-package "sys.wifi", so this adds at most one WiFi finding per
            // scan and it cannot clash with a real package name.
            findings.add(
                Finding(
                    packageName = "sys.wifi",
                    appLabel = "Unsafe WiFi Network",
                    severity = severity,
                    reasons = explanation
                )
            )
        }
    }

    /**
     * Run all security checks and return a sorted list of findings.
     */
    fun collectFindings(): List<Finding> {
        // The single accumulator. The deep-root, spyware and ransomware steps query it for entries
        // added earlier, so the sections must keep their order.
        val findings = mutableListOf<Finding>()

        // ── 1. Root access ──
        val rootIndicators = arrayOf("/system/bin/su", "/system/xbin/su", "/sbin/su")
        // Any one of the listed su paths is enough.
        for (path in rootIndicators) {
            if (File(path).exists()) {
                findings.add(Finding(
                    "sys.root", "Device Root Access", Severity.CONFIRMED,
                    listOf(
                        "🚨 This device appears to be rooted — the standard Android security sandbox is disabled.",
                        "On a rooted device, apps may be able to access data that is normally protected.",
                        "➡ What to do: If you didn't root this device yourself, consider a factory reset from Settings."
                    )
                ))
                // Stops after the first hit, so several su binaries still produce one "sys.root"
                // finding.
                break
            }
        }

        // ── 2. MITM certificates ──
        val mitmCerts = runCatching {
            // In AndroidCAStore, user-added certificates have aliases starting with "user:".
            // load(null) must come before aliases(). Any failure inside runCatching yields an
            // empty list, so no finding is added.
            java.security.KeyStore.getInstance("AndroidCAStore").let { ks ->
                ks.load(null); ks.aliases().toList().filter { it.startsWith("user:") }.map { it.substringAfter("user:") }
            }
        }.getOrDefault(emptyList())
        // One finding covers any number of user certificates; the stripped alias names are
        // collected but not placed in the reasons.
        if (mitmCerts.isNotEmpty()) {
            findings.add(Finding(
                "sys.mitm", "Unknown Security Certificate", Severity.HIGH,
                listOf(
                    "⚠️ A user-installed certificate is present on this device.",
                    "Custom certificates can allow network traffic to be inspected. This is sometimes legitimate (for example a work profile), but review it if unexpected.",
                    "➡ What to do: Settings → Security → Certificates → User tab — remove anything you don't recognize."
                )
            ))
        }

        // ── 3. ADB / USB Debugging ──
        if (Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) != 0) {
            // The setting is read with default 0, so a missing value counts as debugging off.
            findings.add(Finding(
                "sys.adb", "USB Debug Mode Active", Severity.REVIEW,
                listOf(
                    "USB Debugging is ON. A computer connected via USB can fully control your phone.",
                    "Only needed by app developers — turn it OFF if you're not developing apps.",
                    "➡ What to do: Settings → Developer Options → USB Debugging → OFF."
                )
            ))
        }

        // ── 3b. Advanced / injection-based root (Magisk, Frida, Xposed) ──
        // We only use filesystem-path signals.
        val deepRootHits = Indicators.ROOT_INDICATORS.filter { File(it).exists() }
        // Every path in ROOT_INDICATORS that exists counts as a hit. The keyword checks below only
        // choose the wording of the reason.
        if (deepRootHits.isNotEmpty()) {
            val hasMagisk  = deepRootHits.any { "magisk" in it.lowercase() }
            val hasFrida   = deepRootHits.any { "frida"  in it.lowercase() }
            val hasXposed  = deepRootHits.any { "xposed" in it.lowercase() }
            val toolLabels = listOfNotNull(
                if (hasMagisk) "Magisk (root manager)" else null,
                if (hasFrida)  "Frida server (runtime exploit tool)" else null,
                if (hasXposed) "Xposed Framework (system hook)" else null
            )
            // When paths match but none contains one of the three keywords, the generic label is
            // used. Two keyword hits produce two labels joined with " + " in the first reason.
            val label = toolLabels.ifEmpty { listOf("root access tools") }
            // Deduplicate: don't add if the basic root check already fired.
            if (findings.none { it.packageName == "sys.root" }) {
                // Added only when section 1 found no su binary, so one rooted device yields one
                // root finding, either "sys.root" or "sys.root.deep".
                findings.add(Finding(
                    packageName = "sys.root.deep",
                    appLabel     = "Advanced Root / Exploit Framework",
                    severity    = Severity.CONFIRMED,
                    reasons = listOf(
                        "🚨 Detected ${label.joinToString(" + ")} on this device.",
                        "These tools can bypass Android's security boundaries, so data that is normally protected may be accessible to other apps.",
                        "➡ If you didn't install these yourself, consider a factory reset from Settings and avoid entering sensitive credentials until then."
                    )
                ))
            }
        }

        // ── 3c. Unsecured / monitored public WiFi ──
        try {
            // Any exception from the WiFi check is swallowed, so a failure there cannot stop the
            // package and APK scans that follow.
            addWifiFindings(findings)
        } catch (_: Exception) { /* WiFi check is best-effort */ }

        // Wrapped lookup: if the package query fails, we degrade to a
        // partial result instead of crashing the process.
        val flags = PackageManager.GET_PERMISSIONS or PackageManager.GET_SERVICES or PackageManager.GET_RECEIVERS or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES)
        // Services and signing data are requested because analyzePackage reads info.services for
        // VPN detection and the signer certificates for hashing.
        val installedPackages = try {
            packageManager.getInstalledPackages(flags)
        } catch (_: Exception) {
            // On failure the per-package loop is skipped, and only device-level and loose-APK
            // findings are returned.
            emptyList()
        }

        // Device Admin + notification-listener packages
        val activeAdminPackages = (context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager)
            ?.activeAdmins?.map { it.packageName }?.toSet() ?: emptySet()

        // More than one simultaneous Device Admin holder is flagged for review.
        run {
            // This counts packages, not admin components, so one app with two admin receivers
            // stays below the > 1 threshold.
            val admins = (context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager)
                ?.activeAdmins
            // Counts distinct packages. Two admin receivers in one app count once (no finding),
            // while two different apps give 2 > 1 and a HIGH finding. A null activeAdmins, which
            // happens when none are active, adds nothing.
            if (admins != null && admins.distinctBy { it.packageName }.size > 1) {
                findings.add(Finding(
                    packageName = "sys.admin.abuse",
                    appLabel     = "Suspicious Device Admin App",
                    severity    = Severity.HIGH,
                    reasons = listOf(
                        "⚠️ More than one app holds Device Administrator privileges.",
                        "Device Admin can prevent uninstall and lock the screen. This is legitimate for some security or work apps, but review anything you don't recognize.",
                        "➡ Settings → Security → Device admin apps — remove anything you don't recognize."
                    )
                ))
            }
        }

        // The setting holds flattened ComponentNames ("package/class") separated by colons.
        // Entries that fail to parse are dropped, and an absent setting gives an empty set.
        val notificationListenerPackages: Set<String> = run {
            Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
                ?.split(":")
                ?.mapNotNull { android.content.ComponentName.unflattenFromString(it)?.packageName }
                ?.toSet() ?: emptySet()
        }

        // Enabled accessibility services — these can read screen content and act
        // on the user's behalf.
        val accessibilityPackages: Set<String> = run {
            // Same colon-separated ComponentName format as the notification listener setting, so
            // it is parsed the same way.
            Settings.Secure.getString(context.contentResolver, "enabled_accessibility_services")
                ?.split(":")
                ?.mapNotNull { android.content.ComponentName.unflattenFromString(it)?.packageName }
                ?.toSet() ?: emptySet()
        }

        // ── 4 & 5. Hash-match + behavior scan ──
        for (info in installedPackages) {
            // Packages without applicationInfo cannot be classified as system or labelled, so they
            // are skipped entirely.
            val appInfo = info.applicationInfo ?: continue
            val isSystem = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
            // A null launch intent means the app has no home-screen entry. This feeds both the
            // skip rule below and analyzePackage's no-launcher signal.
            val hasLauncher = packageManager.getLaunchIntentForPackage(info.packageName) != null

            // System apps that are not known malware are skipped when they have no
            // launcher icon or carry a trusted system prefix; a system app with a
            // home-screen icon and no trusted prefix is analysed.
            if (isSystem && info.packageName !in malwarePackages) {
                // Known-malware system packages bypass both skips, so they still reach the
                // CONFIRMED signature match in analyzePackage.
                if (!hasLauncher) continue
                if (isTrustedSystemPackage(info.packageName)) continue
            }

            // Appended before the combination checks, so those checks can see this package's
            // CONFIRMED or HIGH result.
            val finding = analyzePackage(
                info, appInfo,
                activeAdminPackages, notificationListenerPackages, accessibilityPackages,
                hasLauncher
            )
            if (finding != null) findings.add(finding)

            // ── 5b. Spyware permission combination ──
            val pkg = info.packageName
            // The scanner's own package is never flagged by either combination check.
            if (pkg != context.packageName) {
                val isSystemApp = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                // These messaging apps are exempt from the spyware combination only; the
                // ransomware check below still applies to them.
                val isKnownMsg  = pkg in listOf("com.whatsapp","org.telegram.messenger","com.facebook.orca","com.viber.voip","com.skype.raider","com.snapchat.android","com.instagram.android","org.discord")
                // Apps that declare no permissions at all (null array) skip the combination
                // checks.
                if (!isSystemApp && !isTrustedSystemPackage(pkg) && !isKnownMsg && info.requestedPermissions != null) {
                    val reqPerms = info.requestedPermissions?.toSet() ?: emptySet()
                    // Falls back to the package name when the label cannot be loaded.
                    val appName  = runCatching { packageManager.getApplicationLabel(appInfo).toString() }.getOrDefault(pkg)
                    for (combo in Indicators.SPYWARE_COMBOS) {
                        // A combo matches only when every permission in it is requested. Extra
                        // permissions do not matter.
                        if (combo.all { it in reqPerms }) {
                            // Don't downgrade a CONFIRMED finding
                            val alreadyHigher = findings.any { it.packageName == pkg && it.severity == Severity.CONFIRMED }
                            // Only an existing CONFIRMED entry blocks this. After a HIGH or REVIEW
                            // entry from analyzePackage, a second HIGH entry for the same package
                            // is still added.
                            if (!alreadyHigher) {
                                findings.add(
                                    Finding(pkg, appName, Severity.HIGH, listOf(
                                        "🕵️ Has a broad combination of location, microphone, call and message permissions.",
                                        "Together these could be used to track location and access calls and messages. Some monitoring or parental apps use these legitimately — review if you didn't set it up.",
                                        "➡ If this isn't an app you knowingly installed, consider removing it."
                                    )).withPermissionFlags(
                                        info, notificationListenerPackages, accessibilityPackages
                                    )
                                )
                            }
                            // Stops at the first matching combo, so one app gets at most one
                            // spyware entry however many combos it satisfies.
                            break
                        }
                    }
                }
            }

            // ── 5c. Ransomware permission combination ──
            // Only surface it if the pattern is fully present in combination.
            if (pkg != context.packageName) {
                // Unlike the spyware check, this does not exempt trusted prefixes or the messaging
                // list; only system apps and the scanner itself are skipped.
                val isSystemApp = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                if (!isSystemApp && info.requestedPermissions != null) {
                    val reqPerms = info.requestedPermissions?.toSet() ?: emptySet()
                    val appName  = runCatching { packageManager.getApplicationLabel(appInfo).toString() }.getOrDefault(pkg)
                    for (combo in Indicators.RANSOMWARE_COMBOS) {
                        if (combo.all { it in reqPerms }) {
                            // Skipped when any HIGH or CONFIRMED entry for the package already
                            // exists, including a spyware entry added in the step just above. A
                            // REVIEW entry from analyzePackage does not block it.
                            val alreadyFound = findings.any { it.packageName == pkg && it.severity != Severity.REVIEW }
                            if (!alreadyFound) {
                                findings.add(
                                    Finding(pkg, appName, Severity.HIGH, listOf(
                                        "🔒 Has a permission combination (broad storage access + auto-start + internet) that could be used to modify files.",
                                        "This is common to some backup and file-manager tools, but also to file-locking malware — review whether you trust this app with this access.",
                                        "➡ If you don't recognize this app, consider removing it."
                                    )).withPermissionFlags(
                                        info, notificationListenerPackages, accessibilityPackages
                                    )
                                )
                            }
                            // At most one ransomware entry per app.
                            break
                        }
                    }
                }
            }
        }

        // ── 6. Loose APK scan ──
        val dirs = arrayOf(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Documents"),
            File(Environment.getExternalStorageDirectory(), "Download")
        )
        // On a device the public Download folder and <storage>/Download are one folder: scan it once.
        for (dir in dirs.distinct()) {
            // Each directory is wrapped on its own, so an error in one listing does not discard
            // APKs already found in other directories.
            runCatching {
                // listFiles returns null for a missing or unreadable directory, which simply adds
                // nothing. Subdirectories are not descended into.
                val files = dir.listFiles()
                if (files != null) {
                    // The extension test ignores case, so "Setup.APK" matches. A name without a
                    // dot yields "" and is skipped.
                    for (apk in files.filter { it.name.substringAfterLast('.', "").lowercase() == "apk" }) {
                        scanApkFile(apk)?.let { findings.add(it) }
                    }
                }
            }
            // If a directory listing fails, skip it and keep going — the rest of
            // the scan's results are already collected.
        }

        // Returns a new sorted list; the ordering rule lives in FindingComparator.
        return findings.sortedWith(FindingComparator)
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Package analysis — returns a Finding or null if clean
    // ═══════════════════════════════════════════════════════════════════════

    private fun analyzePackage(
        info: PackageInfo,
        appInfo: ApplicationInfo,
        activeAdmins: Set<String>,
        notifListeners: Set<String>,
        accessibilityPackages: Set<String>,
        hasLauncher: Boolean
    ): Finding? {
        // Returns null when no signal fires. A known-malware match returns early at CONFIRMED;
        // otherwise the severity comes from the summed score.
        val pkg = info.packageName
        // Never analyse ourselves.
        if (pkg == context.packageName) return null

        // Falls back to the package name when the label cannot be loaded, for example for an
        // archive without readable resources.
        val appName = runCatching { packageManager.getApplicationLabel(appInfo).toString() }.getOrDefault(pkg)
        // A null permission array becomes an empty set, so every permission-based signal and flag
        // is false.
        val perms = info.requestedPermissions?.toSet() ?: emptySet()
        val isSystem = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
        val isAdmin = pkg in activeAdmins
        val hasInternet = "android.permission.INTERNET" in perms
        // Any one of the three SMS permissions counts.
        val hasSms = listOf("android.permission.READ_SMS","android.permission.RECEIVE_SMS","android.permission.SEND_SMS").any { it in perms }
        // Taken from the enabled-services setting, not the manifest, so it means the user has
        // actually switched the service on.
        val hasAccessibility = pkg in accessibilityPackages

        // ── Known-malware package match ──
        if (pkg in malwarePackages) {
            // Short-circuits the scoring. A signature match is always CONFIRMED, whatever the
            // app's other signals.
            return Finding(
                pkg, appName, Severity.CONFIRMED,
                listOf(
                    "🚨 This app matches a known-malware signature in Caldalia's threat database.",
                    "➡ We recommend removing it. If it shows unexpected banking or login prompts, don't enter details — contact your bank directly."
                ),
                versionName = info.versionName ?: "",
                installTime = info.firstInstallTime,
                isSystemApp = isSystem, isDeviceAdmin = isAdmin, hasInternet = hasInternet,
                hasCamera = "android.permission.CAMERA" in perms,
                hasMicrophone = "android.permission.RECORD_AUDIO" in perms,
                hasSms = listOf("android.permission.READ_SMS","android.permission.RECEIVE_SMS","android.permission.SEND_SMS").any { it in perms },
                hasFineLocation = "android.permission.ACCESS_FINE_LOCATION" in perms || "android.permission.ACCESS_COARSE_LOCATION" in perms,
                hasContacts   = "android.permission.READ_CONTACTS" in perms,
                hasCallLog    = "android.permission.READ_CALL_LOG" in perms,
                hasCallPhone      = "android.permission.CALL_PHONE" in perms,
                hasPhoneState = "android.permission.READ_PHONE_STATE" in perms,
                hasStorage = listOf("android.permission.READ_EXTERNAL_STORAGE","android.permission.WRITE_EXTERNAL_STORAGE","android.permission.READ_MEDIA_IMAGES").any { it in perms },
                hasOverlay    = "android.permission.SYSTEM_ALERT_WINDOW" in perms,
                hasRequestInstallPkgs = "android.permission.REQUEST_INSTALL_PACKAGES" in perms,
                hasVpnService         = info.services?.any { it.permission == "android.permission.BIND_VPN_SERVICE" } ?: false,
                hasMediaProjection = "android.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION" in perms,
                hasBootReceiver = "android.permission.RECEIVE_BOOT_COMPLETED" in perms,
                hasNotificationAccess = pkg in notifListeners,
                hasAccessibilityAccess = pkg in accessibilityPackages
            )
        }

        // Installer source: getInstallSourceInfo on API 30+, the deprecated
        // getInstallerPackageName below that.
        @Suppress("DEPRECATION")
        val installer: String? = try {
            // API 30 and above; older releases use the deprecated call in the else branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                packageManager.getInstallSourceInfo(pkg).installingPackageName
            } else {
                packageManager.getInstallerPackageName(pkg)
            }
        } catch (_: Exception) {
            // Any failure, such as querying a package that is not installed, gives null, which is
            // then treated as not from a store.
            null
        }
        // True when the installer is null, empty or not in trustedInstallers. An app installed by
        // "com.android.vending" gives false.
        val isNotFromStore = installer.isNullOrEmpty() || installer !in trustedInstallers

        // APK signing certificate hashes
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            // apkContentsSigners on API 28+; the deprecated signatures array below that. Either
            // can be null, which yields no hashes and no debug-key signal.
            info.signingInfo?.apkContentsSigners
        else info.signatures

        // SHA-256 of each signer certificate, as lowercase hex.
        val sigHashes = if (signers == null) emptyList() else {
            // One digest instance is reused. Each digest() call resets it, so hashes of different
            // signers do not mix.
            val digest = MessageDigest.getInstance("SHA-256")
            // Each byte is printed as two lowercase hex digits (for example -1 becomes "ff"),
            // giving a 64-character string per certificate.
            signers.map { sig ->
                digest.digest(sig.toByteArray()).joinToString("") { "%02x".format(it) }
            }
        }
        val debugKeyHits = sigHashes.filter { it in debugCertHashes }

        // Behavioral signals — no keyword blocklist
        var score = 0
        // Every score increment below is paired with a signal, so a non-empty list always means a
        // positive score.
        val signals = mutableListOf<String>()

        if (debugKeyHits.isNotEmpty()) {
            signals.add("⚠️ Signed with a publicly known debug key — a sign of a repackaged or unofficial build. Only keep it if you installed it from a source you trust.")
            // Example: a debug-key signature alone scores 3, which is REVIEW.
            score += 3
        }
        // Accessibility access lets an app read the screen and act for the user;
        // together with SMS access it weighs more.
        if (hasAccessibility) {
            // The heaviest single signal. Accessibility on its own scores 4, which is REVIEW.
            score += 4
            signals.add("🛑 Accessibility access is switched ON for this app — it can read your screen and act on your behalf. Powerful, and a common spyware tool. Turn it off unless you rely on it (e.g. a screen reader).")
            if (hasSms) {
                // Accessibility plus SMS scores 7, which is HIGH even before other signals.
                score += 3   // accessibility + SMS together
                signals.add("📲 It also has SMS access — accessibility + SMS together can capture on-screen content and one-time codes.")
            }
        }
        if (pkg in notifListeners) {
            // Example: notification access alone scores 3 (REVIEW); if the app was also
            // sideloaded, the rule below lifts it to 5 (HIGH).
            score += 3
            signals.add("📬 Notification access is ON — it can read every notification, including messages and login codes. Confirm you enabled this intentionally.")
        }
        if (isAdmin) {
            // An admin that also has notification access and a non-store installer scores 3 + 3 +
            // 2 = 8, one short of CONFIRMED.
            score += 3
            signals.add("🔐 Active Device Administrator — elevated control that resists removal. Uncommon for ordinary apps.")
        }

        // No launcher entry: a non-system app without a trusted prefix and no
        // home-screen icon runs without being visible.
        val noLauncherRisk = !hasLauncher && !isSystem && !isTrustedSystemPackage(pkg)
        // For installed apps that are system, non-launcher apps were already skipped by
        // collectFindings. scanApkFile always passes hasLauncher false, so archives hit this
        // unless they are system or trusted-prefix.
        if (noLauncherRisk) {
            score += 3
            signals.add("👻 No home-screen icon — this app has no launcher entry, so it runs without being visible. Confirm you installed it on purpose.")
        }

        // From-unknown-source only adds to an existing signal, never flags alone.
        if (isNotFromStore && score > 0) {
            // Must run after the signals above and before the two below, because it reads the
            // running score. An app whose only signal is the dropper pattern therefore scores 2,
            // not 4.
            score += 2
            signals.add("📥 Installed from outside the Play Store, so it hasn't passed Google's malware checks — combined with the above, worth a close look.")
        }

        // Dropper / overlay patterns add a small score bump.
        if ("android.permission.REQUEST_INSTALL_PACKAGES" in perms && isNotFromStore) {
            // Needs both the install permission and a non-store installer. Each alone adds
            // nothing.
            score += 2
            signals.add("📦 Can install other apps and came from an unknown source — the pattern used by malware 'droppers'.")
        }
        if ("android.permission.SYSTEM_ALERT_WINDOW" in perms && hasAccessibility) {
            // Requires accessibility to be enabled, so the overlay permission alone never scores.
            score += 2
            signals.add("🪟 Can draw over other apps while holding accessibility access — the toolkit used for overlay/banking fraud.")
        }

        // An app with no signal is clean and produces no finding.
        if (signals.isEmpty()) return null

        // Confirmed: accessibility + SMS on a hidden or sideloaded app, or a
        // score of at least 9. High from 5, otherwise Review.
        val corroborated = (hasAccessibility && hasSms && (noLauncherRisk || isNotFromStore)) || score >= 9
        // Example: accessibility + SMS + notification = 4 + 3 + 3 = 10 ≥ 9 gives CONFIRMED.
        // Accessibility + SMS on a sideloaded app is CONFIRMED through the corroboration rule even
        // though its score is 4 + 3 + 2 = 9 anyway. A score of 5 to 8 gives HIGH, and 1 to 4 gives
        // REVIEW.
        val severity = when {
            corroborated -> Severity.CONFIRMED
            score >= 5 -> Severity.HIGH
            else -> Severity.REVIEW
        }

        // Carries the full permission profile alongside the severity, so the caller can show each
        // permission flag.
        return Finding(
            pkg, appName,
            severity, signals,
            versionName = info.versionName ?: "",
            installTime = info.firstInstallTime,
            isSystemApp = isSystem, isDeviceAdmin = isAdmin, hasInternet = hasInternet,
            hasCamera = "android.permission.CAMERA" in perms,
            hasMicrophone = "android.permission.RECORD_AUDIO" in perms,
            hasSms = listOf("android.permission.READ_SMS","android.permission.RECEIVE_SMS","android.permission.SEND_SMS").any { it in perms },
            hasFineLocation = "android.permission.ACCESS_FINE_LOCATION" in perms || "android.permission.ACCESS_COARSE_LOCATION" in perms,
            hasContacts   = "android.permission.READ_CONTACTS" in perms,
            hasCallLog    = "android.permission.READ_CALL_LOG" in perms,
            hasCallPhone      = "android.permission.CALL_PHONE" in perms,
            hasPhoneState = "android.permission.READ_PHONE_STATE" in perms,
            hasStorage = listOf("android.permission.READ_EXTERNAL_STORAGE","android.permission.WRITE_EXTERNAL_STORAGE","android.permission.READ_MEDIA_IMAGES").any { it in perms },
            hasOverlay    = "android.permission.SYSTEM_ALERT_WINDOW" in perms,
            hasRequestInstallPkgs = "android.permission.REQUEST_INSTALL_PACKAGES" in perms,
            hasVpnService         = info.services?.any { it.permission == "android.permission.BIND_VPN_SERVICE" } ?: false,
            hasMediaProjection = "android.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION" in perms,
            hasBootReceiver = "android.permission.RECEIVE_BOOT_COMPLETED" in perms,
            hasNotificationAccess = pkg in notifListeners,
            hasAccessibilityAccess = pkg in accessibilityPackages
        )
    }

    /**
     * Parses an APK file on storage without installing it and scores it with analyzePackage, using
     * empty admin, listener and accessibility sets.
     */
    private fun scanApkFile(file: File): Finding? {
        val path = file.absolutePath
        val flags = PackageManager.GET_PERMISSIONS or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES)
        // Returns null when the file cannot be parsed as a package, so that file is skipped.
        val info = packageManager.getPackageArchiveInfo(path, flags) ?: return null
        val appInfo = info.applicationInfo ?: return null
        // Pointing both source paths at the archive lets getApplicationLabel in analyzePackage
        // load the label from this file.
        appInfo.sourceDir = file.absolutePath
        appInfo.publicSourceDir = file.absolutePath

        val emptySets = emptySet<String>()
        // With hasLauncher false and empty sets, an archive that is not system or trusted-prefix
        // always gets the no-launcher signal. Analysis still returns null when no signal fires.
        val base = analyzePackage(info, appInfo, emptySets, emptySets, emptySets, false) ?: return null
        // Any flagged archive is reported as HIGH, whatever severity analyzePackage computed, a
        // signature-match CONFIRMED included. The label shows the file name, and filePath lets the
        // caller locate the file.
        return base.copy(
            appLabel = "📁 FILE: ${file.name}",
            severity = Severity.HIGH,
            filePath = file.absolutePath
        )
    }

    /**
     * Holds helpers that need no scanner state.
     */
    companion object {
        /**
         * True if [packageName] starts with one of the trusted system prefixes.
         */
        internal fun isTrustedSystemPackage(packageName: String): Boolean =
            Indicators.TRUSTED_SYSTEM_PREFIXES.any { packageName.startsWith(it) }

        /**
         * Fold the real permission flags of [info] into a finding's fields.
         *
         * Several detections build their [Finding] from scratch, so they would
         * otherwise leave every permission flag at its default (false).
         * Notification and accessibility access are derived from the given
         * package sets.
         *
         * The [Finding]'s own label/severity/explanation are preserved; only the
         * permission data is filled in.
         */
        internal fun Finding.withPermissionFlags(
            info: PackageInfo,
            notificationPackages: Set<String>,
            accessibilityPackages: Set<String>
        ): Finding {
            // A null permission array becomes an empty set, which clears every permission flag.
            val p = info.requestedPermissions?.toSet() ?: emptySet()
            // versionName and installTime keep any value already set and are filled from info only
            // when empty or 0. For example, a finding built with the default installTime 0 takes
            // firstInstallTime. Every permission and access flag is overwritten from info and the
            // given sets.
            return copy(
                versionName = versionName.ifEmpty { info.versionName ?: "" },
                installTime = if (installTime == 0L) info.firstInstallTime else installTime,
                hasInternet = "android.permission.INTERNET" in p,
                hasCamera = "android.permission.CAMERA" in p,
                hasMicrophone = "android.permission.RECORD_AUDIO" in p,
                hasSms = listOf(
                    "android.permission.READ_SMS", "android.permission.RECEIVE_SMS",
                    "android.permission.SEND_SMS"
                ).any { it in p },
                hasFineLocation = "android.permission.ACCESS_FINE_LOCATION" in p ||
                    "android.permission.ACCESS_COARSE_LOCATION" in p,
                hasContacts = "android.permission.READ_CONTACTS" in p,
                hasCallLog = "android.permission.READ_CALL_LOG" in p,
                hasCallPhone = "android.permission.CALL_PHONE" in p,
                hasPhoneState = "android.permission.READ_PHONE_STATE" in p,
                hasStorage = listOf(
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.READ_MEDIA_IMAGES"
                ).any { it in p },
                hasOverlay = "android.permission.SYSTEM_ALERT_WINDOW" in p,
                hasRequestInstallPkgs = "android.permission.REQUEST_INSTALL_PACKAGES" in p,
                hasVpnService = info.services?.any {
                    // VPN capability is detected by a declared service that requires
                    // BIND_VPN_SERVICE, not by a requested permission. info.services is only
                    // populated when the package was queried with GET_SERVICES.
                    it.permission == "android.permission.BIND_VPN_SERVICE"
                } ?: false,
                hasMediaProjection = "android.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION" in p,
                hasBootReceiver = "android.permission.RECEIVE_BOOT_COMPLETED" in p,
                hasNotificationAccess = info.packageName in notificationPackages,
                hasAccessibilityAccess = info.packageName in accessibilityPackages
            )
        }
    }
}
