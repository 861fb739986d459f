package app.camera.util;

import android.util.Log;

public final class Logger {

    /**
     * The untagged methods log under the fixed package tag. The two-argument variants take a
     * caller-supplied tag.
     */
    public final static void error(final String message) {
        Log.e("cysaza.snapremote.camera", message);
    }

    public final static void debug(final String message) {
        Log.d("cysaza.snapremote.camera", message);
    }

    public final static void debug(final String tag, final String message) {
        Log.d(tag, message);
    }

    public final static void log(final String message) {
        Log.i("cysaza.snapremote.camera", message);
    }

    public final static void log(final String tag, final String message) {
        Log.i(tag, message);
    }
}
