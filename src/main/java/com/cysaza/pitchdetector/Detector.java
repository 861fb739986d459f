/*
 * Wraps a native library behind static calls: init hands the native side tone frequencies, pairs
 * and audio settings, detect passes it a byte buffer with a length and returns its int result, and
 * terminate ends it. Each public method forwards its arguments unchanged to the matching native
 * method.
 */
package com.cysaza.pitchdetector;

public class Detector {

    static {
        // Runs once when the class is initialized, so the library is loaded before any public
        // method can reach a native one.
        System.loadLibrary("detector");
    }

    private static native int apiDetect(byte[] buffer, int length);

    private static native void apiInit(Object context,
                                       int[] frequencies, int[] pairs,
                                       int frequencyCount, int toneSharePercent,
                                       int silenceLevel, int sampleRate, int ne,
                                       int bestChannelMode, int bitsPerSample);

    public static int detect(byte[] buffer, int length) {
        return apiDetect(buffer, length);
    }

    public static void init(Object context,
                            int[] frequencies, int[] pairs,
                            int frequencyCount, int toneSharePercent,
                            int silenceLevel, int sampleRate, int ne,
                            int bestChannelMode, int bitsPerSample) {
        apiInit(context, frequencies, pairs, frequencyCount, toneSharePercent,
                silenceLevel, sampleRate, ne, bestChannelMode, bitsPerSample);
    }

    private static native void apiTerminate();

    public static void terminate() {
        apiTerminate();
    }
}
