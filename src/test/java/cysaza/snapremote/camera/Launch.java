package cysaza.snapremote.camera;

import android.hardware.Camera;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cysaza.snapremote.camera.device.CameraController;
import cysaza.snapremote.camera.device.CameraSurfaceView;
import cysaza.snapremote.camera.ui.CameraActivity;

/**
 * The start: Robolectric hosts the app, SplashActivity launches it, and this prints what the
 * camera screen then shows. Run it alone with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        Host.prepare();
        CameraActivity activity = Host.launch();
        CameraController camera = ((CameraSurfaceView) activity.findViewById(R.id.cameraSurfaceView))
                .getCameraManager();
        Camera.Size preview = camera.getPreviewSize();
        System.out.println("Camera screen: camera " + camera.getCameraId()
                + (camera.isOpened() ? " opened" : " not opened")
                + (preview != null ? ", preview " + preview.width + "x" + preview.height : ""));
        int[] buttons = {R.id.flashButton, R.id.timerButton, R.id.gridButton, R.id.zoomButton,
                R.id.reverseButton, R.id.shutterButton, R.id.fbButton, R.id.lastFrameImageView};
        for (int id : buttons) {
            View button = activity.findViewById(id);
            System.out.println("  " + activity.getResources().getResourceEntryName(id) + ": "
                    + (button.getVisibility() != View.VISIBLE ? "hidden"
                    : button.isClickable() && button.getAlpha() == 1f ? "enabled" : "disabled"));
        }
    }
}
