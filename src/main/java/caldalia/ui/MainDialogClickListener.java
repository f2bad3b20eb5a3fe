package caldalia.ui;

import android.content.DialogInterface;

import com.security.citadel.MainActivity;

/**
 * Kinds 0 to 3 map to the listed actions; any other value confirms the Web Shield VPN.
 */
public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;

public MainDialogClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
        }
@Override
public final void onClick(DialogInterface dialog, int which) {
        // The dialog and the button index go through unchanged.
        switch (this.kind) {
        case 0 -> com.security.citadel.MainActivity.confirmDataGuardVpn((com.security.citadel.MainActivity) activity, dialog, which);
        case 1 -> com.security.citadel.MainActivity.startSecurityScan((com.security.citadel.MainActivity) activity, dialog, which);
        case 2 -> com.security.citadel.MainActivity.requestSmsPermissionFromDialog((com.security.citadel.MainActivity) activity, dialog, which);
        case 3 -> com.security.citadel.MainActivity.onDialogButtonClick((com.security.citadel.MainActivity) activity, dialog, which);
        default -> com.security.citadel.MainActivity.confirmWebShieldVpn((com.security.citadel.MainActivity) activity, dialog, which);
        }
        }
public final MainActivity activity;
}
