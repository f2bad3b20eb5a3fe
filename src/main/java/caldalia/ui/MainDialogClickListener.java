/*
 * A dialog button handler that forwards the dialog and the clicked button index to a MainActivity
 * action chosen by kind. Kind 0 confirms the data guard VPN, 1 starts a scan, 2 asks for SMS
 * permission and 3 goes to the general button handler. Any other kind confirms the web shield VPN.
 */
package caldalia.ui;

import android.content.DialogInterface;

import com.security.citadel.MainActivity;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;

public MainDialogClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
        }
@Override
public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
        case 0 -> MainActivity.confirmDataGuardVpn(activity, dialog, which);
        case 1 -> MainActivity.startSecurityScan(activity, dialog, which);
        case 2 -> MainActivity.requestSmsPermissionFromDialog(activity, dialog, which);
        case 3 -> MainActivity.onDialogButtonClick(activity, dialog, which);
        default -> MainActivity.confirmWebShieldVpn(activity, dialog, which);
        }
        }
public final MainActivity activity;
}
