/*
 * Handles clicks on the welcome screen by mode: 0 and 1 close the activity, 2 and 3 call
 * continueSetup, and any other value moves to the page after currentPage. Each pair runs identical
 * code, so either number of a pair gives the same result.
 */
package caldalia.ui;

import android.view.View;

import com.security.citadel.WelcomeActivity;

public final class WelcomeClickListener implements View.OnClickListener {

    public final int mode;

    public final WelcomeActivity activity;

    public WelcomeClickListener(WelcomeActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                {
                    this.activity.finish();
                    return;
                }
            case 1:
                {
                    this.activity.finish();
                    return;
                }
            case 2:
                {
                    this.activity.continueSetup();
                    return;
                }
            case 3:
                {
                    this.activity.continueSetup();
                    return;
                }
            default:
                // currentPage is read when the click happens, not when the listener is built.
                this.activity.showPage(this.activity.currentPage + 1);
                return;
        }
    }

}
