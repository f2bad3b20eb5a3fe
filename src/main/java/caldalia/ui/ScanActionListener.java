/*
 * A click handler for the action buttons on one scan finding. Kind 0 and any unlisted kind show
 * the finding's details, and kind 4 opens App Info. Kinds 2 and 3 open the app's settings page
 * with a toast telling the user what to change there. Kind 1 handles uninstalling: it shows a
 * dialog for device admins and system apps, and otherwise tries two uninstall intents before
 * falling back to App Info.
 */
package caldalia.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.util.Failure;
import kotlin.Unit;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.security.citadel.Finding;
import com.security.citadel.ScanResultsActivity;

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
        activity.showFindingDetails(finding);
        return;
        }
        case 1 -> {
        String packageName = finding.getPackageName();
        // Both dialogs hand the package name to ResultsDialogClickListener: kind 1 opens security
        // settings, kind 2 opens App Info.
        boolean isSystemApp = finding.isSystemApp();
        // Device admin is checked before the system flag, so an app that is both gets the
        // remove-admin dialog.
        if (finding.isDeviceAdmin()) {
        new MaterialAlertDialogBuilder(activity).setTitle("⚠️ Remove Device Admin First").setMessage("This app has Device Administrator access, which protects it from being uninstalled.\n\nYou must remove its admin access before you can uninstall it.\n\nTap 'Go to Security Settings' below, remove this app from Device Admin list, then come back to uninstall.").setPositiveButton("Go to Security Settings", new ResultsDialogClickListener(activity, packageName, 1)).setNegativeButton("Cancel", null).show();
        } else if (isSystemApp) {
        new MaterialAlertDialogBuilder(activity).setTitle("System App").setMessage("System apps cannot be fully uninstalled as they are part of Android.\n\nHowever, you can DISABLE them to stop them from running.\n\nTap 'Disable App' to open App Settings.").setPositiveButton("Disable App", new ResultsDialogClickListener(activity, packageName, 2)).setNegativeButton("Cancel", null).show();
        } else {
        // Each attempt stores Unit on success or a Failure holding the thrown exception, and only
        // the Failure type is tested afterwards.
        Object failure;
        try {
        // The data URI is "package:" followed by the name, for example package:com.example.app for
        // a finding with that package.
        activity.startActivity(new Intent("android.intent.action.UNINSTALL_PACKAGE", Uri.parse("package:" + packageName)).putExtra("android.intent.extra.RETURN_RESULT", true));
        failure = Unit.INSTANCE;
        } catch (Throwable th) {
        failure = new Failure(th);
        }
        // If the UNINSTALL_PACKAGE intent could not be started, the DELETE action is tried with
        // the same package URI.
        if (failure instanceof Failure) {
        try {
        activity.startActivity(new Intent("android.intent.action.DELETE", Uri.parse("package:" + packageName)));
        failure = Unit.INSTANCE;
        } catch (Throwable th) {
        failure = new Failure(th);
        }
        // The toast and the App Info screen appear only when both uninstall intents have thrown.
        if (failure instanceof Failure) {
        activity.toast("Cannot uninstall. Opening App Info.");
        activity.openAppInfo(packageName);
        }
        }
        }
        return;
        }
        case 2 -> {
        String packageName = finding.getPackageName();
        try {
        activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + packageName)));
        // This toast shows only if startActivity returned without throwing. Otherwise the catch
        // shows the error toast instead.
        activity.toast("Go to Battery → Background activity → set to Restricted");
        } catch (Throwable th) {
        activity.toast("Cannot open settings for this app");
        }
        return;
        }
        case 3 -> {
        String packageName = finding.getPackageName();
        try {
        activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + packageName)));
        activity.toast("Tap 'Permissions' to manage what this app can access");
        } catch (Throwable th) {
        // Same pattern as kind 2: the guidance toast only on success, and this message when
        // starting the settings screen throws.
        activity.toast("Could not open permission settings");
        }
        return;
        }
        case 4 -> {
        activity.openAppInfo(finding.getPackageName());
        return;
        }
        }
        // Reached only by kinds outside 0 to 4, since every listed case returns first. It repeats
        // the kind 0 behavior.
        activity.showFindingDetails(finding);
        }
public final ScanResultsActivity activity;
public final Finding finding;
}
