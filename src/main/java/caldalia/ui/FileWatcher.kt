/*
 * Watches one directory for created, modified or moved-in files and reports likely ransomware to
 * its RansomwareMonitor owner. Each event is checked in order: suspicious extension, then
 * ransom-note file name, then burst rate, and the first two report and return. The burst counter
 * and its window start are kept on the owner, not on the watcher.
 */
package caldalia.ui

import android.os.FileObserver

class FileWatcher(private val owner: RansomwareMonitor, path: String) :
    FileObserver(path, FileObserver.CREATE or FileObserver.MODIFY or FileObserver.MOVED_TO) {
    override fun onEvent(event: Int, path: String?) {
        // Once the owner is marked alerted, later events are dropped.
        if (path == null || owner.alerted) return
        val lowerPath = path.lowercase()

        if (owner.ransomwareExtensions.any { ext -> lowerPath.endsWith(ext) }) {
            owner.reportRansomware(
                "🔒 RANSOMWARE ALERT: A file was encrypted on your device.\n" +
                    "File: $path\n" +
                    "An app may be actively encrypting your photos and documents!",
            )
            return
        }

        val fileName = path.substringAfterLast('/').uppercase()
        if (owner.ransomNoteNames.any { note -> fileName.contains(note) }) {
            owner.reportRansomware(
                "🔒 RANSOMWARE NOTE DETECTED: A file named '$path' was created.\n" +
                    "This is a classic sign that ransomware has encrypted your files.",
            )
            return
        }

        val now = System.currentTimeMillis()
        // The window restarts after 10 seconds; the 31st change inside one window gives count 31
        // and reports.
        if (now - owner.startTime.get() > 10_000) {
            owner.triggerCount.set(0)
            owner.startTime.set(now)
        }

        val count = owner.triggerCount.incrementAndGet()
        if (count > 30) {
            owner.reportRansomware(
                "⚠️ SUSPICIOUS FILE ACTIVITY: $count file changes detected in 10 seconds.\n" +
                    "This may indicate ransomware encrypting your storage.",
            )
        }
    }
}
