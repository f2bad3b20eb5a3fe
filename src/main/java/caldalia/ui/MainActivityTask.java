package caldalia.ui;

import com.security.citadel.MainActivity;

/**
 * Kinds 0 to 5 run the named MainActivity routine; any other value refreshes the UI state.
 */
public final class MainActivityTask implements Runnable {
    public final int kind;

public MainActivityTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
        }
@Override
public final void run() {
        // This runs on whatever thread calls run(); the task does no thread switching.
        switch (this.kind) {
        case 0 -> MainActivity.scrollToBatteryCard((com.security.citadel.MainActivity) activity);
        case 1 -> MainActivity.scanPhotosWorker((com.security.citadel.MainActivity) activity);
        case 2 -> MainActivity.checkForUpdatesManualWorker((com.security.citadel.MainActivity) activity);
        case 3 -> MainActivity.prefetchIndicatorsAndUpdates((com.security.citadel.MainActivity) activity);
        case 4 -> MainActivity.checkForUpdatesPageInBackground((com.security.citadel.MainActivity) activity);
        case 5 -> MainActivity.performScanWorker((com.security.citadel.MainActivity) activity);
        default -> ((com.security.citadel.MainActivity) activity).updateUiState();
        }
        }
public final MainActivity activity;
}
