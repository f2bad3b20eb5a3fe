package caldalia.ui;

import android.content.ContextWrapper;
import android.content.pm.PackageInfo;

import com.security.citadel.DataGuardService;
import com.security.citadel.MainActivity;

/**
 * Kind decides both types: 0 takes PackageInfo and 1 takes CallForwardingResult, both with a
 * MainActivity host; any other kind takes a String path with a DataGuardService host.
 */
public final class PackageCallback implements kotlin.jvm.functions.Function1<Object, Object> {
    public final int kind;

public PackageCallback(ContextWrapper host, int kind) {
        this.kind = kind;
        this.host = host;
        }
@Override
public final Object invoke(Object value) {
        switch (this.kind) {
        case 0 -> {
        PackageInfo packageInfo = (PackageInfo) value;
        return MainActivity.startupAppLabelKey((MainActivity) host, packageInfo);
        }
        case 1 -> {
        return MainActivity.onCallForwardingResult((MainActivity) host, (CallForwardingResult) value);
        }
        }
        // RansomwareMonitor.alertCallback reaches this branch with the flagged file path.
        String path = (String) value;
        return DataGuardService.onRansomwareDetected((DataGuardService) host, path);
        }
public final ContextWrapper host;
}
