/*
 * A serializable record of one scanned app's verdict: identity, severity and the reasons behind
 * it, plus flags for each sensitive capability the app holds. As a data class, equality and copies
 * cover every field.
 */
package com.security.citadel

import java.io.Serializable

/**
 * Only packageName, appLabel, severity and reasons are required. Every other field defaults to
 * null, an empty string, zero or false, so callers set only what they observed.
 */
data class Finding(
    val packageName: String,
    val appLabel: String,
    val severity: Severity,
    val reasons: List<String>,
    val filePath: String? = null,
    val versionName: String = "",
    val installTime: Long = 0L,
    val isSystemApp: Boolean = false,
    val isDeviceAdmin: Boolean = false,
    val hasInternet: Boolean = false,
    val hasCamera: Boolean = false,
    val hasMicrophone: Boolean = false,
    val hasSms: Boolean = false,
    val hasFineLocation: Boolean = false,
    val hasContacts: Boolean = false,
    val hasCallLog: Boolean = false,
    val hasCallPhone: Boolean = false,
    val hasPhoneState: Boolean = false,
    val hasStorage: Boolean = false,
    val hasOverlay: Boolean = false,
    val hasRequestInstallPkgs: Boolean = false,
    val hasVpnService: Boolean = false,
    val hasMediaProjection: Boolean = false,
    val hasBootReceiver: Boolean = false,
    val hasNotificationAccess: Boolean = false,
    val hasAccessibilityAccess: Boolean = false
) : Serializable
