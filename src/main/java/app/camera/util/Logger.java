package app.camera.util;

import android.util.Log;

public final class Logger {

    /**
     * The untagged methods log under the fixed package tag. The debug and Tagged variants take a
     * caller-supplied tag.
     */
    public final static void logError(final String message) {
        Log.e("cysaza.snapremote.camera", message);
    }

    public final static void logDebug(final String tag, final String message) {
        Log.d(tag, message);
    }

    public final static void logInfo(final String message) {
        Log.i("cysaza.snapremote.camera", message);
    }

    public final static void logInfoTagged(final String tag, final String message) {
        Log.i(tag, message);
    }
}
