/*
 * Checks the splash's gate on permissions. With camera and microphone granted, it starts
 * CameraActivity between 900 and 1000 ms after setup, and that screen opens the back camera at
 * 640x480 and previews. With the microphone denied, the splash requests it, starts nothing after
 * the denial, and shows a dialog whose positive button finishes it. Each test ends in Host.close,
 * which also clears the microphone when no camera screen was started.
 */
package cysaza.snapremote.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import cysaza.snapremote.camera.device.CameraController;
import cysaza.snapremote.camera.device.CameraSurfaceView;
import cysaza.snapremote.camera.ui.CameraActivity;
import cysaza.snapremote.camera.ui.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @After
    public void tearDown() {
        Host.close();
    }

    @Test
    public void grantedPermissionsOpenTheCameraScreenAfterTheDelay() {
        Host.prepare();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // After 900 ms nothing has started, and after 100 more the camera screen has: the start is
        // posted for a time in that last 100 ms.
        Host.idle(900);
        assertNull(shadowOf(splash).peekNextStartedActivity());

        Host.idle(100);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Host.start keeps the activity's controller so that tearDown can pause, stop and destroy
        // it.
        CameraActivity activity = Host.start(next);
        CameraController camera = ((CameraSurfaceView) activity.findViewById(R.id.cameraSurfaceView))
                .getCameraController();
        assertTrue(camera.isOpened());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, camera.getCameraId());
        assertEquals(640, camera.getPreviewWidth());
        assertEquals(480, camera.getPreviewHeight());
        assertTrue(shadowOf(Host.camera(activity)).isPreviewing());

        // a preview asked for before the surface is set starts once the surface is set
        CameraController early = new CameraController();
        early.open();
        early.startPreview();
        // The second controller's camera is read by reflection to ask the shadow whether it is
        // previewing.
        Camera earlyCamera = ReflectionHelpers.getField(early, "camera");
        assertFalse(shadowOf(earlyCamera).isPreviewing());
        early.setPreviewDisplay(((SurfaceView) activity.findViewById(R.id.cameraSurfaceView)).getHolder());
        early.startPreview();
        assertTrue(shadowOf(earlyCamera).isPreviewing());
        // Releases the second controller's camera before the test goes on.
        early.release();

        // an app built for below Android 6 checks the same granted permissions another way
        RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 22;
        // At target 22 no permission request is made at all, yet the camera screen still follows
        // the same 1000 ms delay.
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(shadowOf(splash).getLastRequestedPermission());
        Host.idle(1000);
        assertEquals(CameraActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDeniedPermissionShowsTheExitDialog() {
        Host.prepare();
        // prepare granted both permissions, so only the microphone is missing here, and it comes
        // first in the request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.RECORD_AUDIO, asked[0]);
        // the system's permission screen is started; the user denies
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(splash).getNextStartedActivity().getAction());

        // The denial is delivered by calling the callback directly, with request code 1 and a
        // single denied result.
        splash.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        // Twice the granted path's delay passes, and still no activity is started.
        Host.idle(2000);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("[Remote Camera]"));

        // The looper must run what the click posted before the splash reports finishing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(splash.isFinishing());
    }
}
