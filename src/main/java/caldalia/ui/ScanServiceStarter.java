/*
 * Starts DataGuardService through an explicit intent built from the given context, with no extras
 * attached.
 */
package caldalia.ui;

import android.content.Context;
import android.content.Intent;

import com.security.citadel.DataGuardService;

public final class ScanServiceStarter {

    public static void startScanService(Context context) {
        context.startService(new Intent(context, DataGuardService.class));
    }
}
