/*
 * Handles a tap inside a popup menu by closing the popup and running a deferred action. Mode 0
 * does this inline, dismissing before invoking so that the action starts with the popup already
 * gone. Other modes hand the window, the action and the view to MainActivity.dismissMenuAndRun.
 */
package caldalia.ui;

import android.view.View;
import android.widget.PopupWindow;

import com.security.citadel.MainActivity;

import kotlin.jvm.functions.Function0;

public final class PopupActionListener implements View.OnClickListener {

    public final int mode;

    public final PopupWindow window;

    public final Function0<Object> action;

    public PopupActionListener(PopupWindow window, Function0<Object> action, int mode) {
        this.mode = mode;
        this.window = window;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                this.window.dismiss();
                this.action.invoke();
                return;
            default:
                MainActivity.dismissMenuAndRun(this.window, this.action, view);
                return;
        }
    }

}
