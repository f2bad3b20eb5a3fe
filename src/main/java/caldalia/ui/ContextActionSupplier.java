/*
 * Performs one of three actions on a stored context, picked by mode when invoked. Mode 0 opens a
 * web page from an activity, mode 1 returns the notification that
 * DataGuardService.buildPublicNotification builds for the service, and any other mode returns the
 * shared preferences. The target must be the subclass that its branch casts to, or invoke throws
 * ClassCastException.
 */
package caldalia.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import com.security.citadel.DataGuardService;
import com.security.citadel.ProfileActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ContextActionSupplier implements Function0<Object> {

    public final int mode;

    /**
     * Held as a plain ContextWrapper so that one field can carry either an activity or a service;
     * each mode does its own cast.
     */
    public final ContextWrapper target;

    public ContextActionSupplier(ContextWrapper target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                ((AppCompatActivity) this.target)
                        .startActivity(new Intent("android.intent.action.VIEW",
                        Uri.parse("https://developer.example/projects/apps/")));
                return Unit.INSTANCE;
            case 1:
                return DataGuardService.buildPublicNotification((DataGuardService) this.target);
            default:
                // Every caller gets the same "citadel_prefs" file, so keys are shared across the app.
                return ((ProfileActivity) this.target).getSharedPreferences("citadel_prefs", Context.MODE_PRIVATE);
        }
    }

}
