/*
 * Forwards every primary clipboard change to DataGuardService's static clipboard logging hook and
 * keeps no state of its own.
 */
package caldalia.ui;

import android.content.ClipboardManager;

import com.security.citadel.DataGuardService;

public final class ClipboardChangeListener implements ClipboardManager.OnPrimaryClipChangedListener {
    @Override
    public final void onPrimaryClipChanged() {
        DataGuardService.logClipboardMonitoring();
    }
}
