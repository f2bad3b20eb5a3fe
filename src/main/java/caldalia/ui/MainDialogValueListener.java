/*
 * A dialog button handler that carries one extra value into a MainActivity action. Kind 0 expects
 * a Slider and saves the vault timer from it. Any other kind expects a VersionInfo and opens its
 * download.
 */
package caldalia.ui;

import android.content.DialogInterface;

import com.google.android.material.slider.Slider;
import com.security.citadel.MainActivity;
import com.security.citadel.VersionInfo;

public final class MainDialogValueListener implements DialogInterface.OnClickListener {
    public final int kind;

public MainDialogValueListener(MainActivity activity, Object value, int kind) {
        this.kind = kind;
        this.activity = activity;
        // The value is typed as Object and cast only in onClick. A value that does not match the
        // kind therefore shows up as a ClassCastException when the button is pressed.
        this.value = value;
        }
@Override
public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
        case 0 -> MainActivity.saveVaultTimer(activity, (Slider) value, dialog, which);
        default -> MainActivity.openUpdateDownload(activity, (VersionInfo) value, dialog, which);
        }
        }
public final MainActivity activity;
public final Object value;
}
