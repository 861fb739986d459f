/*
 * Runs a portrait camera screen that takes photos from on-screen buttons or from signals detected
 * in microphone audio. onCreate builds the controls through initUi and onResume opens the camera.
 * onCameraOpened then refreshes the flash, reverse and zoom buttons and starts a background loop
 * that feeds microphone audio to Detector, passing results 1, 2 and 3 back to the UI thread as
 * photo, camera switch and zoom requests. A photo goes through runWithTimer and capturePhoto: the
 * JPEG is written on a worker thread while the preview frame animates into the thumbnail, which is
 * saved as well. cameraLock, the capturing flag and each button's alpha are shared between these
 * paths to hold off the audio loop and repeated commands while the camera is busy.
 */
package cysaza.snapremote.camera.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.camera.util.BitmapRotation;
import app.camera.util.DensityUtil;
import app.camera.util.Logger;
import app.camera.util.SoundEffects;
import app.camera.util.StorageUtil;
import app.camera.util.ThumbnailUtil;
import app.camera.util.YuvConverter;

import com.cysaza.pitchdetector.Detector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

import cysaza.snapremote.camera.R;
import cysaza.snapremote.camera.application.MyApplication;
import cysaza.snapremote.camera.device.CameraController;
import cysaza.snapremote.camera.device.CameraSurfaceView;
import cysaza.snapremote.camera.ui.views.AutofocusView;
import cysaza.snapremote.camera.ui.views.GridView;
import cysaza.snapremote.camera.ui.views.RotateImageButton;
import cysaza.snapremote.camera.ui.views.RotateImageView;

@SuppressLint("DefaultLocale")
public class CameraActivity extends Activity implements MyApplication.OrientationListener, CameraSurfaceView.PreviewStartedListener {

    /**
     * Remote zoom feature toggle
     */
    private static boolean zoomFeatureEnabled = true;
    /**
     * When false the zoom button stays hidden at the X1 level; cycleZoom still shows it at X2 and
     * X4 so the current level is visible.
     */
    private static boolean showZoomButton = false;
    /**
     * Length in milliseconds of the animation that shrinks a captured frame into the thumbnail in
     * showCapturedFrame.
     */
    private static long scaleAnimationDuration = 500;
    /**
     * Milliseconds per unit of durationSeconds in playReverseAnimation, so 0.5 gives a 375 ms
     * turn.
     */
    private static long reverseAnimationDuration = 750;
    private static String prefsName = "settings";
    /**
     * Preference key holding the absolute path of the newest saved photo or recording; the
     * thumbnail's click handler opens that path, and loadLastPicture restores the thumbnail only
     * while the file still exists.
     */
    private static String lastPictureKey = "lastPicture";

    /**
     * Handler for main thread
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Camera Rotation
     */
    private int displayRotation;
    /**
     * Root container views
     */
    private View topLayout;
    private View bottomLayout;
    /**
     * Control buttons
     */
    private RotateImageButton flashButton;
    private RotateImageButton timerButton;
    private RotateImageButton gridButton;
    private RotateImageButton reverseButton;
    private RotateImageButton shutterButton;
    private RotateImageButton socialButton;
    private RotateImageButton zoomButton;
    private TextView timerLabel;

