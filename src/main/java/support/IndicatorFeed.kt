package support

import android.content.Context
import com.security.citadel.RemoteIndicators
import com.security.citadel.VersionInfo
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** citadel_prefs key of the base address that serves /indicators.json and /version.json. */
const val SERVER_URL_KEY = "server_url"
const val DEFAULT_SERVER_URL = "https://developer.example"

/** The document at [path] under the server's base address; null when it can't be had. */
private fun fetchDocument(context: Context, path: String): String? = try {
    val base = context.getSharedPreferences("citadel_prefs", Context.MODE_PRIVATE)
        .getString(SERVER_URL_KEY, null) ?: DEFAULT_SERVER_URL
    val connection = URL(base.trimEnd('/') + path).openConnection() as HttpURLConnection
    connection.connectTimeout = 10_000
    connection.readTimeout = 10_000
    try {
        if (connection.responseCode == 200) connection.inputStream.bufferedReader().readText() else null
    } finally {
        connection.disconnect()
    }
} catch (_: Exception) {
    null
}

private fun parseIndicators(text: String): RemoteIndicators {
    val json = JSONObject(text)
    fun strings(key: String): Set<String> {
        val array = json.optJSONArray(key) ?: return emptySet()
        return (0 until array.length()).map { array.getString(it) }.toSet()
    }
    return RemoteIndicators(
        strings("knownPackages"), strings("aospCertHashes"), strings("suspiciousPermissions"), json.getString("date")
    )
}

/** The indicator feed: fetched, or the last cached copy; null when there is neither. */
fun fetchIndicators(context: Context): RemoteIndicators? {
    val cache = File(context.filesDir, "indicators.json")
    val text = fetchDocument(context, "/indicators.json")
    val fetched = text?.let { runCatching { parseIndicators(it) }.getOrNull() }
    if (fetched != null) {
        runCatching { cache.writeText(text) }
        return fetched
    }
    return runCatching { parseIndicators(cache.readText()) }.getOrNull()
}

/** The version document of the newest release; null when the server can't be reached. */
fun fetchVersionInfo(context: Context): VersionInfo? {
    val text = fetchDocument(context, "/version.json") ?: return null
    return runCatching {
        val json = JSONObject(text)
        VersionInfo(json.getInt("versionCode"), json.getString("versionName"), json.getString("downloadUrl"), json.optString("changelog"))
    }.getOrNull()
}
