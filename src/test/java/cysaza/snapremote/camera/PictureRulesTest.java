/*
 * Checks the pure picture helpers on small hand-built inputs: angle rounding, NV21 to ARGB
 * conversion, thumbnail cropping, scaling and turning, and bitmap turning and mirroring. The
 * bitmap helper paints a coloured rectangle on black, and each check then samples single pixels
 * where only the right geometry gives the expected colour. Robolectric runs them so that Bitmap,
 * Canvas and Color work off a device.
 */
package cysaza.snapremote.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.camera.util.BitmapRotation;
import app.camera.util.ThumbnailUtil;
import app.camera.util.YuvConverter;
import cysaza.snapremote.camera.ui.CameraActivity;

/** The rules that the photo and orientation jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PictureRulesTest {

    @Test
    public void anglesRoundToTheNearestQuarterTurn() {
        // Pairs of reading and expected result: 44 gives 0 and 45 gives 90, so the halfway point
        // rounds up; 314 gives 270 while 316 wraps past 360 back to 0.
        int[][] cases = {{0, 0}, {44, 0}, {45, 90}, {80, 90}, {134, 90}, {135, 180}, {224, 180},
                {225, 270}, {314, 270}, {316, 0}, {359, 0}};
        for (int[] c : cases) {
            assertEquals("angle " + c[0], c[1], CameraActivity.roundToRightAngle(c[0]));
        }
    }

    @Test
    public void nv21FramesKeepTheirColours() {
        // two 2x2 blocks of grey 100, NV21's V before U: the left one less red, the right less blue
        byte[] nv21 = {100, 100, 100, 100, 100, 100, 100, 100, 92, (byte) 128, (byte) 128, 92};
        int[] argb = new int[8];
        YuvConverter.yuv420spToArgb(argb, nv21, 4, 2);
        int[][] rgb = {{50, 126, 100}, {100, 112, 36}};
        for (int block = 0; block < 2; block++) {
            // Index 5 is row 1, column 1, inside block 0, and index 7 is row 1, column 3, inside
            // block 1. Every pixel of a block shares luma 100 and its chroma, so one sample each
            // suffices, within 3 per channel.
            int pixel = argb[5 + 2 * block];
            assertEquals("red " + block, rgb[block][0], Color.red(pixel), 3);
            assertEquals("green " + block, rgb[block][1], Color.green(pixel), 3);
            assertEquals("blue " + block, rgb[block][2], Color.blue(pixel), 3);
        }
    }

    /** A black bitmap with the given area painted in the colour. */
    private static Bitmap bitmap(int width, int height, int left, int top, int right, int bottom, int color) {
        // ARGB_8888 keeps colours exact, so getPixel can be compared with Color constants.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        Paint paint = new Paint();
        paint.setColor(color);
        new Canvas(bitmap).drawRect(left, top, right, bottom, paint);
        return bitmap;
    }

    @Test
    public void thumbnailsFillTheTargetAndKeepTheCentre() {
        // landscape: the height fills the target, the sides are cropped evenly
        Bitmap wide = ThumbnailUtil.createThumbnail(bitmap(400, 200, 100, 0, 300, 200, Color.GREEN), 100, 100, 0);
        assertEquals(100, wide.getWidth());
        assertEquals(100, wide.getHeight());
        assertEquals(Color.GREEN, wide.getPixel(1, 50));
        assertEquals(Color.GREEN, wide.getPixel(98, 50));

        // portrait at nearly the target's width stays unscaled, and the top and bottom are cropped
        Bitmap tall = ThumbnailUtil.createThumbnail(bitmap(100, 300, 0, 100, 100, 200, Color.GREEN), 100, 100, 0);
        assertEquals(100, tall.getHeight());
        assertEquals(Color.GREEN, tall.getPixel(50, 1));
        assertEquals(Color.GREEN, tall.getPixel(50, 98));

        // a smaller source is scaled up, then turned
        Bitmap small = ThumbnailUtil.createThumbnail(bitmap(50, 50, 0, 0, 25, 25, Color.WHITE), 100, 100, 90);
        assertEquals(100, small.getWidth());
        assertEquals(Color.WHITE, small.getPixel(90, 10));
        assertEquals(Color.BLACK, small.getPixel(10, 10));
        assertNull(ThumbnailUtil.createThumbnail(null, 100, 100, 0));
    }

    @Test
    public void frontCameraFramesAreMirroredAfterTurning() {
        // a white top left quarter
        Bitmap turned = BitmapRotation.rotateBitmap(bitmap(40, 20, 0, 0, 20, 10, Color.WHITE), 90, false);
        assertEquals(20, turned.getWidth());
        assertEquals(40, turned.getHeight());
        assertEquals(Color.WHITE, turned.getPixel(15, 5));
        assertEquals(Color.BLACK, turned.getPixel(5, 5));

        // With mirroring, the flip follows the turn: the white quarter ends on the left, at pixel
        // 5,5, instead of the right.
        Bitmap mirrored = BitmapRotation.rotateBitmap(bitmap(40, 20, 0, 0, 20, 10, Color.WHITE), 90, true);
        assertEquals(Color.WHITE, mirrored.getPixel(5, 5));
        assertEquals(Color.BLACK, mirrored.getPixel(15, 5));

        // Mirroring alone moves the white from the left half to the right half of the same row.
        Bitmap flipped = BitmapRotation.rotateBitmap(bitmap(40, 20, 0, 0, 20, 10, Color.WHITE), 0, true);
        assertEquals(Color.WHITE, flipped.getPixel(30, 5));
        assertEquals(Color.BLACK, flipped.getPixel(10, 5));

        Bitmap same = bitmap(40, 20, 0, 0, 20, 10, Color.WHITE);
        // No turn and no mirror return the very same bitmap, not a copy.
        assertSame(same, BitmapRotation.rotateBitmap(same, 0, false));
        // 45 degrees is rejected with IllegalArgumentException, even with mirroring asked for.
        assertThrows(IllegalArgumentException.class,
                () -> BitmapRotation.rotateBitmap(bitmap(4, 4, 0, 0, 1, 1, Color.WHITE), 45, true));
    }
}
