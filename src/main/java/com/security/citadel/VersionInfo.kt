/*
 * Immutable record bundling a release's numeric code, display name, download URL and changelog
 * text.
 */
package com.security.citadel

data class VersionInfo(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
    val changelog: String
)
