package cysaza.snapremote.camera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.os.Environment;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cysaza.snapremote.camera.device.CameraSurfaceView;
import cysaza.snapremote.camera.ui.CameraActivity;
import cysaza.snapremote.camera.ui.SplashActivity;

/**
 * The phone's part, which Robolectric stands in for: a back and a front camera that deliver
 * preview frames and answer autofocus, free space on external storage, a microphone that records
 * in real time, the speaker and the granted permissions; then the app's own start through its
 * splash.
 */
public final class Host {

    /**
     * Samples per second, one channel of 16-bit samples: record() and tones() turn byte counts
     * into time with it, 88200 bytes a second.
     */
    public static final int SAMPLE_RATE = 44100;

    private static ActivityController<CameraActivity> screen;
    /**
     * Written on the app's recording thread and read by the test thread, like the three fields
     * after it.
     */
    private static volatile AudioRecord microphone;
    private static volatile long recordingUntil;
    private static volatile int[] nextSound;
    private static volatile int reads;
    private static int playedAt;
    private static final List<ShadowMediaPlayer> speakers = new ArrayList<>();

    /** The parameters that the camera with this id has each time it opens; changes stay. */
    public static Camera.Parameters parameters(int id) {
        // Opening holds the camera, so it is released at once for the app to open.
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        camera.release();
        return parameters;
    }

    /**
     * The id and the facing are set apart; prepare() uses each facing constant as its own id, 0
     * for back and 1 for front.
     */
    public static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    public static void setFreeBlocks(int blocks) {
        // The card then has 1 << 20 blocks in all, with this many both free and available; 0 makes
        // a full card.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, blocks, blocks);
    }

