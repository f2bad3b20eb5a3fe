/*
 * Supplies a value from MainActivity as a Kotlin Function0, with the value chosen by kind. Kind 0
 * yields the citadel prefs, and kinds 1 to 7 call the menu actions in the order listed. Any other
 * kind falls through to opening the website. Each invoke repeats the call, and this class does not
 * store the result.
 */
package caldalia.ui;

import com.security.citadel.MainActivity;

import kotlin.jvm.functions.Function0;

public final class ActivityValueProvider implements Function0<Object> {
    public final int kind;

public ActivityValueProvider(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
        }
@Override
public final Object invoke() {
        switch (this.kind) {
        case 0 -> {
        return MainActivity.getCitadelPrefs(activity);
        }
        case 1 -> {
        return MainActivity.menuProtect(activity);
        }
        case 2 -> {
        return MainActivity.menuClean(activity);
        }
        case 3 -> {
        return MainActivity.menuBoost(activity);
        }
        case 4 -> {
        return MainActivity.menuBattery(activity);
        }
        case 5 -> {
        return MainActivity.menuPhotoCleanup(activity);
        }
        case 6 -> {
        return MainActivity.menuSystemInfo(activity);
        }
        case 7 -> {
        return MainActivity.menuCheckUpdates(activity);
        }
        }
        // Reached by every kind outside 0 to 7, negative values included.
        return MainActivity.menuOpenWebsite(activity);
        }
public final MainActivity activity;
}
