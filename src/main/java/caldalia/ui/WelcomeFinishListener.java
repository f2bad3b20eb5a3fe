package caldalia.ui;

import android.view.View;

import com.security.citadel.WelcomeActivity;

import java.util.List;

public final class WelcomeFinishListener implements View.OnClickListener {

    /**
     * true makes every click close the welcome screen; false makes every click advance one page.
     */
    public final boolean finishOnClick;

    public final WelcomeActivity activity;

    public WelcomeFinishListener(boolean finishOnClick, WelcomeActivity activity) {
        this.finishOnClick = finishOnClick;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        boolean finishOnClick = this.finishOnClick;
        WelcomeActivity activity = this.activity;
        if (finishOnClick) {
            List pages = WelcomeActivity.pages;
            activity.finish();
            return;
        }
        // Example: from page 0 this requests page 1. Page bounds are handled by showPage, not
        // here.
        activity.showPage(activity.currentPage + 1);
    }

}
