/*
 * A dialog button handler on the scan results screen that opens system settings for one package.
 * Kind 0, kind 2 and any unlisted kind go straight to the app's info screen. Kind 1 tries the
 * security settings screen first.
 */
package caldalia.ui;

import android.content.DialogInterface;
import android.content.Intent;

import app.util.Failure;
import kotlin.Unit;

import com.security.citadel.ScanResultsActivity;

public final class ResultsDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;

public ResultsDialogClickListener(ScanResultsActivity activity, String packageName, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.packageName = packageName;
        }
@Override
public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
        case 0 -> {
        activity.openAppInfo(packageName);
        }
        case 1 -> {
        // The try block records Unit on success or a Failure wrapping the thrown exception. A
        // Failure means the security settings screen could not be started, for example when no
        // activity resolves the intent, so the app info screen is opened instead.
        Object failure;
        try {
            activity.startActivity(new Intent("android.settings.SECURITY_SETTINGS"));
            failure = Unit.INSTANCE;
        } catch (Throwable th) {
            failure = new Failure(th);
        }
        if (failure instanceof Failure) {
            activity.openAppInfo(packageName);
        }
        }
        default -> {
        activity.openAppInfo(packageName);
        }
        }
        }
public final ScanResultsActivity activity;
public final String packageName;
}
