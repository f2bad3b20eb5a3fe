/*
 * Delivers version details to MainActivity as a Runnable: mode 0 shows them as manual update info
 * and any other mode shows them on the update page. The activity and the VersionInfo are captured
 * at construction and passed on unchanged.
 */
package caldalia.ui;

import com.security.citadel.MainActivity;
import com.security.citadel.VersionInfo;

public final class VersionInfoTask implements Runnable {

    public final int mode;

    public final MainActivity activity;

    public final VersionInfo info;

    public VersionInfoTask(MainActivity activity, VersionInfo info, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.info = info;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.showManualUpdateInfo(this.activity, this.info);
                return;
            default:
                MainActivity.showUpdatePageInfo(this.activity, this.info);
                return;
        }
    }

}
