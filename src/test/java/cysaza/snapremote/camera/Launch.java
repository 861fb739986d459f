/*
 * Runs one photo from start to end and prints the camera screen's state instead of asserting it.
 * Host.prepare registers the phone's parts and Host.launch passes through the splash. Then print
 * reports the controller and each control. The shutter click, Host.capture and a wait on the
 * "settings" preferences carry the photo through before a second print. Host.close ends the run,
 * so the detection loop's microphone is stopped.
 */
package cysaza.snapremote.camera;

import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.camera.util.ThumbnailUtil;
import cysaza.snapremote.camera.device.CameraController;
import cysaza.snapremote.camera.device.CameraSurfaceView;
import cysaza.snapremote.camera.ui.CameraActivity;

/**
 * The start: Robolectric hosts the app, SplashActivity launches it, and this prints what the
 * camera screen then shows, before and after a photo taken with its shutter button. Run it alone
 * with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        // Must come before the launch: the cameras, free space, microphone source and granted
        // permissions are registered here, and without the permissions the splash asks for them
        // instead of moving on.
        Host.prepare();
        CameraActivity activity = Host.launch();
        print(activity);

        // The click only starts the photo; Host.capture then plays the camera's part with a
        // preview frame followed by a successful autofocus.
        activity.findViewById(R.id.shutterButton).performClick();
        Host.capture(activity);
        Host.idle(1000);
        SharedPreferences settings = activity.getSharedPreferences("settings", 0);
        // The path reaches the preferences only once the save is done, so this polls the looper
        // for up to 10 s rather than relying on the fixed idle above.
        Host.waitFor(() -> settings.contains("lastPicture"));
        System.out.println("After a photo: picture " + settings.getString("lastPicture", null)
                + ", thumb.png " + (ThumbnailUtil.getThumbnailFile().exists() ? "written" : "missing"));
        print(activity);
        Host.close();
    }

    private static void print(CameraActivity activity) {
        CameraController camera = ((CameraSurfaceView) activity.findViewById(R.id.cameraSurfaceView))
                .getCameraController();
        // A null preview size drops the preview part from the printed line.
        Camera.Size preview = camera.getPreviewSize();
        System.out.println("Camera screen: camera " + camera.getCameraId()
                + (camera.isOpened() ? " opened" : " not opened")
                + (preview != null ? ", preview " + preview.width + "x" + preview.height : ""));
        int[] buttons = {R.id.flashButton, R.id.timerButton, R.id.gridButton, R.id.zoomButton,
                R.id.reverseButton, R.id.shutterButton, R.id.fbButton, R.id.lastFrameImageView};
        for (int id : buttons) {
            View button = activity.findViewById(id);
            // A control reads hidden unless VISIBLE; a visible one reads enabled only when it is
            // both clickable and fully opaque, and disabled if either fails.
            System.out.println("  " + activity.getResources().getResourceEntryName(id) + ": "
                    + (button.getVisibility() != View.VISIBLE ? "hidden"
                    : button.isClickable() && button.getAlpha() == 1f ? "enabled" : "disabled"));
        }
        BitmapDrawable thumbnail = (BitmapDrawable) ((ImageView)
                activity.findViewById(R.id.lastFrameImageView)).getDrawable();
        // An image view with no drawable prints empty.
        System.out.println("  thumbnail: " + (thumbnail == null ? "empty"
                : thumbnail.getBitmap().getWidth() + "x" + thumbnail.getBitmap().getHeight()));
    }
}
