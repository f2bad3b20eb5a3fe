package caldalia.ui;

import android.view.View;

import com.security.citadel.WelcomeActivity;

import java.util.List;

/**
 * Handles several welcome-screen buttons with one class. mode picks the action and is fixed when
 * the listener is built.
 */
public final class WelcomeClickListener implements View.OnClickListener {

    public final int mode;

    public final WelcomeActivity activity;

    public WelcomeClickListener(WelcomeActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        WelcomeActivity activity = this.activity;
        // Modes 0 and 1 close the screen, and 2 and 3 continue setup. Any other value advances one
        // page, so an unexpected mode never closes the screen.
        switch (mode) {
            case 0:
                {
                    List pages = WelcomeActivity.pages;
                    activity.finish();
                    return;
                }
            case 1:
                {
                    List pages = WelcomeActivity.pages;
                    activity.finish();
                    return;
                }
            case 2:
                {
                    List pages = WelcomeActivity.pages;
                    activity.continueSetup();
                    return;
                }
            case 3:
                {
                    List pages = WelcomeActivity.pages;
                    activity.continueSetup();
                    return;
                }
            default:
                // Example: with currentPage 2 this requests page 3. Any range check on the page
                // number is left to showPage.
                activity.showPage(activity.currentPage + 1);
                return;
        }
    }

}
