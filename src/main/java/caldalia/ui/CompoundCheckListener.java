/*
 * Relays switch toggles to MainActivity. Kind 0 goes to the web shield handler and kind 1 to the
 * data guard handler, each passing on the button and its new checked state.
 */
package caldalia.ui;

import android.view.KeyEvent;
import android.widget.CompoundButton;

import com.security.citadel.MainActivity;

/**
 * Kind 0 or 1 needs host to be a MainActivity; any other kind does nothing.
 */
public final class CompoundCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;

public CompoundCheckListener(KeyEvent.Callback host, int kind) {
        this.kind = kind;
        this.host = host;
        }
@Override
public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (this.kind) {
        // The host is kept as a KeyEvent.Callback and cast only here. A host of the wrong type
        // therefore fails with ClassCastException at the first toggle, not at construction.
        case 0 -> MainActivity.onWebShieldSwitched((MainActivity) host, button, isChecked);
        case 1 -> MainActivity.onDataGuardSwitched((MainActivity) host, button, isChecked);
        }
        }
public final KeyEvent.Callback host;
}