    /**
     * Media preview
     */
    private RotateImageView lastFrameBackground;
    private RotateImageView lastFrameView;
    private RotateImageView centerView;
    /**
     * Camera preview and overlays
     */
    private CameraSurfaceView cameraView;
    private GridView gridOverlay;
    private AutofocusView autofocusView;
    /**
     * Blinker view
     */
    private ImageView blinkerView;
    /**
     * Camera and capture state variables
     */
    private ReentrantLock cameraLock;
    /**
     * True from the moment a preview frame starts animating into the thumbnail until that
     * animation ends; the shutter click, the audio loop and its signal handler all skip work while
     * it is set.
     */
    private boolean capturing;
    /**
     * Cleared by disableControls and set by enableControls and onResume; only cycleZoom reads it,
     * so zoom requests are ignored during a capture or a camera switch.
     */
    private boolean controlsEnabled;
    /**
     * Set once a thumbnail has been built in this activity, so onResume does not replace it by
     * reloading the older one from disk.
     */
    private boolean pictureSaved;
    /**
     * Zoom levels
     */
    private ZoomLevel zoomLevel;
    /**
     * Timer mode
     */
    private TimerMode timerMode;
    /**
     * Seconds left on the self-timer, starting from timerMode.seconds and decremented once per
     * tick.
     */
    private int remainingSeconds;
    /**
     * Flash mode
     */
    private FlashMode flashMode;
    /**
     * Timer
     */
    private CountDownTimer countdownTimer;
    /**
     * True while a self-timer countdown is active; a second call to runWithTimer during that time
     * cancels the countdown instead of starting another.
     */
    private boolean timerRunning = false;
    /**
     * Autofocus
     */
    private boolean focusing = false;
    /**
     * A single 1500 ms delay started after each focus result; on finish it hides the focus square
     * and clears focusing so the next tap can focus again.
     */
    private CountDownTimer focusResetTimer = new CountDownTimer(1500, 1500) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            autofocusView.hideFocus();
            focusing = false;
        }
    };
    /**
     * Output file
     */
    private File lastSavedFile;
    /**
     * Target DelayedTask instance
     */
    private DelayedTask pendingTask;
    /**
     * Static addr of current instance
     */
    public static CameraActivity instance;
    /**
     * Audio detection
     */
    static final int[] signalFrequencies = {15590, 15891, 16600, 15127};
    /**
     * Passed unchanged to Detector.init together with signalFrequencies and its length of 4.
     */
    static final int[] signalPairs = {1, 0, 2, 0, 3, 1, 3, 2};

    /**
     * Controls the audio loop in onCameraOpened: startDetection sets it, stopDetection and the
     * task's completion clear it, and the loop exits after its current pass once it turns false.
     */
    boolean detecting = false;
    int[] signalCounts = {0, 0, 0, 0, 0, 0};
    int lastSignal = 0;

    int detectedSignal;
    /**
     * A runnable for checking used memory periodically
     */
    private Runnable memoryCheckTask = new Runnable() {
        @Override
        public void run() {
            // Ends the periodic check once storage falls short while recording: the frame capture
            // stops the recording, and this branch does not reschedule.
            if (!StorageUtil.hasEnoughSpace(50) && cameraView.isRecording()) {
                captureLowMemoryFrame();
                Toast.makeText(CameraActivity.this, R.string.out_of_memory, Toast.LENGTH_SHORT).show();
            } else {
                // While storage is adequate or nothing is recording, checks again in 60 seconds.
                mainHandler.postDelayed(this, 60000);
            }
        }
    };

    /**
     * Plays a Shutter animation with override of center image
     */
    private void playShutterAnimation(float durationSeconds, final AnimationCallback callback) {
        // init shutter
        centerView.setImageResource(R.drawable.shutter);
        centerView.setVisibility(View.VISIBLE);
        centerView.invalidate();
        // Hides the shutter image after durationSeconds converted to milliseconds, so 1.0 shows it
        // for 1000 ms, then runs the optional callback.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                centerView.setVisibility(View.INVISIBLE);
                if (callback != null)
                    callback.onDone();
            }
        }, (long) (durationSeconds * 1000));
    }

    /**
     * Turns a full captured bitmap into the on-screen thumbnail: it is shrunk to the thumbnail
     * view's layout size at the view's current rotation, written as a JPEG to the thumbnail file,
     * and shown. A null input or a null thumbnail changes nothing; a failed file write is only
     * printed, and the thumbnail is still displayed.
     */
    private void saveAndShowPicture(final Bitmap bitmap, final int rot) {
        if (bitmap == null)
            return;
        // downsize and rotate, save, and display
        ViewGroup.LayoutParams params = lastFrameView.getLayoutParams();
        Bitmap processed = ThumbnailUtil.createThumbnail(bitmap, params.width, params.height, lastFrameView.getDegree());
        if (processed != null) {
            // save and display
            File outputFile = ThumbnailUtil.getThumbnailFile();
            try {
                FileOutputStream stream = new FileOutputStream(outputFile);
                processed.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                stream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            lastFrameView.setImageBitmap(processed);
            setupPreviewClick();
            // Marks the thumbnail as current so onResume skips loadLastPicture and keeps this
            // image.
            pictureSaved = true;
        }
    }

    /**
     * Focuses only on finger release, and only when the camera supports autofocus and no earlier
     * focus cycle is still running. The square is drawn white at the tap point, turns green or red
     * when the camera reports the result, and stays until focusResetTimer finishes 1500 ms later;
     * taps in that span are ignored.
     */
    private void handleTouchFocus(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // only focus if we're capable and we're not already focusing
            if (!focusing && cameraView.getCameraController().supportsAutoFocus()) {
                // block further focusing until the reset timer ends
                focusing = true;
                // focus at position on layer
                autofocusView.focusAt((int) event.getX(), (int) event.getY());
                autofocusView.setColor(Color.WHITE);
                // actually focus on subject
                cameraView.focusAt(event.getX(), event.getY(), new CameraController.FocusCallback() {
                    @Override
                    public void onFocus(boolean success) {
                        Logger.debug("onAutoFocus()");
                        autofocusView.setColor(success ? Color.GREEN : Color.RED);
                        // reset focus square after delay
                        focusResetTimer.start();
                    }
                });
            }
        }
    }

    @SuppressLint("NewApi")
    private void disableView(View v) {
        v.setClickable(false);
        // The alpha of 0.5 doubles as the disabled marker that the audio signal handler compares
        // against before acting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            v.setAlpha(0.5f);
        v.setPressed(false);
    }

    /**
     * Steps the zoom level X1 to X2 to X4 and back to X1, passing 0.0, 0.5 or 1.0 to zoomTo and
     * showing the matching icon. Does nothing while controls are disabled; the callback, which may
     * be null, goes straight to zoomTo.
     */
    private void cycleZoom(final CameraController.ZoomCallback callback) {
        if (!controlsEnabled)
            return;
        String debugMsg = "";
        switch (zoomLevel) {
            case X1:
                zoomButton.setImageResource(R.drawable.icon_zoom_2);
                zoomButton.setVisibility(View.VISIBLE);
                debugMsg = "X1-->X2";
                zoomLevel = ZoomLevel.X2;
                cameraView.getCameraController().zoomTo(0.5f, callback);
                break;
            case X2:
                zoomButton.setImageResource(R.drawable.icon_zoom_4);
                zoomButton.setVisibility(View.VISIBLE);
                debugMsg = "X2-->X4";
                zoomLevel = ZoomLevel.X4;
                cameraView.getCameraController().zoomTo(1.0f, callback);
                break;
            case X4:
                zoomButton.setImageResource(R.drawable.icon_zoom_1);
                // Returning to X1 hides the button again unless showZoomButton is set.
                zoomButton.setVisibility(showZoomButton ? View.VISIBLE : View.GONE);
                debugMsg = "X4-->X1";
                zoomLevel = ZoomLevel.X1;
                cameraView.getCameraController().zoomTo(0.0f, callback);
                break;
        }
        Logger.debug(debugMsg);
    }

    /**
     * Runs the capture action at once when the timer is off; otherwise the first call starts a
     * countdown and a second call before it ends cancels it. During a countdown every control
     * except the shutter is disabled, so the shutter acts as a cancel button until the last
     * second.
     */
    private void runWithTimer(final CaptureAction action) {
        // check for no timer
        if (timerMode == TimerMode.OFF) {
            action.execute();
            return;
        }
        // Cancelling restores all controls and rechecks reverse and flash availability for the
        // current camera, since enableControls enables both unconditionally.
        if (timerRunning) {
            if (countdownTimer != null)
                countdownTimer.cancel();
            centerView.setVisibility(View.INVISIBLE);
            enableControls();
            updateReverseButton();
            updateFlashButton();
            timerRunning = false;
        } else {
            // Example with TWO: the icon shows timer_2, the timer runs 3000 ms ticking each
            // second, and the action runs in onFinish.
            remainingSeconds = timerMode.seconds;
            // update center view
            centerView.setVisibility(View.VISIBLE);
            centerView.setImageResource(getTimerIconRes(remainingSeconds));
            // disable all controls except for shutter
            disableControls();
            enableView(shutterButton);
            // create a new timer
            countdownTimer = new CountDownTimer((timerMode.seconds + 1) * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (timerRunning) {
                        // At one second left the shutter is disabled, so the countdown can no
                        // longer be cancelled, and the final beep is the four-beep sound.
                        if (remainingSeconds == 1)
                            disableView(shutterButton);
                        if (remainingSeconds > 0) {
                            centerView.setImageResource(getTimerIconRes(remainingSeconds));
                            // beep
                            if (remainingSeconds == 1)
                                SoundEffects.playBeepx4();
                            else
                                SoundEffects.playBeep();
                        }
                        // Decrements on every tick; ticks after 0 only drive it negative, which
                        // nothing reads.
                        remainingSeconds--;
                    }
                }

                @Override
                public void onFinish() {
                    // Checking timerRunning keeps the action from firing after a cancel that raced
                    // with the last tick.
                    if (timerRunning) {
                        // clear timer state
                        timerRunning = false;
                        // hide center view
                        centerView.setVisibility(View.INVISIBLE);
                        // perform the capture action
                        action.execute();
                    }
                }
            };
            timerRunning = true;
            countdownTimer.start();
        }
    }

    /**
     * Builds a bitmap from a raw preview frame, shows it full-size over the preview and shrinks it
     * toward the thumbnail; when the animation ends the bitmap is saved as the thumbnail and
     * recycled, and capturing is cleared. A null frame is logged and ignored without touching
     * capturing. The frame is read as NV21 at the controller's preview size, so its byte count
     * must match that size.
     */
    private void showCapturedFrame(final byte[] data) {
        // check for preview data
        if (data == null) {
            Logger.log("PreviewData is null");
            return;
        }
        // hide center image
        centerView.setVisibility(View.INVISIBLE);
        // set capturing = true
        capturing = true;
        // get camera resolution
        int width = cameraView.getCameraController().getPreviewWidth();
        int height = cameraView.getCameraController().getPreviewHeight();
        // decompress YUV frame to bitmap
        Bitmap captureBmp = null;
        // From API 18 the frame is compressed to JPEG and decoded again; older devices convert YUV
        // to ARGB pixels through YuvConverter and pack them as RGB_565.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
            YuvImage yuv = new YuvImage(data, ImageFormat.NV21, width, height, null);
            yuv.compressToJpeg(new Rect(0, 0, width, height), 100, jpegStream);
            byte[] jpegBuffer = jpegStream.toByteArray();
            captureBmp = BitmapFactory.decodeByteArray(jpegBuffer, 0, jpegBuffer.length);
        } else {
            int[] rgb = new int[width * height];
            YuvConverter.yuv420spToArgb(rgb, data, width, height);
            captureBmp = Bitmap.createBitmap(rgb, width, height, Bitmap.Config.RGB_565);
        }
        // rotate to correct angle
        boolean mirror = cameraView.getCameraController().isFrontFacing();
        // Front camera frames are rotated by the sensor orientation and mirrored; back camera
        // frames always turn 90 degrees.
        int rotation = mirror ? cameraView.getCameraController().getSensorOrientation() : 90;
        captureBmp = BitmapRotation.rotateBitmap(captureBmp, rotation, mirror);
        // display bitmap over last frame
        final ImageView previewImageView = findViewById(R.id.previewImageView);
        previewImageView.setImageBitmap(captureBmp);
        // animate the image moving to the last frame position
        int[] tempLoc = new int[2];
        previewImageView.getLocationInWindow(tempLoc);
        // final location
        int[] endLoc = new int[2];
        lastFrameView.getLocationInWindow(endLoc);

        // calculate scale
        float xScale = (float) lastFrameView.getWidth() / previewImageView.getWidth();
        float yScale = (float) lastFrameView.getHeight() / previewImageView.getHeight();

        // create animation set
        ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, xScale, 1.0f, yScale, Animation.ABSOLUTE,
                endLoc[0] + lastFrameView.getWidth() / 2, Animation.ABSOLUTE, endLoc[1]);
        scaleAnim.setDuration(scaleAnimationDuration);
        scaleAnim.setStartOffset(0);
        scaleAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Logger.debug("starting animating");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.debug("ended animating");
                // clear image view
                previewImageView.setVisibility(View.GONE);
                //get bitmap from drawable
                Drawable drawable = previewImageView.getDrawable();
                if (drawable != null) {
                    // The drawable holds the bitmap set above, so the cast holds; the bitmap is
                    // recycled only after saveAndShowPicture has made its smaller copy and the
                    // view no longer references it.
                    BitmapDrawable bit = (BitmapDrawable) drawable;
                    Bitmap bm = bit.getBitmap();
                    saveAndShowPicture(bm, cameraView.getCameraController().getSensorOrientation());
                    previewImageView.setImageBitmap(null);
                    if (bm != null && !bm.isRecycled())
                        bm.recycle();
                }
                // set capture state to not capturing
                capturing = false;
            }
        });

        // make visible and play
        previewImageView.setVisibility(View.VISIBLE);
        scaleAnim.setInterpolator(new DecelerateInterpolator(2));
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(scaleAnim);
        previewImageView.startAnimation(set);
    }

    /**
     * Picks the viewer MIME type in setupPreviewClick: names ending in .mp4 open as video,
     * anything else as image.
     */
    private boolean isVideoFile(File file) {
        return file.getName().endsWith(".mp4");
    }

    /**
     * Maps a second count to the drawable named timer_N, for example 2 to timer_2. A missing
     * drawable throws a RuntimeException, so each count from 1 up to the longest TimerMode needs
     * its own image.
     */
    private int getTimerIconRes(int second) {
        // get resource ID
        int id = getResources().getIdentifier(String.format("timer_%d", second), "drawable",
                getPackageName());
        // check for nonexistent resource
        if (id == 0)
            throw new RuntimeException(String.format("No resource found with name \"timer_%d\"", second));
        return id;
    }

    private void playReverseAnimation(float durationSeconds, final AnimationCallback callback) {
        // Example: 0.5 times 750 gives a 375 ms half turn counter-clockwise around the icon's
        // centre.
        long millis = (long) (durationSeconds * reverseAnimationDuration);
        // init reverse icon
        centerView.setImageResource(R.drawable.reverse);
        centerView.setVisibility(View.VISIBLE);
        centerView.invalidate();
        RotateAnimation ranim = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        ranim.setDuration(millis);
        ranim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The callback runs before the icon is hidden; autoReverseCamera uses it to switch
                // cameras right at the end of the turn.
                if (callback != null)
                    callback.onDone();
                centerView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // play animation
        centerView.startAnimation(ranim);
    }

    @SuppressLint("NewApi")
    private void enableView(View view) {
        view.setClickable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            view.setAlpha(1.0f);
        view.setPressed(false);
    }

    /**
     * Disables controls, applies the selected flash mode, and asks the controller for a picture
     * using cameraLock and the rounded display rotation. The JPEG is written on a new thread while
     * the preview frame is animated into the thumbnail. Controls come back through reopenCamera,
     * which the worker posts to the UI thread before saving.
     */
    private void capturePhoto(final boolean withShutterAnimation) {
        disableControls();
        switch (flashMode) {
            case OFF:
                cameraView.getCameraController().turnFlashOff();
                break;
            case AUTO:
                cameraView.getCameraController().applyFlashMode();
                break;
            case ON:
                cameraView.getCameraController().turnFlashOn();
                break;
        }
        // The shutter animation plays only for audio-triggered shots; button and timer shots pass
        // false.
        cameraView.getCameraController().takePicture(cameraLock, displayRotation, new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
                if (withShutterAnimation)
                    // play shutter animation
                    playShutterAnimation(1.0f, null);
            }
        }, new CameraController.JpegCallback() {
            @Override
            public void onJpeg(byte[] preview, final byte[] jpeg) {
                // save picture to sdcard in background
                new Thread(new Runnable() {
                    // The worker first asks the UI thread to restart the camera, so the preview
                    // resumes while the file is still being written.
                    @SuppressLint("SimpleDateFormat")
                    public void run() {
                        // restart the current camera
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                reopenCamera();
                            }
                        });
                        // get output folder
                        File outFolder = new File(Environment
                                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                                .getAbsolutePath() + "/" + getString(R.string.app_name));
                        // create timestamp name
                        SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
                        // Names the file by the current time down to the second, in
                        // year_month_day_hour_minute_second order with a .jpeg extension, inside
                        // the app-named folder under the public DCIM directory.
                        File picFile = new File(outFolder, format.format(new Date()) + ".jpeg");
                        // save the jpeg
                        try {
                            // stop if there is not enough free space
                            if(!StorageUtil.hasEnoughSpace(10)) {
                                // Too little free space aborts the save with a message; the camera
                                // restart posted above still runs.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(CameraActivity.this,
                                                R.string.out_of_memory,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                                return;
                            }
                            // create the output directory if needed
                            outFolder.mkdirs();
                            // save the picture
                            OutputStream os = new FileOutputStream(picFile);
                            try {
                                os.write(jpeg);
                            } finally {
                                os.close();
                            }
                            // scan the saved file
                            MediaScannerConnection.scanFile(CameraActivity.this, new String[]{picFile
                                            .toString()},
                                    null, new MediaScannerConnection.OnScanCompletedListener() {
                                        public void onScanCompleted(String path, Uri uri) {
                                            Logger.debug("ExternalStorage",
                                                    "Scanned " + path + ":");
                                            Logger.debug("ExternalStorage", "-> uri=" + uri);
                                        }
                                    });
                            // save last file reference
                            getSharedPreferences(prefsName, 0).edit()
                                    .putString(lastPictureKey, picFile.getAbsolutePath())
                                    .apply();
                        } catch (Exception e) {
                            // Any failure before the preference write leaves the stored
                            // last-picture path unchanged and shows a failure message.
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(CameraActivity.this, R.string.failed_to_save,
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }).start();
                // show preview frame and play animation
                showCapturedFrame(preview);
            }
        });
    }

    /**
     * Rounds an angle in degrees to the nearest multiple of 90 within 0 to 270: 50 gives (95 / 90)
     * * 90 = 90, 44 gives 0, and 350 gives 360, which the modulo turns into 0.
     */
    public static int roundToRightAngle(int angle) {
        return (((angle + 45) / 90) * 90) % 360;
    }

    /**
     * Greys out and makes unclickable the shutter, flash, grid, reverse, timer and thumbnail; the
     * social and zoom buttons are left as they are. Clearing controlsEnabled also blocks
     * cycleZoom.
     */
    private void disableControls() {
        controlsEnabled = false;
        disableView(lastFrameView);
        disableView(shutterButton);
        disableView(flashButton);
        disableView(gridButton);
        disableView(reverseButton);
        disableView(timerButton);
    }

    /**
     * Restores the screen after a recording stops: full-opacity layouts, usable thumbnail, reverse
     * and social buttons, hidden timer label, no pending task and no blinking indicator.
     */
    @SuppressLint("NewApi")
    private void resetControls() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            topLayout.setAlpha(1.0f);
            bottomLayout.setAlpha(1.0f);
        }
        enableView(lastFrameView);
        enableView(reverseButton);
        enableView(socialButton);
        timerLabel.setVisibility(View.GONE);
        // disable the pending task
        mainHandler.removeCallbacks(pendingTask);
        // stop blinking
        blinkerView.clearAnimation();
        blinkerView.setVisibility(View.GONE);
    }

    /**
     * Opposite of disableControls for the same six views; callers then run updateReverseButton and
     * updateFlashButton to disable what the current camera cannot use.
     */
    private void enableControls() {
        controlsEnabled = true;
        enableView(lastFrameView);
        enableView(shutterButton);
        enableView(flashButton);
        enableView(gridButton);
        enableView(reverseButton);
        enableView(timerButton);
    }

    /**
     * Returns the stored last-picture path as a File, or null when none was ever saved; the file
     * may no longer exist, so callers check that.
     */
    private File getLastPictureFile() {
        String path = getSharedPreferences(prefsName, 0).getString(lastPictureKey, null);
        if (path == null)
            return null;
        return new File(path);
    }

    /**
     * Restarts whichever camera is active after a photo, under cameraLock so the audio loop waits.
     * Controls are re-enabled and reverse and flash are rechecked before the lock is released;
     * zoom is reset to X1 afterwards.
     */
    private void reopenCamera() {
        autofocusView.hideFocus();
        disableControls();
        cameraLock.lock();
        // reopen the camera that is currently in use
        if (cameraView.getCameraController().getCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK)
            cameraView.switchCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        else
            cameraView.switchCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        enableControls();
        updateReverseButton();
        updateFlashButton();
        cameraLock.unlock();
        updateZoomButton();
    }

    /**
     * Restores the thumbnail from disk on resume. The click handler is removed first and added
     * back only when both the saved thumbnail and the last picture file exist, so the thumbnail is
     * not clickable when either is missing.
     */
    private void loadLastPicture() {
        // disable reload
        lastFrameView.setOnClickListener(null);
        // check for the thumbnail file
        File pictureFile = ThumbnailUtil.getThumbnailFile();
        if (pictureFile == null || !pictureFile.exists())
            return;
        File lastPic = getLastPictureFile();
        if (lastPic == null || !lastPic.exists())
            return;
        // load the saved thumbnail
        Bitmap bm = BitmapFactory.decodeFile(pictureFile.getAbsolutePath());
        // set as preview in gallery
        lastFrameView.setImageBitmap(bm);
        setupPreviewClick();
    }

    /**
     * Syncs the flash button with the open camera: nothing happens before a controller exists and
     * is open; a camera without flash gets a disabled button with the off icon and no listener,
     * otherwise the icon follows flashMode and clicks cycle the mode.
     */
    private void updateFlashButton() {
        if (cameraView.getCameraController() == null)
            return;
        if (!cameraView.getCameraController().isOpened())
            return;
        if (!cameraView.getCameraController().hasFlash()) {
            disableView(flashButton);
            flashButton.setOnClickListener(null);
            flashButton.setImageResource(R.drawable.icon_flash_off);
        } else {
            if (flashMode == FlashMode.OFF)
                flashButton.setImageResource(R.drawable.icon_flash_off);
            else if (flashMode == FlashMode.ON)
                flashButton.setImageResource(R.drawable.icon_flash_on);
            else if (flashMode == FlashMode.AUTO)
                flashButton.setImageResource(R.drawable.icon_flash_auto);
            enableView(flashButton);
            flashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cycleFlashMode();
                }
            });
        }
    }

    /**
     * Makes the thumbnail open the last saved file in an external viewer.
     */
    private void setupPreviewClick() {
        lastFrameView.setClickable(true);
        lastFrameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log("debug01", "Preview pressed");
                File fileReference = getLastPictureFile();
                if (fileReference != null && fileReference.exists()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri_intent = null;
                    // From Android 7 a plain file Uri cannot be passed to another app, so the path
                    // is converted through the FileProvider authority and the viewer is granted
                    // read and write access.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri_intent = FileProvider.getUriForFile(CameraActivity.this, "cysaza.snapremote.camera.provider",
                                fileReference);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        Logger.log("debug01", "android >=7 uri> " + uri_intent);
                        Logger.log("debug01", "android <7 uri> " + Uri.fromFile(fileReference));
                    } else {
                        uri_intent = Uri.fromFile(fileReference);
                        Logger.log("debug01", "android <7 uri> " + uri_intent);
                    }
                    // A failure to start the viewer, such as no app handling the type, is logged
                    // and the click does nothing else.
                    try {
                        intent.setDataAndType(uri_intent, isVideoFile(fileReference) ? "video/*" : "image/*");
                        startActivity(intent);
                    } catch (Exception e) {
                        Logger.log("debug01", "intent error");
                        e.printStackTrace();
                    }

                } else {
                    Logger.log("debug01", "Load file fail!");
                }
            }
        });
    }

    /**
     * With only one camera the reverse button is disabled and its listener removed; otherwise each
     * click switches cameras directly, without the reverse animation.
     */
    private void updateReverseButton() {
        if (cameraView.getCameraController().getCameraCount() == 1) {
            reverseButton.setOnClickListener(null);
            disableView(reverseButton);
        } else {
            enableView(reverseButton);
            reverseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleCamera();
                }
            });
        }
    }

    /**
     * Resets the zoom state to X1 after a camera opens or switches, without calling zoomTo. The
     * button is shown only when the feature flag and showZoomButton are both set and the current
     * camera supports zoom.
     */
    private void updateZoomButton() {
        zoomLevel = ZoomLevel.X1;
        zoomButton.setEnabled(true);
        zoomButton.setImageResource(R.drawable.icon_zoom_1);
        if (!zoomFeatureEnabled)
            zoomButton.setVisibility(View.GONE);
        else
            // visible only when shown and the camera supports zooming
            zoomButton.setVisibility(showZoomButton &&
                    cameraView.getCameraController().isZoomSupported() ? View.VISIBLE : View.GONE);
    }

    /**
     * Captures a low memory frame and displays it
     */
    private void captureLowMemoryFrame() {
        // Stops the periodic checks first so no second capture starts. Stopping the recording
        // delivers a last frame, which is animated into the thumbnail like a photo.
        mainHandler.removeCallbacks(memoryCheckTask);
        // only capture frame if recording
        if (cameraView.isRecording()) {
            // stop recording
            cameraView.stopRecording(new CameraSurfaceView.FrameCallback() {
                @Override
                public void onFrame(byte[] frame) {
                    // reset controls
                    resetControls();
                    // show captured frame
                    if (frame != null) {
                        showCapturedFrame(frame);
                        // scan file for MediaStore content
                        final SharedPreferences settings = getSharedPreferences(
                                prefsName, 0);
                        MediaScannerConnection.scanFile(CameraActivity.this,
                                new String[]{lastSavedFile.getAbsolutePath()}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                        Logger.debug("ExternalStorage",
                                                "Scanned " + path + ":");
                                        Logger.debug("ExternalStorage", "-> uri=" + uri);
                                    }
                                });
                        // The recorded file becomes the last picture, so the thumbnail click opens
                        // it as video when its name ends in .mp4.
                        settings.edit()
                                .putString(lastPictureKey, lastSavedFile.getAbsolutePath())
                                .apply();
                    }
                }
            });
        }
    }

    /**
     * Switches between back and front cameras while holding cameraLock, so the audio loop pauses
     * during the switch. Button states are refreshed for the new camera before unlocking, and zoom
     * returns to X1.
     */
    private void toggleCamera() {
        autofocusView.hideFocus();
        disableControls();
        cameraLock.lock();
        if (cameraView.getCameraController().getCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK)
            cameraView.switchCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        else
            cameraView.switchCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        enableControls();
        updateReverseButton();
        updateFlashButton();
        cameraLock.unlock();
        updateZoomButton();
    }

    /**
     * Audio-triggered camera switch: controls are disabled at once, a 375 ms reverse animation
     * plays, and the switch runs when it ends.
     */
    private void autoReverseCamera() {
        disableControls();
        playReverseAnimation(0.5f, new AnimationCallback() {
            @Override
            public void onDone() {
                toggleCamera();
            }
        });
    }

    /**
     * Advances the flash mode, skipping modes the camera lacks, then applies it and updates the
     * icon. OFF moves to AUTO if supported, else to ON if supported, else stays OFF; AUTO moves to
     * ON if supported, else falls through to OFF.
     */
    private void cycleFlashMode() {
        switch (flashMode) {
            case OFF:
                if (cameraView.getCameraController().hasFlashMode())
                    flashMode = FlashMode.AUTO;
                else if (cameraView.getCameraController().hasFlashOn())
                    flashMode = FlashMode.ON;
                break;
            case AUTO:
                if (cameraView.getCameraController().hasFlashOn()) {
                    flashMode = FlashMode.ON;
                    break;
                }
            // Reached directly from ON and by fall-through from AUTO when the camera has no
            // flash-on mode.
            case ON:
                flashMode = FlashMode.OFF;
                break;
        }
        switch (flashMode) {
            case OFF:
                cameraView.getCameraController().turnFlashOff();
                flashButton.setImageResource(R.drawable.icon_flash_off);
                break;
            case AUTO:
                cameraView.getCameraController().applyFlashMode();
                flashButton.setImageResource(R.drawable.icon_flash_auto);
                break;
            case ON:
                cameraView.getCameraController().turnFlashOn();
                flashButton.setImageResource(R.drawable.icon_flash_on);
                break;
        }
    }

    private void toggleGrid() {
        if (gridOverlay.getVisibility() == View.VISIBLE) {
            gridOverlay.setVisibility(View.GONE);
            gridButton.setImageResource(R.drawable.icon_grid_off);
        } else {
            gridOverlay.setVisibility(View.VISIBLE);
            gridButton.setImageResource(R.drawable.icon_grid_on);
        }
    }

    /**
     * Cycles the self-timer from off to 2 seconds to 10 seconds and back, updating the icon; the
     * next capture reads the mode.
     */
    private void cycleTimerMode() {
        switch (timerMode) {
            case OFF:
                timerMode = TimerMode.TWO;
                timerButton.setImageResource(R.drawable.icon_timer_2s);
                break;
            case TWO:
                timerMode = TimerMode.TEN;
                timerButton.setImageResource(R.drawable.icon_timer_10s);
                break;
            case TEN:
                timerMode = TimerMode.OFF;
                timerButton.setImageResource(R.drawable.icon_timer_off);
                break;
        }
    }

    /**
     * Button-triggered photo without the shutter animation, subject to the self-timer.
     */
    private void takePhoto() {
        runWithTimer(new CaptureAction() {
            @Override
            public void execute() {
                capturePhoto(false);
            }
        });
    }

    /**
     * Audio-triggered photo with the shutter animation, subject to the self-timer; during a
     * countdown it cancels it like a second button press.
     */
    private void takePhotoWithShutter() {
        runWithTimer(new CaptureAction() {
            @Override
            public void execute() {
                capturePhoto(true);
            }
        });
    }

    /**
     * Advances zoom without a completion callback; used by both the zoom button and audio signal
     * 3.
     */
    private void autoZoom() {
        cycleZoom(null);
    }

    /**
     * Zeros every entry of signalCounts; startDetection calls it before each detection run.
     */
    protected void resetSignalCounts()
    {
        for (int i = 0; i < signalCounts.length; i++)
            signalCounts[i] = 0;
    }

    /**
     * Called with the device rotation; the rounded angle turns each icon so it stays upright while
     * the layout stays portrait, and it becomes the rotation passed to takePicture.
     */
    @Override
    public void onOrientation(int rotation) {
        displayRotation = roundToRightAngle(rotation);
        flashButton.setDegree(displayRotation);
        timerButton.setDegree(displayRotation);
        gridButton.setDegree(displayRotation);
        centerView.setDegree(displayRotation);
        reverseButton.setDegree(displayRotation);
        shutterButton.setDegree(displayRotation);
        socialButton.setDegree(displayRotation);
        lastFrameBackground.setDegree(displayRotation);
        lastFrameView.setDegree(displayRotation);
        zoomButton.setDegree(displayRotation);
    }

    /**
     * Runs when the camera preview starts: the flash, reverse and zoom buttons are rebuilt for
     * this camera, detection is switched on, and a background task reads the microphone until
     * detecting is cleared.
     */
    @Override
    public void onCameraOpened(boolean opened) {
        updateFlashButton();
        updateReverseButton();
        updateZoomButton();
        Logger.debug("Camera preview started = " + Boolean.toString(opened));

        startDetection();

        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... voids)
            {
                // Detector is set up on the background thread before recording starts; the
                // activity is passed through the static instance set in initUi.
                Detector.init(CameraActivity.instance, signalFrequencies, signalPairs, signalFrequencies.length, 10, 400, 44100, 250, 80, 16);

                try
                {
                    // Minimum buffer for 44100 Hz mono 16-bit PCM; the recorder gets four times
                    // this as its internal buffer while each read takes one minimum-sized chunk.
                    int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    int readBufferSize = bufferSize * 4;

                // A non-positive size means the format is unsupported or the query failed, so no
                // recording happens and the task ends at once.
                if (bufferSize > 0)
                {
                    AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, readBufferSize);
                    try {
                        record.startRecording();
                    } catch (Exception e) {
                        // A recorder that cannot start is let go before the error leaves.
                        record.release();
                        throw e;
                    }

                    int dataRead = 0;
                    byte[] audioBuffer = new byte[bufferSize];
                    int signal;

                    // Each pass first takes and drops cameraLock, which blocks while a camera
                    // switch or a pause holds it, then reads one chunk; clearing detecting ends
                    // the loop after the current pass.
                    while(detecting)
                    {
                        // wait while the camera is busy
                        cameraLock.lock();
                        cameraLock.unlock();

                        try
                        {
                            dataRead = record.read(audioBuffer, 0, audioBuffer.length);

                            // Reads returning no data or an error code are skipped, and audio
                            // arriving during a capture animation is discarded unanalysed.
                            if ((dataRead > 0) && (!capturing))
                            {
                                signal = Detector.detect(audioBuffer, dataRead);

                                // Only results 1, 2 and 3 reach the UI thread; anything else is
                                // dropped here.
                                if ((signal == 1) || (signal == 2) || (signal == 3))
                                {
                                    this.publishProgress(signal);
                                }
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    record.stop();
                    record.release();
                }
            }
            catch (Exception err)
            {
                err.printStackTrace();
            }

        return null;
        }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                // Releases the detector once the loop has ended and clears detecting, so a later
                // onCameraOpened can start a new run.
                Detector.terminate();
                CameraActivity.this.detectedSignal = 0;
                detecting = false;
            }

            @Override
            protected void onProgressUpdate(Integer... values)
            {
                 // Runs on the UI thread. Each command acts only when no capture is animating and
                 // the buttons it depends on are not at the 0.5 disabled alpha: 1 takes a photo, 2
                 // switches cameras, 3 zooms when supported.
                 int signal = values[0];

                if (signal != 0) {
                        if (signal == 1)
                        {
                            if (!capturing && (shutterButton.getAlpha() != 0.5)) {
                                takePhotoWithShutter();
                            }
                            Logger.debug("Update signal=3");
                        }
                        else if (signal == 2)
                        {
                            if (!capturing && reverseButton.getAlpha() != 0.5)
                                autoReverseCamera();
                        }
                        else if (signal == 3) {

                            // auto zooming
                            if (!capturing && (reverseButton.getAlpha() != 0.5) && (shutterButton.getAlpha() != 0.5) && cameraView.getCameraController().isZoomSupported())
                                autoZoom();
                        }
                }
            }
        }.execute();

    }

    /**
     * Arms the audio loop by setting detecting and clearing signalCounts; a call while already
     * detecting changes nothing.
     */
    protected void startDetection()
    {
        if (detecting)
            return;

        detecting = true;
        resetSignalCounts();
    }

    /**
     * Builds the screen once from onCreate: creates cameraLock, fixes portrait, keeps the screen
     * on, loads sounds, binds views and listeners, and starts with flash off, timer off and zoom
     * X1. It also stores this activity in the static instance used by the audio task.
     */
    protected void initUi() {
        Logger.log("debug01","Cam starts");
        CaptureMode mode = CaptureMode.PHOTO;
        // create camera lock
        cameraLock = new ReentrantLock();
        // lock orientation and keep screen awake
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // load the shutter sound
        SoundEffects.initPlayers();
        setContentView(R.layout.camera_activity);
        instance = this;
        // load variables
        pictureSaved = false;
        // find buttons
        flashButton = findViewById(R.id.flashButton);
        timerButton = findViewById(R.id.timerButton);
        gridButton = findViewById(R.id.gridButton);
        reverseButton = findViewById(R.id.reverseButton);
        shutterButton = findViewById(R.id.shutterButton);
        socialButton = findViewById(R.id.fbButton);
        zoomButton = findViewById(R.id.zoomButton);
        timerLabel = findViewById(R.id.timerTextView);
        topLayout = findViewById(R.id.topLinearLayout);
        bottomLayout = findViewById(R.id.bottomLinearLayout);
        blinkerView = findViewById(R.id.blinkerImageView);
        zoomButton.setVisibility(showZoomButton ? View.VISIBLE : View.GONE);
        if (!zoomFeatureEnabled)
            zoomButton.setVisibility(zoomFeatureEnabled ? View.VISIBLE : View.GONE);

        lastFrameBackground = findViewById(R.id.lastFrameBgImageView);
        lastFrameView = findViewById(R.id.lastFrameImageView);
        cameraView = findViewById(R.id.cameraSurfaceView);
        centerView = findViewById(R.id.centerImageView);
        // The centre overlay targets 532 dp on large screens and 266 dp otherwise, converted to
        // pixels.
        int centerSize = MyApplication.isLargeScreen(this) ? 532 : 266;
        centerView.setTargetSize(DensityUtil.dpToPx(centerSize),
                DensityUtil.dpToPx(centerSize));
        gridOverlay = findViewById(R.id.gridView);
        autofocusView = findViewById(R.id.autofocusView);
        // initialize camera buttons
        zoomLevel = ZoomLevel.X1;
        flashMode = FlashMode.OFF;
        timerMode = TimerMode.OFF;

        detecting = false;
        Logger.debug("Camera APP onCreate = ");

        // set touch-to-focus listener
        cameraView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                handleTouchFocus(event);
                // Returning true consumes the touch from ACTION_DOWN onward, so the view also
                // receives the ACTION_UP that handleTouchFocus acts on.
                return true;
            }
        });
        // setup control button click listeners
        shutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while a captured frame is still animating into the thumbnail.
                if (!capturing)
                    takePhoto();
            }
        });
        gridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleGrid();
            }
        });
        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cycleTimerMode();
            }
        });
        socialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        zoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraView.getCameraController().isZoomSupported())
                    autoZoom();
            }
        });

    }

    /**
     * Stops the audio loop after its current pass; the detector itself is released in the task's
     * onPostExecute.
     */
    protected void stopDetection()
    {
        detecting = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUi();

    }

    @Override
    protected void onDestroy() {
        Logger.debug("onDestroy");
        stopDetection();
        // Releases the lock taken in onPause, so an audio loop waiting for it can leave.
        if (cameraLock.isHeldByCurrentThread() && cameraLock.isLocked())
            cameraLock.unlock();
        super.onDestroy();

    }

    @Override
    public void onLowMemory() {
        Logger.debug("onLowMemory");
        stopDetection();
        super.onLowMemory();

    }

    @Override
    protected void onPause() {
        Logger.debug("onPause");
        // Pausing stops detection, orientation updates, the memory check, any pending task and any
        // recording, then takes cameraLock and releases the camera. The lock stays held until
        // onResume or onDestroy, so an audio loop still running waits instead of reading.
        stopDetection();
        super.onPause();
        // remove listener
        MyApplication.getInstance().removeListener(this);
        // remove memory check callback
        mainHandler.removeCallbacks(memoryCheckTask);
        // remove any pending task
        if (pendingTask != null)
            mainHandler.removeCallbacks(pendingTask);
        // if recording, stop it
        if (cameraView.isRecording()) {
            cameraView.stopRecording(null);
            resetControls();
        }
        if (cameraView != null && cameraView.getCameraController() != null) {
            // lock camera
            cameraLock.lock();
            // release the camera
            cameraView.releaseCamera();
        }
    }

    @Override
    protected void onResume() {
        // start camera
        Logger.debug("onResume");
        super.onResume();
        startDetection();
        // accept touches
        controlsEnabled = true;
        autofocusView.hideFocus();
        // listen for orientation
        MyApplication.getInstance().addListener(this);
        // reload thumbnail
        if (!pictureSaved)
            loadLastPicture();
        // The camera is opened only when a controller exists and is not already open.
        if (cameraView != null && cameraView.getCameraController() != null && !cameraView.getCameraController().isOpened()) {
            cameraView.openCamera();
        }
        // Releases the lock taken in onPause on this same thread; the check skips the unlock on a
        // first resume, when nothing holds it.
        if (cameraLock.isHeldByCurrentThread() && cameraLock.isLocked())
            cameraLock.unlock();
    }

    @Override
    protected void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Called once an animation finishes so a follow-up step can run.
     */
    private interface AnimationCallback {
        void onDone();
    }

    /**
     * The order matters only through cycleFlashMode, which moves OFF, AUTO, ON and skips modes the
     * camera lacks.
     */
    private enum FlashMode {
        OFF, AUTO, ON
    }

    private enum ZoomLevel {
        X1, X2, X4
    }

    /**
     * Each timer mode carries its countdown length in seconds; the 0 of OFF is never counted
     * because runWithTimer acts immediately for it.
     */
    private enum TimerMode {
        OFF(0), TWO(2), TEN(10);

        private int seconds;

        TimerMode(int seconds) {
            this.seconds = seconds;
        }
    }

    /**
     * A deferred capture step, run either at once or at the end of a self-timer countdown.
     */
    private interface CaptureAction {
        void execute();
    }

    private enum CaptureMode {
        VIDEO, PHOTO
    }

    /**
     * A delayed task wrapper class
     */
    private class DelayedTask implements Runnable {
        @Override
        public void run() {
        }
    }
}
