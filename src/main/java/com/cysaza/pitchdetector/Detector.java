package com.cysaza.pitchdetector;

/**
 * Thin Java entry point to the native "detector" library; every method forwards unchanged to a
 * native call.
 */
public class Detector {

    static {
        // Runs once when the class is first used, so any call before the library loads fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("detector");
    }

    private static native int apiDetect(byte[] mBuffer, int length);

    private static native void apiInit(Object asset_manager,
                                       int[] vo_config, int[] app_settings,
                                       int sample_rate, int osl_format,
                                       int app_setting_call_path, int np, int ne,
                                       int bestChannelMode, int enableChannelChangeTrackingLength);

    public static int detect(byte[] mBuffer, int length) {
        return apiDetect(mBuffer, length);
    }

    /**
     * All arguments pass through to native code as given; nothing is checked on the Java side.
     */
    public static void init(Object asset_manager,
                            int[] vo_config, int[] app_settings,
                            int sample_rate, int osl_format,
                            int app_setting_call_path, int np, int ne,
                            int bestChannelMode, int enableChannelChangeTrackingLength) {
        apiInit(asset_manager, vo_config, app_settings, sample_rate, osl_format,
                app_setting_call_path, np, ne, bestChannelMode, enableChannelChangeTrackingLength);
    }

    private static native void apiTerminate();

    public static void terminate() {
        apiTerminate();
    }
}
