package host;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stand-in for the phone's JPEG encoder: a Robolectric shadow of android.graphics.YuvImage, whose
 * native compressToJpeg writes nothing under Robolectric. This one really encodes the NV21 frame's
 * pixels as a JPEG, through the JDK's ImageIO. Registered for every run in robolectric.properties.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {

    @RealObject
    private YuvImage realImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // A YUY2 image gives false in this stub, unlike Android, which encodes YUY2 too.
        if (realImage.getYuvFormat() != ImageFormat.NV21) {
            return false;
        }
        byte[] data = realImage.getYuvData();
        int width = realImage.getWidth();
        int frameSize = width * realImage.getHeight();
        BufferedImage image = new BufferedImage(rectangle.width(), rectangle.height(),
                BufferedImage.TYPE_INT_RGB);
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                // NV21: the luma plane, then one V and U pair for each 2x2 block
                int luma = data[y * width + x] & 0xff;
                int chroma = frameSize + (y / 2) * width + (x & ~1);
                int v = (data[chroma] & 0xff) - 128;
                int u = (data[chroma + 1] & 0xff) - 128;
                int r = clamp(luma + 1.402 * v);
                int g = clamp(luma - 0.344 * u - 0.714 * v);
                int b = clamp(luma + 1.772 * u);
                image.setRGB(x - rectangle.left, y - rectangle.top, (r << 16) | (g << 8) | b);
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // Quality outside 0 to 100 is not checked here, while Android throws
        // IllegalArgumentException.
        param.setCompressionQuality(quality / 100f);
        try (ImageOutputStream output = ImageIO.createImageOutputStream(stream)) {
            writer.setOutput(output);
            writer.write(null, new IIOImage(image, null, null), param);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
