package app.camera.util;

public class YuvConverter {

    // Converts a semi-planar YUV 4:2:0 frame into ARGB pixels.
    public static void yuv420spToArgb(int[] buffer, byte[] yuv, int width, int height) {
        // Expected layout: width*height luma bytes, then one interleaved chroma pair per 2x2
        // block. For 640x480 that is 307200 + 153600 = 460800 bytes.
        final int frameSize = width * height;

        if (buffer == null) {
            throw new NullPointerException("buffer out is null");
        }
        if (buffer.length < frameSize) {
            throw new IllegalArgumentException("buffer out size " + buffer.length
                    + " < minimum " + frameSize);
        }
        if (yuv == null) {
            throw new NullPointerException("buffer 'yuv' is null");
        }
        int yuvLength = frameSize * 3 / 2;
        if (yuv.length < yuvLength) {
            throw new IllegalArgumentException("buffer yuv size " + yuv.length
                    + " < minimum " + yuvLength);
        }

        int g = 0;
        int r = 0;
        int b = 0;
        int y = 0;
        for (int j = 0, yp = 0; j < height; j++) {
            // Each chroma row serves two luma rows, hence j >> 1. A row of pairs takes width
            // bytes.
            int uvp = frameSize + (j >> 1) * width;
            int u = 0;
            int v = 0;
            for (int i = 0; i < width; i++, yp++) {
                y = yuv[yp];
                if (y < 0) {
                    y += 0x100;
                }

                // A chroma pair is read on even columns and reused for the odd column that
                // follows. NV21 puts V before U, so u holds the red difference and v the blue one.
                if ((i & 1) != 1) {
                    u = yuv[uvp++];
                    if (u < 0) {
                        u += 0x80;
                    } else {
                        u -= 0x80;
                    }
                    v = yuv[uvp++];
                    if (v < 0) {
                        v += 0x80;
                    } else {
                        v -= 0x80;
                    }
                }

                // The shift sums approximate fixed multipliers. Here v is multiplied by 1 + 1/2 +
                // 1/4 + 1/64 = 1.765625.
                b = y + v + (v >> 1) + (v >> 2) + (v >> 6);
                if (b < 0) {
                    b = 0;
                } else if (b > 0xff) {
                    b = 0xff;
                }

                g = y - (v >> 2) - (v >> 4) - (v >> 5) - (u >> 1) - (u >> 3) - (u >> 4) - (u >> 5);
                if (g < 0) {
                    g = 0;
                } else if (g > 0xff) {
                    g = 0xff;
                }

                // Here u is multiplied by 1 + 1/4 + 1/8 + 1/32 = 1.40625.
                r = y + u + (u >> 2) + (u >> 3) + (u >> 5);
                if (r < 0) {
                    r = 0;
                } else if (r > 0xff) {
                    r = 0xff;
                }

                // Alpha is fixed at 0xff. Clamping each channel to 0..255 keeps the additions from
                // carrying into the next channel.
                buffer[yp] = 0xff000000 + (r << 16) + (g << 8) + b;
            }
        }
    }
}
