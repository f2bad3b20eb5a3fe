package com.security.citadel

import java.io.Serializable

/** Indicators from the remote feed, merged by ThreatScanner into its built-in sets. */
data class RemoteIndicators(
    val knownPackages: Set<String>,
    val aospCertHashes: Set<String>,
    val suspiciousPermissions: Set<String>,
    val date: String
) : Serializable