    public static void prepare() {
        addCamera(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        setFreeBlocks(1 << 18);
        // the speaker: each sound plays for 200 ms; a sound is named by its place in the package
        speakers.clear();
        // played() builds the same "sound@" name from the raw resource's start offset, so the two
        // must stay alike.
        DataSource.setFileDescriptorTransform((fd, offset) -> "sound@" + offset);
        // 200 ms long, with no delay to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> speakers.add(shadow));
        ShadowEnvironment.setExternalStoragePublicDirectory(
                Environment.getExternalStorageDirectory().toPath());
        // Cleared so that a tone or a recording time left over from earlier is not taken up by the
        // next screen.
        nextSound = null;
        recordingUntil = 0;
        // Every recorder the app builds reads through record() and becomes the microphone that
        // close() watches.
        ShadowAudioRecord.setSourceProvider(record -> {
            microphone = record;
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                    return record(buffer, offset, size);
                }
            };
        });
        // Both are granted so the splash goes straight on; a test denies one afterwards where it
        // needs to.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /** Starts the splash, lets its delay pass and starts the camera screen it asked for. */
    public static CameraActivity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash's delay lies between 900 and 1000 ms, as LaunchTest checks.
        idle(1000);
        return start(shadowOf(splash).getNextStartedActivity());
    }

    public static CameraActivity start(Intent intent) {
        // The controller is kept for close() and screen().
        screen = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        return screen.get();
    }

    public static ActivityController<CameraActivity> screen() {
        return screen;
    }

    /**
     * Leaves the camera screen while its detection loop is recording, and waits until the loop has
     * stopped the recorder, so that the next screen's loop can run.
     */
    public static void close() {
        if (screen != null) {
            if (!screen.get().isDestroyed()) {
                // Waiting until a read is under way makes the screen leave while the loop is
                // mid-read.
                waitFor(Host::isRecording);
                screen.pause().stop().destroy();
            }
            // This needs the screen to have built a recorder, so that microphone is set.
            waitFor(() -> microphone.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED);
            screen = null;
        }
        // Cleared so the next screen's recorder is the one watched.
        microphone = null;
    }

    /**
     * The next buffer that the microphone records holds these tones, the ones after silence; this
     * returns once the app's detection loop has handled that buffer and the main looper has run
     * what it posted.
     */
    public static void hear(int... frequencies) {
        playedAt = reads;
        nextSound = frequencies;
        // the read under way may take the sound; the loop starts the one after it once it is done
        waitFor(() -> nextSound == null && reads >= playedAt + 2);
    }

    /** Whether the microphone is recording a buffer, with more than 100 ms of it to go. */
    public static boolean isRecording() {
        // A read of 100 ms or less never makes this true.
        return System.currentTimeMillis() < recordingUntil - 100;
    }

    private static int record(byte[] buffer, int offset, int size) {
        // Two bytes per sample: 4410 bytes give 4410 * 1000 / 88200 = 50 ms. The long multiply
        // keeps large buffers from overflowing.
        long millis = size * 1000L / (2 * SAMPLE_RATE);
        // Counted before the sleep, so hear() sees a read that is still under way.
        reads++;
        recordingUntil = System.currentTimeMillis() + millis;
        try {
            // The read takes real time, as a microphone's would.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Taken and cleared together, so one sound fills only one buffer; with none, the buffer is
        // silence.
        int[] tones = nextSound;
        nextSound = null;
        System.arraycopy(tones(size, tones == null ? new int[0] : tones), 0, buffer, offset, size);
        return size;
    }

    /** 16-bit little-endian PCM at 44100 Hz: the sum of the tones, each at amplitude 8000. */
    public static byte[] tones(int size, int... frequencies) {
        byte[] pcm = new byte[size];
        for (int i = 0; i < size / 2; i++) {
            double x = 0;
            for (int f : frequencies) {
                // Every call starts at phase 0. Up to four tones stay within 16 bits (4 * 8000 =
                // 32000); more can pass 32767.
                x += 8000 * Math.sin(2 * Math.PI * f * i / SAMPLE_RATE);
            }
            short sample = (short) Math.round(x);
            // Low byte first.
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    public static Camera camera(CameraActivity activity) {
        CameraSurfaceView view = activity.findViewById(R.id.cameraSurfaceView);
        // Reads the controller's private field "camera", so that name must match.
        return ReflectionHelpers.getField(view.getCameraController(), "camera");
    }

    /**
     * An NV21 preview frame of the camera's preview size: the left half white, the right half
     * black.
     */
    public static byte[] frame(Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Full-size luma plane, then interleaved VU at a quarter size each: 640x480 gives 307200 +
        // 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            boolean luma = i < size.width * size.height;
            // Chroma 128 carries no colour; luma 235 and 16 are video-range white and black.
            nv21[i] = (byte) (!luma ? 128 : i % size.width < size.width / 2 ? 235 : 16);
        }
        return nv21;
    }

    /** The camera's part of taking a picture: the next preview frame, then autofocus. */
    public static void capture(CameraActivity activity) {
        Camera camera = camera(activity);
        shadowOf(camera).invokePreviewCallback(frame(camera));
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
    }

    /** Lets this much of the app's time pass on the main looper. */
    public static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper until the condition holds, for 10 s at the most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // Runs before the first check, so work already posted counts toward the condition.
        ShadowLooper.idleMainLooper();
        while (!condition.getAsBoolean()) {
            // The test fails once 10 s have passed.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // Sleeping gives the app's background threads time to move on.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ShadowLooper.idleMainLooper();
        }
        // what was posted along with the change
        ShadowLooper.idleMainLooper();
    }

    /** Whether the raw sound has started playing. */
    public static boolean played(int rawSound) {
        String sound = "sound@" + RuntimeEnvironment.getApplication().getResources()
                .openRawResourceFd(rawSound).getStartOffset();
        for (ShadowMediaPlayer speaker : speakers) {
            // A player that was never given a source has no data source and is skipped.
            if (speaker.getDataSource() != null
                    && sound.equals(ReflectionHelpers.getField(speaker.getDataSource(), "dataSource"))
                    && (speaker.getState() == ShadowMediaPlayer.State.STARTED
                    || speaker.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the view shows the drawable resource's image. */
    public static boolean shows(ImageView view, int drawable) {
        // The resource is decoded afresh, so the images are compared by pixels, not by identity. A
        // view showing anything other than a bitmap never matches.
        Bitmap expected = ((BitmapDrawable) view.getContext().getDrawable(drawable)).getBitmap();
        return view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(expected);
    }
}
