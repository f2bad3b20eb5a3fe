package caldalia.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.util.Failure;
import kotlin.Unit;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.security.citadel.Finding;
import com.security.citadel.ScanResultsActivity;

/**
 * Kind picks the action: 0 details, 1 uninstall, 2 battery settings, 3 permission settings, 4 App
 * Info; other values show details.
 */
public final class ScanActionListener implements View.OnClickListener {
    public final int kind;

public ScanActionListener(ScanResultsActivity activity, Finding finding, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.finding = finding;
        }
@Override
public final void onClick(View view) {
        switch (this.kind) {
        case 0 -> {
        // Reads a static field so ScanResultsActivity is initialized before use.
        int i = ScanResultsActivity.classInitToken;
        ((ScanResultsActivity) activity).showFindingDetails((com.security.citadel.Finding) finding);
        return;
        }
        // The device-admin check comes first, because such an app cannot be uninstalled until its
        // admin access is removed, system app or not.
        case 1 -> {
        int i = ScanResultsActivity.classInitToken;
        com.security.citadel.ScanResultsActivity scanResultsActivity = (com.security.citadel.ScanResultsActivity) activity;
        String packageName = ((Finding) finding).getPackageName();
        // Both dialogs hand the package name to ResultsDialogClickListener: kind 1 opens security
        // settings, kind 2 opens App Info.
        boolean isSystemApp = ((Finding) finding).isSystemApp();
        if (((Finding) finding).isDeviceAdmin()) {
        new MaterialAlertDialogBuilder(scanResultsActivity).setTitle((CharSequence) "⚠️ Remove Device Admin First").setMessage((CharSequence) "This app has Device Administrator access, which protects it from being uninstalled.\n\nYou must remove its admin access before you can uninstall it.\n\nTap 'Go to Security Settings' below, remove this app from Device Admin list, then come back to uninstall.").setPositiveButton((CharSequence) "Go to Security Settings", (DialogInterface.OnClickListener) new ResultsDialogClickListener(scanResultsActivity, packageName, 1)).setNegativeButton((CharSequence) "Cancel", (DialogInterface.OnClickListener) null).show();
        } else if (isSystemApp) {
        new MaterialAlertDialogBuilder(scanResultsActivity).setTitle((CharSequence) "System App").setMessage((CharSequence) "System apps cannot be fully uninstalled as they are part of Android.\n\nHowever, you can DISABLE them to stop them from running.\n\nTap 'Disable App' to open App Settings.").setPositiveButton((CharSequence) "Disable App", (DialogInterface.OnClickListener) new ResultsDialogClickListener(scanResultsActivity, packageName, 2)).setNegativeButton((CharSequence) "Cancel", (DialogInterface.OnClickListener) null).show();
        } else {
        // Fallback chain: UNINSTALL_PACKAGE, then DELETE, then App Info with a toast; each next
        // step runs only when the check on the previous attempt's result is non-null.
        Object failure;
        try {
        // RETURN_RESULT asks the installer to report the outcome back to the caller.
        scanResultsActivity.startActivity(new Intent("android.intent.action.UNINSTALL_PACKAGE", Uri.parse("package:" + packageName)).putExtra("android.intent.extra.RETURN_RESULT", true));
        failure = Unit.INSTANCE;
        } catch (Throwable th) {
        failure = new Failure(th);
        }
        if (failure instanceof Failure) {
        try {
        scanResultsActivity.startActivity(new Intent("android.intent.action.DELETE", Uri.parse("package:" + packageName)));
        failure = Unit.INSTANCE;
        } catch (Throwable th) {
        failure = new Failure(th);
        }
        if (failure instanceof Failure) {
        scanResultsActivity.toast("Cannot uninstall. Opening App Info.");
        scanResultsActivity.openAppInfo(packageName);
        }
        }
        }
        return;
        }
        // The toast shows only when startActivity returns without throwing.
        case 2 -> {
        int i = ScanResultsActivity.classInitToken;
        com.security.citadel.ScanResultsActivity scanResultsActivity = (com.security.citadel.ScanResultsActivity) activity;
        String packageName = ((com.security.citadel.Finding) finding).getPackageName();
        try {
        scanResultsActivity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + packageName)));
        scanResultsActivity.toast("Go to Battery → Background activity → set to Restricted");
        } catch (Throwable th) {
        if (new Failure(th) instanceof Failure) {
        scanResultsActivity.toast("Cannot open settings for this app");
        }
        }
        return;
        }
        // Same settings screen as kind 2; only the guidance and failure toasts differ.
        case 3 -> {
        int i = ScanResultsActivity.classInitToken;
        com.security.citadel.ScanResultsActivity scanResultsActivity = (com.security.citadel.ScanResultsActivity) activity;
        String packageName = ((com.security.citadel.Finding) finding).getPackageName();
        try {
        scanResultsActivity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + packageName)));
        scanResultsActivity.toast("Tap 'Permissions' to manage what this app can access");
        } catch (Throwable th) {
        if (new Failure(th) instanceof Failure) {
        scanResultsActivity.toast("Could not open permission settings");
        }
        }
        return;
        }
        case 4 -> {
        int i = ScanResultsActivity.classInitToken;
        ((ScanResultsActivity) activity).openAppInfo(((Finding) finding).getPackageName());
        return;
        }
        }
        // Each case above returns, so this runs only for kinds outside 0 to 4.
        int i2 = ScanResultsActivity.classInitToken;
        ((ScanResultsActivity) activity).showFindingDetails((Finding) finding);
        }
public final ScanResultsActivity activity;
public final Finding finding;
}
