package caldalia.ui;

import android.content.DialogInterface;
import android.content.Intent;

import app.util.Failure;
import kotlin.Unit;

import com.security.citadel.ScanResultsActivity;

/**
 * Kind 1 opens security settings; kind 0 and any other value open App Info for packageName.
 */
public final class ResultsDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;

public ResultsDialogClickListener(ScanResultsActivity activity, String packageName, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.packageName = packageName;
        }
@Override
public final void onClick(android.content.DialogInterface dialog, int which) {
        switch (this.kind) {
        case 0 -> {
        // Reads a static field so ScanResultsActivity is initialized before use.
        int i = ScanResultsActivity.classInitToken;
        com.security.citadel.ScanResultsActivity scanResultsActivity = (com.security.citadel.ScanResultsActivity) activity;
        scanResultsActivity.openAppInfo((String) packageName);
        }
        // Arrow cases do not fall through, so kind 0 does not reach this branch.
        case 1 -> {
        int i = ScanResultsActivity.classInitToken;
        com.security.citadel.ScanResultsActivity scanResultsActivity = (com.security.citadel.ScanResultsActivity) activity;
        Object failure;
        try {
            scanResultsActivity.startActivity(new Intent("android.settings.SECURITY_SETTINGS"));
            failure = Unit.INSTANCE;
        } catch (Throwable th) {
            failure = new Failure(th);
        }
        // When security settings cannot be opened, App Info is the fallback, so the user still
        // reaches a screen for the package.
        if (failure instanceof Failure) {
            scanResultsActivity.openAppInfo((String) packageName);
        }
        }
        default -> {
        int i = ScanResultsActivity.classInitToken;
        com.security.citadel.ScanResultsActivity scanResultsActivity = (com.security.citadel.ScanResultsActivity) activity;
        scanResultsActivity.openAppInfo((String) packageName);
        }
        }
        }
public final ScanResultsActivity activity;
public final String packageName;
}
