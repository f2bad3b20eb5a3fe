/*
 * Holds the detection state for one DataGuardService: the known ransomware extensions, a fixed set
 * of ransom note names, a trigger counter with its window start time, and an alert flag.
 * reportRansomware logs the path and forwards it to alertCallback if one is set. Later reports are
 * then ignored until a task posted on the main looper clears the flag and restarts the burst
 * window 60 seconds later.
 */
package caldalia.ui;

import android.os.Handler;
import android.util.Log;

import com.security.citadel.DataGuardService;
import com.security.citadel.Indicators;

import kotlin.collections.SetsKt;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

// ==================== RANSOMWARE MONITOR ====================
public final class RansomwareMonitor {
    public final DataGuardService guardService;
    /**
     * This counter and startTime below form the current burst window. Both are reset together by
     * the delayed task in reportRansomware.
     */
    public final AtomicInteger triggerCount = new AtomicInteger(0);
    public final AtomicLong startTime = new AtomicLong(System.currentTimeMillis());
    public final Set<String> ransomwareExtensions;
    public final Set<String> ransomNoteNames;

    public boolean alerted = false;
    public FileWatcher scanner;
    public boolean isRunning = false;

    public PackageCallback alertCallback;

    public RansomwareMonitor(DataGuardService guardService) {
        this.guardService = guardService;
        this.ransomwareExtensions = Indicators.INSTANCE.getRANSOMWARE_EXTENSIONS();
        this.ransomNoteNames = SetsKt.setOf(new String[]{"README_DECRYPT", "RECOVERY", "HOW_TO_DECRYPT", "HELP_DECRYPT", "DECRYPT_INSTRUCTION", "HOW_TO_RESTORE", "FILES_ENCRYPTED", "ATTENTION!", "YOUR_FILES_ARE_ENCRYPTED", "RANSOM_NOTE", "_README_", "!DECRYPT"});
    }

    public final void reportRansomware(String filePath) {
        // Checking the flag and then setting it stops repeated detections inside the 60 second
        // window from invoking the callback again.
        if (this.alerted) {
            return;
        }
        this.alerted = true;
        Log.w("RansomwareMonitor", filePath);
        // The callback is read into a local so that the null check and the call use the same
        // reference.
        PackageCallback callback = this.alertCallback;
        if (callback != null) {
            callback.invoke(filePath);
        }
        // A new Handler is created on the service's main looper for each alert, so the re-arm runs
        // on the main thread 60000 ms after the alert.
        new Handler(this.guardService.getMainLooper()).postDelayed(() -> {
            // Re-arms the monitor: a later detection alerts again, with a fresh burst window.
            this.alerted = false;
            this.triggerCount.set(0);
            this.startTime.set(System.currentTimeMillis());
        }, 60000L);
    }
}
