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

    /**
     * mode 0 runs the points menu action and any other value runs the help action. The delegate's
     * return value is passed back unchanged.
     */
    @Override
    public final Object invoke() {
        int int0 = this.mode;
        MainActivity mainActivity = this.activity;
        MainActivity mainActivity2 = this.secondActivity;
        switch (int0) {
            case 0:
                Object object = MainActivity.runMenuPointsAction(mainActivity, mainActivity2);
                return object;
            default:
                Object object2 = MainActivity.runMenuHelpAction(mainActivity, mainActivity2);
                return object2;
        }
    }

}
