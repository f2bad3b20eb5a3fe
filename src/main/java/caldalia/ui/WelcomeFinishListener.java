/*
 * Drives a two-way welcome screen button: when finishOnClick is true a tap closes the activity,
 * otherwise it shows the page after the current one, read at click time.
 */
package caldalia.ui;

import android.view.View;

import com.security.citadel.WelcomeActivity;

public final class WelcomeFinishListener implements View.OnClickListener {

    public final boolean finishOnClick;

    public final WelcomeActivity activity;

    public WelcomeFinishListener(boolean finishOnClick, WelcomeActivity activity) {
        this.finishOnClick = finishOnClick;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (this.finishOnClick) {
            this.activity.finish();
            return;
        }
        this.activity.showPage(this.activity.currentPage + 1);
    }

}
