/*
 * Maps a mode number to one of thirteen MainActivity static click handlers, so one listener class
 * serves many cards and buttons on the main screen. Each handler receives the activity and the
 * clicked view, and the listener keeps no state beyond these two fields.
 */
package caldalia.ui;

import android.view.View;

import com.security.citadel.MainActivity;

public final class MainActivityClickListener implements View.OnClickListener {

    /**
     * Fixed at construction. Values 0 to 11 select a specific handler, and any other value,
     * negatives included, falls through to the settings card handler.
     */
    public final int mode;

    public final MainActivity activity;

    public MainActivityClickListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Each case returns right after its call, so only one handler runs per click.
        switch (this.mode) {
            case 0:
                MainActivity.onBatteryGoalCardClick(this.activity, view);
                return;
            case 1:
                MainActivity.onBoostPrimaryActionClick(this.activity, view);
                return;
            case 2:
                MainActivity.onBoostSecondaryActionClick(this.activity, view);
                return;
            case 3:
                MainActivity.onBoostTertiaryActionClick(this.activity, view);
                return;
            case 4:
                MainActivity.onNetworkShieldPrimaryClick(this.activity, view);
                return;
            case 5:
                MainActivity.onNetworkShieldSecondaryClick(this.activity, view);
                return;
            case 6:
                MainActivity.onNetworkShieldTertiaryClick(this.activity, view);
                return;
            case 7:
                MainActivity.onVaultCardClick(this.activity, view);
                return;
            case 8:
                MainActivity.onCleanActionCardClick(this.activity, view);
                return;
            case 9:
                MainActivity.onProfileCardClick(this.activity, view);
                return;
            case 10:
                MainActivity.clearCacheClick(this.activity, view);
                return;
            case 11:
                MainActivity.openAppsSettings(this.activity, view);
                return;
            default:
                MainActivity.onSettingsActionCardClick(this.activity, view);
                return;
        }
    }

}
