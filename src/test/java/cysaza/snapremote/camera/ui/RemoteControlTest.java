/*
 * Checks, under Robolectric, what the camera screen does when the microphone hears tone pairs from
 * CameraActivity's signal frequencies. setUp prepares Host and tearDown closes it. Each test
 * launches the activity through Host, feeds tones with Host.hear, advances time with Host.idle,
 * then inspects views, camera parameters or stored preferences. F[1]+F[0] takes a photo, F[2]+F[0]
 * turns to the front camera, F[3]+F[1] steps the zoom, and silence or a lone tone changes nothing.
 */
package cysaza.snapremote.camera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cysaza.snapremote.camera.Host;
import cysaza.snapremote.camera.R;
import cysaza.snapremote.camera.device.CameraController;
import cysaza.snapremote.camera.device.CameraSurfaceView;

/** The jobs that tone signals heard by the microphone do on the camera screen. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

    /**
     * The activity's own frequency table, so each test signal is a pair of its entries.
     */
    private static final int[] F = CameraActivity.signalFrequencies;

    /**
     * Set by each test's Host.launch call; view and cameraId read it, so they need a launch first.
     */
    private CameraActivity activity;

    @Before
    public void setUp() {
        Host.prepare();
    }

    @After
    public void tearDown() {
        Host.close();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * The id of the camera the controller has open, compared against CameraInfo's facing
     * constants.
     */
    private int cameraId() {
        return ((CameraSurfaceView) view(R.id.cameraSurfaceView)).getCameraController().getCameraId();
    }

    @Test
    public void signalOneTakesAPhotoWithTheShutterAnimation() {
        activity = Host.launch();
        Host.hear(F[1], F[0]);
        // The shutter stops taking clicks as soon as the signal is heard, before the capture is
        // run.
        assertFalse(view(R.id.shutterButton).isClickable());
        Host.capture(activity);
        // the shutter animation: the camera's JPEG comes at once here, and the frame replaces it
        ImageView center = (ImageView) view(R.id.centerImageView);
        assertTrue(Host.shows(center, R.drawable.shutter));
        Host.idle(1000);
        assertEquals(View.INVISIBLE, center.getVisibility());
        // The thumbnail is checked only after the picture's path has been stored under lastPicture
        // in the settings preferences.
        Host.waitFor(() -> activity.getSharedPreferences("settings", 0).getString("lastPicture", null) != null);
        assertNotNull(((ImageView) view(R.id.lastFrameImageView)).getDrawable());
    }

    @Test
    public void signalTwoTurnsToTheOtherCamera() {
        activity = Host.launch();
        Host.hear(F[2], F[0]);
        Host.idle(400);
        ImageView center = (ImageView) view(R.id.centerImageView);
        assertTrue(Host.shows(center, R.drawable.reverse));
        assertEquals(View.INVISIBLE, center.getVisibility());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, cameraId());
        assertTrue(view(R.id.reverseButton).isClickable());
    }

    @Test
    public void signalThreeStepsTheZoomWhenTheCameraHasOne() {
        // These parameters are edited before launch, so the camera opens with zoom up to level 4
        // and no smooth zoom.
        Camera.Parameters parameters = Host.parameters(0);
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", 4);
        parameters.set("smooth-zoom-supported", "false");
        activity = Host.launch();
        ImageView zoom = (ImageView) view(R.id.zoomButton);
        int[] icons = {R.drawable.icon_zoom_2, R.drawable.icon_zoom_4, R.drawable.icon_zoom_1};
        // Each signal moves the icon to the next step and, after 1300 ms, the level follows: 2,
        // then 4, then back to 0.
        int[] levels = {2, 4, 0};
        for (int i = 0; i < levels.length; i++) {
            Host.hear(F[3], F[1]);
            assertTrue(Host.shows(zoom, icons[i]));
            Host.idle(1300);
            assertEquals(levels[i], parameters.getZoom());
        }
        assertEquals(View.GONE, zoom.getVisibility());
        // a small step still takes its time, and a step under way ends with the camera
        CameraController camera = ((CameraSurfaceView) view(R.id.cameraSurfaceView)).getCameraController();
        camera.zoomTo(0.1f, null);
        Host.idle(1000);
        assertEquals(0, parameters.getZoom());
        Host.hear(F[3], F[1]);
        // Pausing while a step is under way, then resuming and closing, must complete without
        // error.
        Host.screen().pause();
        Host.idle(1300);
        Host.screen().resume();
        Host.close();

        // a camera without zoom ignores the signal
        parameters.remove("zoom-supported");
        // The relaunched camera reads the same parameters object, now without zoom-supported.
        activity = Host.launch();
        Host.hear(F[3], F[1]);
        assertEquals(View.GONE, view(R.id.zoomButton).getVisibility());
        assertTrue(Host.shows((ImageView) view(R.id.zoomButton), R.drawable.icon_zoom_1));
    }

    @Test
    public void silenceOrASingleToneDoesNothing() {
        activity = Host.launch();
        // No frequencies at all is silence.
        Host.hear();
        Host.hear(F[1]);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, cameraId());
        assertEquals(View.INVISIBLE, view(R.id.centerImageView).getVisibility());
        assertTrue(view(R.id.shutterButton).isClickable());
        assertTrue(view(R.id.reverseButton).isClickable());
    }
}
