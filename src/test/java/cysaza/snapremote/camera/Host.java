package cysaza.snapremote.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.util.concurrent.TimeUnit;

import cysaza.snapremote.camera.ui.CameraActivity;
import cysaza.snapremote.camera.ui.SplashActivity;

/**
 * The phone's part, which Robolectric stands in for: a back and a front camera, free space on
 * external storage, the speaker and the granted permissions; then the app's own start through its
 * splash.
 */
public final class Host {

    public static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    public static void setFreeBlocks(int blocks) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, blocks, blocks);
    }

    public static void prepare() {
        addCamera(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        setFreeBlocks(1 << 18);
        // the speaker: each sound plays for 200 ms
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /** Starts the splash, lets its delay pass and starts the camera screen it asked for. */
    public static CameraActivity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(CameraActivity.class, next).setup().get();
    }
}
