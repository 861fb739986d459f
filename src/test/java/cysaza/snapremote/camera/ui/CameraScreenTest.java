/*
 * Drives the camera screen the app launches, through clicks, taps, orientation readings and
 * lifecycle calls. Each test then checks views, camera parameters, files, the "settings"
 * preferences and which sounds played. setUp rebuilds the Host before each test. Several tests
 * close the screen and launch again after changing the host, such as camera parameters, camera
 * list or free space. tearDown's Host.close waits until the microphone has stopped, so the next
 * test's detection loop can start. A control counts as enabled only when it is clickable and fully
 * opaque.
 */
package cysaza.snapremote.camera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import app.camera.util.ThumbnailUtil;
import com.cysaza.pitchdetector.Detector;
import cysaza.snapremote.camera.Host;
import cysaza.snapremote.camera.R;
import cysaza.snapremote.camera.application.MyApplication;
import cysaza.snapremote.camera.device.CameraController;
import cysaza.snapremote.camera.device.CameraSurfaceView;
import cysaza.snapremote.camera.ui.views.AutofocusView;
import cysaza.snapremote.camera.ui.views.RotateImageButton;
import cysaza.snapremote.camera.ui.views.RotateImageView;

/** The camera screen's on-screen jobs, run as a user would on the screen the app starts. */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

    /**
     * Set by each test on launch, and set again where a test closes and relaunches.
     */
    private CameraActivity activity;

    @Before
    public void setUp() {
        // Registers the two cameras, free space, the speaker listener, the microphone source and
        // the permissions anew for every test.
        Host.prepare();
    }

    @After
    public void tearDown() {
        // Also runs after a test closed the screen itself; with no screen left, close only clears
        // the microphone.
        Host.close();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
    }

    private CameraController camera() {
        return ((CameraSurfaceView) view(R.id.cameraSurfaceView)).getCameraController();
    }

    private static boolean enabled(View view) {
        // Clickable alone is not enough: a control that is clickable but dimmed counts as
        // disabled.
        return view.isClickable() && view.getAlpha() == 1f;
    }

    private String lastPicture() {
        return activity.getSharedPreferences("settings", 0).getString("lastPicture", null);
    }

    private static int brightness(int color) {
        // Plain average of the three channels, 0 to 255.
        return (Color.red(color) + Color.green(color) + Color.blue(color)) / 3;
    }

    /** The left half of the camera's frame is white: turned by 90 degrees it is the top half. */
    private static void assertFrameTurnedUpright(Bitmap thumbnail) {
        // The frame's white and black are luma 235 and 16, so the checks use thresholds rather
        // than exact colours. Rows 4 and height-5 keep clear of the edge rows.
        assertTrue(brightness(thumbnail.getPixel(thumbnail.getWidth() / 2, 4)) > 200);
        assertTrue(brightness(thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() - 5)) < 50);
    }

    @Test
    public void shutterTakesAPhotoAndShowsItAsTheThumbnail() {
        activity = Host.launch();
        Camera first = Host.camera(activity);
        click(R.id.shutterButton);
        // The shutter is disabled at once, before the camera has answered.
        assertFalse(enabled(view(R.id.shutterButton)));
        Host.capture(activity);

        ImageView preview = (ImageView) view(R.id.previewImageView);
        assertEquals(View.VISIBLE, preview.getVisibility());
        // A height of 640 means the 640x480 frame was turned upright by the back camera's 90
        // degree orientation.
        assertEquals(640, ((BitmapDrawable) preview.getDrawable()).getBitmap().getHeight());
        // After 600 ms the full-screen preview of the shot is hidden again.
        Host.idle(600);
        assertEquals(View.GONE, preview.getVisibility());

        Host.waitFor(() -> lastPicture() != null);
        File picture = new File(lastPicture());
        assertEquals(new File(android.os.Environment.getExternalStoragePublicDirectory("DCIM"),
                "Remote Camera"), picture.getParentFile());
        // Four digits, then five groups of an underscore and two digits.
        assertTrue(picture.getName().matches("\\d{4}(_\\d\\d){5}\\.jpeg"));
        // Robolectric's camera gives an empty JPEG, and the file holds what it gave
        assertTrue(picture.exists());
        assertEquals(0, picture.length());

        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) view(R.id.lastFrameImageView)).getDrawable())
                .getBitmap();
        assertEquals(64, thumbnail.getWidth());
        assertEquals(64, thumbnail.getHeight());
        assertFrameTurnedUpright(thumbnail);
        // The PNG written to the thumbnail file passes the same upright check as the one on
        // screen.
        assertFrameTurnedUpright(BitmapFactory.decodeFile(ThumbnailUtil.getThumbnailFile().getPath()));

        // After the photo the screen holds a new Camera instance, and the camera, shutter and
        // reverse controls are ready again.
        assertNotSame(first, Host.camera(activity));
        assertTrue(camera().isOpened());
        assertTrue(enabled(view(R.id.shutterButton)));
        assertTrue(enabled(view(R.id.reverseButton)));
    }

    @Test
    public void aFullCardShowsOutOfMemoryAndSavesNothing() {
        activity = Host.launch();
        // Set after launch, so the screen starts normally, and then the photo meets a card with no
        // free blocks.
        Host.setFreeBlocks(0);
        click(R.id.shutterButton);
        Host.capture(activity);
        // The toast comes from work posted off the click, so the test polls for it.
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.out_of_memory), ShadowToast.getTextOfLatestToast());
        // Neither the picture folder nor the preference is created.
        assertFalse(new File(android.os.Environment.getExternalStoragePublicDirectory("DCIM"),
                "Remote Camera").exists());
        assertNull(lastPicture());

        // stopping the recording for a full card answers even when no recorder runs
        byte[][] frame = {new byte[0]};
        ((CameraSurfaceView) view(R.id.cameraSurfaceView)).stopRecording(data -> frame[0] = data);
        assertNull(frame[0]);
    }

    @Test
    public void selfTimerCountsDownBeepsAndTakesThePhoto() {
        activity = Host.launch();
        RotateImageView center = (RotateImageView) view(R.id.centerImageView);
        ImageView timer = (ImageView) view(R.id.timerButton);
        // The timer cycles from off to 2 s, 10 s and back to off; the fourth click sets 2 s again
        // for the shutter below.
        click(R.id.timerButton);
        assertTrue(Host.shows(timer, R.drawable.icon_timer_2s));
        click(R.id.timerButton);
        assertTrue(Host.shows(timer, R.drawable.icon_timer_10s));
        click(R.id.timerButton);
        assertTrue(Host.shows(timer, R.drawable.icon_timer_off));
        click(R.id.timerButton);

        click(R.id.shutterButton);
        // Idling zero ms runs the countdown's first step without moving the clock.
        Host.idle(0);
        assertTrue(Host.shows(center, R.drawable.timer_2));
        assertTrue(Host.played(R.raw.beep));
        assertFalse(Host.played(R.raw.beepx4));
        // In the first second the shutter stays enabled while flash, timer, grid and reverse are
        // locked.
        assertTrue(enabled(view(R.id.shutterButton)));
        for (int id : new int[]{R.id.flashButton, R.id.timerButton, R.id.gridButton, R.id.reverseButton}) {
            assertFalse(enabled(view(id)));
        }
        // One second later the last number shows, the quadruple beep plays, and the shutter is
        // locked too.
        Host.idle(1000);
        assertTrue(Host.shows(center, R.drawable.timer_1));
        assertTrue(Host.played(R.raw.beepx4));
        assertFalse(enabled(view(R.id.shutterButton)));

        // Two more seconds end the countdown; capture then supplies the frame and focus the photo
        // waits for.
        Host.idle(2000);
        assertEquals(View.INVISIBLE, center.getVisibility());
        Host.capture(activity);
        Host.waitFor(() -> lastPicture() != null);
    }

    @Test
    public void aSecondShutterPressCancelsTheCountdown() {
        activity = Host.launch();
        click(R.id.timerButton);
        click(R.id.timerButton);
        click(R.id.shutterButton);
        // Two clicks choose 10 s. At 2500 ms the count is in its third second, so it shows 8 after
        // 10 and 9.
        Host.idle(2500);
        assertTrue(Host.shows((ImageView) view(R.id.centerImageView), R.drawable.timer_8));

        click(R.id.shutterButton);
        // Idling past the whole 10 s shows that the cancelled countdown neither shows a number nor
        // leaves controls locked.
        Host.idle(10000);
        assertEquals(View.INVISIBLE, view(R.id.centerImageView).getVisibility());
        for (int id : new int[]{R.id.shutterButton, R.id.flashButton, R.id.timerButton,
                R.id.gridButton, R.id.reverseButton}) {
            assertTrue(enabled(view(id)));
        }
    }

    @Test
    public void flashCyclesThroughTheModesTheCameraHas() {
        activity = Host.launch();
        // Read once before the clicks; each later check reads this same object, so it sees the
        // mode the app set on the camera.
        Camera.Parameters parameters = Host.camera(activity).getParameters();
        ImageView flash = (ImageView) view(R.id.flashButton);
        // Each click moves one mode along, from auto to on to off.
        click(R.id.flashButton);
        assertTrue(Host.shows(flash, R.drawable.icon_flash_auto));
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, parameters.getFlashMode());
        click(R.id.flashButton);
        assertTrue(Host.shows(flash, R.drawable.icon_flash_on));
        assertEquals(Camera.Parameters.FLASH_MODE_ON, parameters.getFlashMode());
        click(R.id.flashButton);
        assertTrue(Host.shows(flash, R.drawable.icon_flash_off));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters.getFlashMode());
        Host.close();

        // a camera with no flash
        Host.parameters(0).remove("flash-mode-values");
        Host.parameters(0).remove("flash-mode");
        activity = Host.launch();
        assertFalse(enabled(view(R.id.flashButton)));
        click(R.id.flashButton);
        assertTrue(Host.shows((ImageView) view(R.id.flashButton), R.drawable.icon_flash_off));
    }

    @Test
    public void gridButtonShowsAndHidesTheThirds() {
        activity = Host.launch();
        click(R.id.gridButton);
        assertEquals(View.VISIBLE, view(R.id.gridView).getVisibility());
        assertTrue(Host.shows((ImageView) view(R.id.gridButton), R.drawable.icon_grid_on));
        click(R.id.gridButton);
        assertEquals(View.GONE, view(R.id.gridView).getVisibility());
        assertTrue(Host.shows((ImageView) view(R.id.gridButton), R.drawable.icon_grid_off));
    }

    @Test
    public void reverseOpensTheOtherCamera() {
        activity = Host.launch();
        // Each click swaps between the two cameras prepare registered, and the front one is really
        // opened.
        click(R.id.reverseButton);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, camera().getCameraId());
        assertTrue(camera().isFrontFacing());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        click(R.id.reverseButton);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, camera().getCameraId());
        Host.close();

        // With only the back camera registered, there is nothing to reverse to, so the button is
        // disabled.
        ShadowCamera.clearCameraInfo();
        Host.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        activity = Host.launch();
        assertFalse(enabled(view(R.id.reverseButton)));
    }

    /** The colour of the focus square as drawn, opaque, or 0 where none is drawn. */
    private static int squareColor(AutofocusView view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int pixel : pixels) {
            if (pixel != 0) {
                // Forcing alpha to opaque lets a translucent square compare equal to Color.GREEN,
                // WHITE or RED.
                return pixel | 0xff000000;
            }
        }
        return 0;
    }

    private void tap(float x, float y) {
        View preview = view(R.id.cameraSurfaceView);
        // A down and an up at the same point make a tap; event times of 0 are enough for that.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tapToFocusShowsTheSquareInTheCamerasAnswer() {
        activity = Host.launch();
        AutofocusView square = (AutofocusView) view(R.id.autofocusView);
        assertEquals(0, squareColor(square));
        assertFalse(Host.played(R.raw.camera_focus));
        tap(0, 0);
        // the view's top left corner is the landscape sensor's top right
        Camera.Area area = Host.camera(activity).getParameters().getFocusAreas().get(0);
        // Focus coordinates span -1000 to 1000, and the area is 100 units square starting at the
        // mapped point.
        assertEquals(new Rect(900, -1000, 1000, -900), area.rect);
        // The focus sound has played and the square is green at once, with no autofocus callback
        // invoked by the test.
        assertTrue(Host.played(R.raw.camera_focus));
        assertEquals(Color.GREEN, squareColor(square));
        // After 1500 ms the square is no longer drawn.
        Host.idle(1500);
        assertEquals(0, squareColor(square));
        // the whole view spans the sensor: its centre is the sensor's, its bottom right the far end
        View preview = view(R.id.cameraSurfaceView);
        tap(preview.getWidth() / 2f, preview.getHeight() / 2f);
        area = Host.camera(activity).getParameters().getFocusAreas().get(0);
        assertEquals(0, area.rect.left, 1);
        assertEquals(0, area.rect.top, 1);
        // Lets the previous square's 1500 ms run out before the next tap.
        Host.idle(1500);
        tap(preview.getWidth(), preview.getHeight());
        area = Host.camera(activity).getParameters().getFocusAreas().get(0);
        // The bottom right of the view maps to -1000, 900, the sensor's bottom left, so the area
        // stays 100 units inside the range.
        assertEquals(-1000, area.rect.left, 1);
        assertEquals(900, area.rect.top, 1);
        Host.close();

        // without focus areas the camera focuses on its own, and answers a miss
        Host.parameters(0).set("max-num-focus-areas", 0);
        activity = Host.launch();
        square = (AutofocusView) view(R.id.autofocusView);
        tap(100, 100);
        assertEquals(Color.WHITE, squareColor(square));
        Camera camera = Host.camera(activity);
        shadowOf(camera).invokeAutoFocusCallback(false, camera);
        assertEquals(Color.RED, squareColor(square));
    }

    private static void writeThumbnail(File picture) throws IOException {
        // Writes an empty picture file, stores its path under lastPicture and writes a blue 64x64
        // PNG thumbnail, all before the screen launches and reads them.
        picture.getParentFile().mkdirs();
        new FileOutputStream(picture).close();
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putString("lastPicture", picture.getPath()).commit();
        Bitmap blue = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream stream = new FileOutputStream(ThumbnailUtil.getThumbnailFile())) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    @Test
    public void theLastPictureShowsAndOpensInAViewer() throws IOException {
        File picture = new File(android.os.Environment.getExternalStoragePublicDirectory("DCIM"),
                "Remote Camera/2026_01_02_03_04_05.jpeg");
        writeThumbnail(picture);
        activity = Host.launch();
        ImageView thumbnail = (ImageView) view(R.id.lastFrameImageView);
        assertEquals(Color.BLUE, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(32, 32));

        click(R.id.lastFrameImageView);
        // The viewer gets a content URI from the app's provider, not a file path, with a read
        // grant on it.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/*", viewer.getType());
        assertEquals("content", viewer.getData().getScheme());
        assertEquals("cysaza.snapremote.camera.provider", viewer.getData().getAuthority());
        assertTrue(viewer.getData().getPath().endsWith("/2026_01_02_03_04_05.jpeg"));
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Host.close();

        // the picture it stands for is gone: no thumbnail
        assertTrue(picture.delete());
        activity = Host.launch();
        assertNull(((ImageView) view(R.id.lastFrameImageView)).getDrawable());
        click(R.id.lastFrameImageView);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void orientationTurnsEveryRotatingControl() {
        activity = Host.launch();
        // The watcher is a private field of the application, reached by reflection.
        MyApplication.OrientationWatcher watcher = ReflectionHelpers.getField(
                MyApplication.getInstance(), "orientationWatcher");
        // A reading of 80 rounds to 90, and every rotating control, buttons and image views alike,
        // takes that turn.
        watcher.onOrientationChanged(80);
        for (int id : new int[]{R.id.flashButton, R.id.timerButton, R.id.gridButton, R.id.zoomButton,
                R.id.reverseButton, R.id.shutterButton, R.id.fbButton}) {
            assertEquals(90, (int) ReflectionHelpers.getField(view(id), "degree"));
        }
        for (int id : new int[]{R.id.centerImageView, R.id.lastFrameBgImageView, R.id.lastFrameImageView}) {
            assertEquals(90, ((RotateImageView) view(id)).getDegree());
        }
        // an unknown reading reaches no control
        watcher.onOrientationChanged(android.view.OrientationEventListener.ORIENTATION_UNKNOWN);
        assertEquals(90, ((RotateImageView) view(R.id.lastFrameImageView)).getDegree());

        // a button turned at once keeps that turn for its next image
        RotateImageButton flash = (RotateImageButton) view(R.id.flashButton);
        // Turning instantly and then swapping the image leaves the rotator aimed at 180.
        flash.setDegreeInstant(180);
        flash.setImageResource(R.drawable.icon_flash_on);
        assertEquals(180, (int) ReflectionHelpers.getField(ReflectionHelpers.getField(flash, "rotator"), "targetDegree"));

        // on a display turned a quarter, readings stay within a turn
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        int[] heard = {-1};
        MyApplication.getInstance().addListener(degrees -> heard[0] = degrees);
        MyApplication.getInstance().new OrientationWatcher(activity).onOrientationChanged(350);
        // The display's quarter turn is added to the reading: 350 plus 90 is 440, which wraps to
        // 80 and stays within a turn.
        assertEquals(80, heard[0]);
    }

    @Test
    public void pauseReleasesTheCameraAndStopsDetectionAndResumeReopens() {
        activity = Host.launch();
        Camera first = Host.camera(activity);
        // 4410 bytes are 2205 samples, 50 ms of the two signal tones. The detector gives 0 for
        // them while it is terminated and 1 once the loop has started it again.
        byte[] signal = Host.tones(4410, CameraActivity.signalFrequencies[1],
                CameraActivity.signalFrequencies[0]);
        // Waits until a read is well under way, so the pause lands while the loop is recording.
        Host.waitFor(Host::isRecording);
        Host.screen().pause();
        assertTrue(shadowOf(first).isReleased());
        assertFalse(camera().isOpened());
        // the read loop leaves, and the detector is terminated
        Host.waitFor(() -> Detector.detect(signal, signal.length) == 0);

        // Resume opens a new Camera instance, and the loop brings the detector back.
        Host.screen().resume();
        assertTrue(camera().isOpened());
        assertNotSame(first, Host.camera(activity));
        Host.waitFor(() -> Detector.detect(signal, signal.length) == 1);
        Host.waitFor(Host::isRecording);

        // low memory leaves the screen alive
        List<String> events = new ArrayList<>();
        // A proxy records the name of every lifecycle callback, so the test can see that low
        // memory destroys nothing.
        activity.getApplication().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks)
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Application.ActivityLifecycleCallbacks.class},
                        (proxy, method, args) -> {
                            events.add(method.getName());
                            return null;
                        }));
        activity.onLowMemory();
        assertFalse(events.contains("onActivityDestroyed"));
        // Low memory still terminates the detector; a pause and resume start the recording again.
        Host.waitFor(() -> Detector.detect(signal, signal.length) == 0);
        Host.screen().pause().resume();
        Host.waitFor(Host::isRecording);

        // leaving for good while the loop waits for a busy camera still stops the microphone
        ReentrantLock busy = ReflectionHelpers.getField(activity, "cameraLock");
        busy.lock();
        // The test holds the camera lock until the loop's thread is queued on it, so the screen is
        // destroyed while the loop waits.
        Host.waitFor(busy::hasQueuedThreads);
        Host.screen().pause().stop().destroy();
        busy.unlock();
        // The screen is already destroyed, so close skips waiting for a recording and only waits
        // for the microphone to reach the stopped state.
        Host.close();
    }
}
