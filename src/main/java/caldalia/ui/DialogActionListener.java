/*
 * Routes a dialog button press to one of two MainActivity handlers chosen by mode, passing the
 * stored message along with the dialog and the index of the pressed button.
 */
package caldalia.ui;

import android.content.DialogInterface;

import com.security.citadel.MainActivity;

public final class DialogActionListener implements DialogInterface.OnClickListener {

    public final int mode;

    public final MainActivity activity;

    /**
     * Passed unchanged to whichever handler runs; mode 0 goes to the uninstall security-settings
     * path and every other mode to app info.
     */
    public final String message;

    public DialogActionListener(MainActivity activity, String message, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                MainActivity.openSecuritySettingsForUninstall(this.activity, this.message, dialogInterface, which);
                return;
            default:
                MainActivity.openAppInfoFromDialog(this.activity, this.message, dialogInterface, which);
                return;
        }
    }

}
