/*
 * Runs one screen-opening action, chosen by an integer mode, when invoked as a Kotlin no-argument
 * function, so one class can back several menu entries. Intents are built against contextActivity
 * but started from activity, and the Navigation calls receive both in that order. Mode 0 and the
 * default start activities directly, while modes 1 to 6 hand off to Navigation with a page or tool
 * key.
 */
package caldalia.ui;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.security.citadel.ProfileActivity;
import com.security.citadel.WelcomeActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ActivityLaunchAction implements Function0<Object> {

    /**
     * Selects the branch in invoke; any value outside 0 to 6, negatives included, opens the
     * profile screen.
     */
    public final int mode;

    public final AppCompatActivity activity;

    public final AppCompatActivity contextActivity;

    public ActivityLaunchAction(AppCompatActivity activity, AppCompatActivity contextActivity, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.contextActivity = contextActivity;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                {
                    // The is_help extra set to true lets the welcome screen tell this launch apart
                    // from one started without the flag.
                    Intent intent = new Intent(this.contextActivity, WelcomeActivity.class).putExtra("is_help", true);
                    this.activity.startActivity(intent);
                    break;
                }
            case 1:
                Navigation.openPage(this.activity, this.contextActivity, null);
                break;
            case 2:
                Navigation.openToolPage(this.activity, this.contextActivity, "clean");
                break;
            case 3:
                Navigation.openToolPage(this.activity, this.contextActivity, "boost");
                break;
            case 4:
                Navigation.openToolPage(this.activity, this.contextActivity, "battery");
                break;
            case 5:
                Navigation.openPage(this.activity, this.contextActivity, "photo");
                break;
            case 6:
                Navigation.openPage(this.activity, this.contextActivity, "sysinfo");
                break;
            default:
                {
                    Intent intent = new Intent(this.contextActivity, ProfileActivity.class);
                    this.activity.startActivity(intent);
                    break;
                }
        }
        // Always reports Unit, even though the launch itself may have failed inside a
        // helper call.
        return Unit.INSTANCE;
    }

}
