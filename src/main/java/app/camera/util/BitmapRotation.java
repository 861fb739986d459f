/*
 * Turns the default display's rotation constant into degrees, and rotates (and optionally mirrors)
 * a bitmap about its center. The two rotateBitmap overloads share one path, and the two-argument
 * one passes mirror as false. When a new bitmap is made, the source bitmap is recycled, so callers
 * must keep using the returned bitmap and not the one they passed in.
 */
package app.camera.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class BitmapRotation {

    /**
     * Maps ROTATION_0 through ROTATION_270 to 0, 90, 180 or 270 degrees, and any other value to 0.
     * On builds older than FROYO the value comes from getOrientation.
     */
    public static int getDisplayRotation(Context context) {
        int rotation;
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            rotation = display.getRotation();
        } else {
            rotation = display.getOrientation();
        }
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
        return 0;
    }

    public static Bitmap rotateBitmap(Bitmap source, int rotation) {
        return rotateBitmap(source, rotation, false);
    }

    /**
     * Returns the source unchanged when rotation is 0 and mirror is false, or when source is null.
     * With mirror set, (rotation + 360) % 360 must be 0, 90, 180 or 270, so -90 passes as 270
     * while 45 throws.
     */
    public static Bitmap rotateBitmap(Bitmap source, int rotation, boolean mirror) {
        if (rotation != 0 || mirror) {
            if (source == null) {
                return null;
            }
            Matrix matrix = new Matrix();
            matrix.setRotate(rotation, source.getWidth() / 2f, source.getHeight() / 2f);

            if (mirror) {
                // Scaling x by -1 flips the image into negative x, and translating by the width
                // after rotation shifts it back. For a 400x300 source at 90 degrees that width is
                // 300.
                matrix.postScale(-1, 1);
                int rotatedWidth;
                int degrees = (rotation + 360) % 360;
                switch (degrees) {
                    case 0:
                    case 180:
                        rotatedWidth = source.getWidth();
                        break;
                    case 90:
                    case 270:
                        rotatedWidth = source.getHeight();
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid degrees=" + degrees);
                }
                matrix.postTranslate(rotatedWidth, 0);
            }

            Bitmap dest = null;
            try {
                dest = Bitmap.createBitmap(source, 0, 0,
                        source.getWidth(), source.getHeight(), matrix, true);
                // createBitmap may hand back the source itself, so the source is recycled only
                // when a different bitmap came back.
                if (source != dest) {
                    source.recycle();
                    source = dest;
                }
            } catch (OutOfMemoryError ex) {
                // keep the unrotated bitmap
            }
        }
        // After an OutOfMemoryError, source is still the original bitmap, unrotated and not
        // recycled.
        return source;
    }
}
