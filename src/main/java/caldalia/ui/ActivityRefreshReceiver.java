/*
 * Reacts to any broadcast it is registered for by posting a MainActivity task with mode 6 to the
 * UI thread; the intent's content is ignored.
 */
package caldalia.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.security.citadel.MainActivity;

public final class ActivityRefreshReceiver extends BroadcastReceiver {

    public final MainActivity activity;

    public ActivityRefreshReceiver(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        this.activity.runOnUiThread(new MainActivityTask(this.activity, 6));
    }
}
