package caldalia.ui;

import android.os.FileObserver;

import com.security.citadel.DataGuardService;

import java.io.File;

public final class ApkFileObserver extends FileObserver {
    public final String path;
    public final DataGuardService service;

    public ApkFileObserver(DataGuardService service, String path) {
        // One new file can raise both events, so runScanOnFile may run more than once for it.
        super(path, FileObserver.CREATE | FileObserver.CLOSE_WRITE);
        this.path = path;
        this.service = service;
    }

    @Override
    public final void onEvent(int event, String path) {
        File file;
        // path is relative to the watched directory and is null for events on the directory
        // itself.
        if (path == null) return;
        // Only file names ending in ".apk" are scanned; all other files in the directory are
        // ignored.
        if (!kotlin.text.StringsKt.endsWith(path, ".apk", true)) return;
        file = new File(this.path, path);
        this.service.runScanOnFile(file);
    }
}
