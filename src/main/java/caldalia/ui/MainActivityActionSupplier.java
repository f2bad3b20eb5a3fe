/*
 * Defers one of two MainActivity menu actions until invoke, then returns whatever the chosen
 * static handler returns: mode 0 runs the points action and any other mode the help action. Both
 * MainActivity references are passed to the handler in their stored order.
 */
package caldalia.ui;

import com.security.citadel.MainActivity;

import kotlin.jvm.functions.Function0;

public final class MainActivityActionSupplier implements Function0<Object> {

    public final int mode;

    public final MainActivity activity;

    public final MainActivity secondActivity;

    public MainActivityActionSupplier(MainActivity activity, MainActivity secondActivity, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.secondActivity = secondActivity;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return MainActivity.runMenuPointsAction(this.activity, this.secondActivity);
            default:
                return MainActivity.runMenuHelpAction(this.activity, this.secondActivity);
        }
    }

}
