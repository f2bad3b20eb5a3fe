/*
 * Binds a row click for one installed package to a MainActivity handler chosen by mode: 0 for the
 * installed list, 1 for startup apps and any other value for battery usage. The PackageInfo
 * captured at construction is passed to the handler on every click of that row.
 */
package caldalia.ui;

import android.content.pm.PackageInfo;
import android.view.View;

import com.security.citadel.MainActivity;

public final class PackageActionListener implements View.OnClickListener {

    public final int mode;

    public final MainActivity activity;

    public final PackageInfo info;

    public PackageActionListener(MainActivity activity, PackageInfo info, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.info = info;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                MainActivity.onInstalledRowClick(this.activity, this.info, view);
                return;
            case 1:
                MainActivity.onStartupAppRowClick(this.activity, this.info, view);
                return;
            default:
                MainActivity.onBatteryAppRowClick(this.activity, this.info, view);
                return;
        }
    }

}
