/*
 * Builds thumbnails by scaling a bitmap so it covers the target size, cropping its center, and
 * then rotating the result. It also gives the path under external storage where a thumbnail file
 * lives. Both public creators OR bit 1 into the options, so the unscaled centering branch of
 * cropAndScale runs only when bit 1 is clear.
 */
package app.camera.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Environment;

import java.io.File;

import cysaza.snapremote.camera.application.MyApplication;

public class ThumbnailUtil {

    public static Bitmap createThumbnail(Bitmap source, int width, int height, int orientation) {
        return createRotatedThumbnail(source, width, height, 0, orientation);
    }

    /**
     * Returns null for a null bitmap. The options bit 2 asks cropAndScale to recycle the input
     * bitmap.
     */
    public static Bitmap createRotatedThumbnail(Bitmap bitmap, int width, int height, int options, int degrees) {
        if (bitmap == null) {
            return null;
        }

        float scale;
        if (bitmap.getWidth() < bitmap.getHeight()) {
            scale = width / (float) bitmap.getWidth();
        } else {
            scale = height / (float) bitmap.getHeight();
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // option bit 1: scale up
        Bitmap result = cropAndScale(matrix, bitmap, width, height, 1 | options);
        // rotateBitmap recycles result whenever it makes a rotated copy, so only the returned
        // bitmap stays valid.
        result = BitmapRotation.rotateBitmap(result, degrees);
        return result;
    }

    // options: bit 1 = scale up, bit 2 = recycle the input bitmap
    private static Bitmap cropAndScale(Matrix matrix, Bitmap source, int width, int height, int options) {
        Bitmap new_source = source;
        boolean scaleup = (options & 1) != 0;
        boolean recycle = (options & 2) != 0;

        int deltaX = source.getWidth() - width;
        int deltaY = source.getHeight() - height;
        if (!scaleup && (deltaX < 0 || deltaY < 0)) {
            // The source is smaller than the target: center it without scaling.
            Bitmap b2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b2);

            // Example: a 100x80 source into a 120x60 target gives deltaX -20 and deltaY 20, so src
            // is (0,10)-(100,70), dstX is 10, dstY is 0, and dst is (10,0)-(110,60).
            int deltaXHalf = Math.max(0, deltaX / 2);
            int deltaYHalf = Math.max(0, deltaY / 2);
            Rect src = new Rect(
                    deltaXHalf,
                    deltaYHalf,
                    deltaXHalf + Math.min(width, source.getWidth()),
                    deltaYHalf + Math.min(height, source.getHeight()));
            int dstX = (width  - src.width())  / 2;
            int dstY = (height - src.height()) / 2;
            Rect dst = new Rect(
                    dstX,
                    dstY,
                    width  - dstX,
                    height - dstY);
            c.drawBitmap(source, src, dst, null);
            if (recycle) source.recycle();
            return b2;
        }
        float bitmapWidthF  = source.getWidth();
        float bitmapHeightF = source.getHeight();

        float bitmapAspect = bitmapWidthF / bitmapHeightF;
        float viewAspect   = (float) width / height;

        // The bitmap is scaled by the side that makes it cover the target. A relatively wider
        // bitmap is fitted to the height and a taller one to the width. Scales from 0.9 to 1 are
        // skipped, which leaves up to about 10% extra to crop. Example: 640x480 to 160x160 scales
        // by 1/3 to about 213x160.
        if (bitmapAspect > viewAspect) {
            float scale = (float) height / (float) source.getHeight();
            if (scale < .9F || scale > 1F) {
                matrix.setScale(scale, scale);
            } else {
                matrix = null;
            }
        } else {
            float scale = (float) width / (float) source.getWidth();
            if (scale < .9F || scale > 1F) {
                matrix.setScale(scale, scale);
            } else {
                matrix = null;
            }
        }

        if (matrix != null) {
            new_source = Bitmap.createBitmap(source, 0, 0,
                    source.getWidth(), source.getHeight(), matrix, true);
        }

        // The input is recycled only when recycling was requested and a scaled copy has replaced
        // it.
        if (recycle && new_source != source) {
            source.recycle();
        }

        int x = Math.max(0, new_source.getWidth()  - width);
        int y = Math.max(0, new_source.getHeight() - height);

        // Crops the center, cutting half of any excess from the left and top. In the 213x160
        // example x is about 53, so the crop starts about 26 pixels in.
        Bitmap b2 = Bitmap.createBitmap(new_source, x / 2, y / 2, width, height);
        if (b2 != new_source) {
            // The intermediate bitmap is recycled when it is the scaled copy, or when it is the
            // input and recycling was requested.
            if (recycle || new_source != source) {
                new_source.recycle();
            }
        }

        return b2;
    }

    /**
     * Makes the app's Android/data directory on external storage, ignoring the result of mkdirs,
     * and returns the thumb.png path inside it without creating the file.
     */
    public static File getThumbnailFile() {
        File externalStorageDir = Environment.getExternalStorageDirectory();
        File cacheDir = new File(externalStorageDir, "/Android/data/" + MyApplication.getInstance().getPackageName());
        cacheDir.mkdirs();

        File file = new File(cacheDir, "thumb.png");
        return file;
    }
}
