/*
 * Carries up to three untyped arguments into a Runnable and, when run, casts them to the types
 * that the chosen handler needs. Mode 0 applies a background poll result to MainActivity, and
 * every other mode hands a package event to PackageReceiver. Arguments of the wrong type surface
 * only at run time, as a ClassCastException.
 */
package caldalia.ui;

import android.content.Context;

import com.security.citadel.MainActivity;
import com.security.citadel.PackageReceiver;
import com.security.citadel.RemoteIndicators;
import com.security.citadel.VersionInfo;

public final class ReceiverActionTask implements Runnable {

    public final int mode;

    public final Object first;

    public final Object second;

    public final Object third;

    public ReceiverActionTask(Object first, Object second, Object third, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.applyBackgroundPollResult((MainActivity)this.first, (RemoteIndicators)this.second, (VersionInfo)this.third);
                return;
            default:
                PackageReceiver.handlePackageEvent((PackageReceiver)this.first, (Context)this.second, (String)this.third);
                return;
        }
    }

}
