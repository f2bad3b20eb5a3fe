/*
 * A Runnable that runs one MainActivity routine chosen by kind. Kinds 0 to 5 call static helpers,
 * and any other kind refreshes the UI through the instance method updateUiState.
 */
package caldalia.ui;

import com.security.citadel.MainActivity;

public final class MainActivityTask implements Runnable {
    public final int kind;

public MainActivityTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
        }
@Override
public final void run() {
        switch (this.kind) {
        case 0 -> MainActivity.scrollToBatteryCard(activity);
        case 1 -> MainActivity.scanPhotosWorker(activity);
        case 2 -> MainActivity.checkForUpdatesManualWorker(activity);
        case 3 -> MainActivity.prefetchIndicatorsAndUpdates(activity);
        case 4 -> MainActivity.checkForUpdatesPageInBackground(activity);
        case 5 -> MainActivity.performScanWorker(activity);
        // Fallback for every kind outside 0 to 5.
        default -> activity.updateUiState();
        }
        }
public final MainActivity activity;
}
