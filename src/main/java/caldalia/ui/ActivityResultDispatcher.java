/*
 * Routes each Activity Result API callback to one static MainActivity handler, chosen by the kind
 * fixed at construction. Kinds 0 and 4 receive an ActivityResult, and every other kind is cast to
 * Boolean. A dispatcher must therefore be registered with a contract whose output type matches its
 * kind.
 */
package caldalia.ui;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.security.citadel.MainActivity;

public final class ActivityResultDispatcher implements ActivityResultCallback<Object> {
    public final int kind;

public ActivityResultDispatcher(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
        }
@Override
public final void onActivityResult(Object result) {
        switch (this.kind) {
        case 0 -> MainActivity.onVpnPermissionResult(activity, (ActivityResult) result);
        case 1 -> MainActivity.onNotificationPermissionResult(activity, (Boolean) result);
        case 2 -> MainActivity.onSmsPermissionResult(activity, (Boolean) result);
        case 3 -> MainActivity.onCallPermissionResult(activity, (Boolean) result);
        case 4 -> MainActivity.onPhotoDeleteResult(activity, (ActivityResult) result);
        // Any kind not listed above lands here. The result is cast to Boolean, so a non-Boolean
        // result throws ClassCastException.
        default -> MainActivity.onMediaPermissionResult(activity, (Boolean) result);
        }
        }
public final MainActivity activity;
}
