/*
 * Drives one android.hardware.Camera at a time. open releases any current camera, opens the one
 * chosen by setCameraId and sets its display orientation; setPreviewDisplay must succeed before
 * startPreview will start, and configurePreviewSize picks sizes and applies the shared parameter
 * set. The opened, previewing and holderSet flags gate most public calls, which quietly do nothing
 * when they are false. Focus, zoom and capture finish asynchronously through camera callbacks and
 * CountDownTimers: a focus area reverts to the default focus mode five seconds after it is set,
 * and release cancels both timers. A capture waits for one preview frame, focuses, shoots, then
 * restores parameters and preview.
 */
package cysaza.snapremote.camera.device;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.SurfaceHolder;

import app.camera.util.BitmapRotation;
import app.camera.util.Logger;
import app.camera.util.SoundEffects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import cysaza.snapremote.camera.application.MyApplication;

public class CameraController {

    /**
     * Left protected so CameraSurfaceView, in the same package, can call reconnect and the preview
     * methods on it directly.
     */
    protected Camera camera;
    private boolean previewing;
    private boolean opened;
    /**
     * True only after the latest setPreviewDisplay call succeeded; startPreview will not start
     * without it.
     */
    private boolean holderSet;

    /**
     * flashMode is the mode applyFlashMode uses and flashOnMode the one turnFlashOn uses; both
     * come from configureParameters, are null when the camera lists no flash modes, and are
     * cleared by release.
     */
    private String flashMode;
    private String flashOnMode;

    /**
     * Highest zoom index, or 0 when zoom is unsupported, which isZoomSupported treats as no zoom.
     */
    private int maxZoom;
    /**
     * Null when the camera lists no focus modes; setFocusArea and autoFocus then do nothing.
     */
    private String focusMode;

    /**
     * One five-second interval whose tick does nothing; onFinish drops any focus area and restores
     * the default focus mode.
     */
    private CountDownTimer resetFocusTimer = new CountDownTimer(5000, 5000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            resetFocusMode();
        }
    };

    /**
     * The stepped zoom under way, if any; it is cancelled when the camera is released.
     */
    private CountDownTimer zoomTimer;

    /**
     * Set by autoFocus so that notifyFocusResult reports at most once per request.
     */
    private boolean awaitingFocus;

    private Camera.Size previewSize;
    private Camera.CameraInfo cameraInfo;

    /**
     * A single area of weight 1, built on first use and edited in place by every later
     * setFocusArea call.
     */
    private ArrayList<Camera.Area> focusAreas;
    private int cameraId = 0;

    /**
     * Worked example: a back camera with sensor orientation 90 on a display rotated 90 gives (90 -
     * 90 + 360) % 360 = 0; a front camera with 270 on the same display gives (360 - 360 % 360) %
     * 360 = 0, the front case adding the angles and negating the sum because that preview is
     * mirrored.
     */
    private int getDisplayOrientation(Camera.CameraInfo info) {
        int degrees = BitmapRotation.getDisplayRotation(MyApplication.getInstance());

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            return (info.orientation - degrees + 360) % 360;
        }
    }

    /**
     * Ranks by width plus height, not pixel count: 4608x2592 (sum 7200) beats 4000x3000 (sum 7000)
     * though it has fewer pixels. An empty list makes Collections.max throw.
     */
    private Camera.Size largestSize(List<Camera.Size> sizes) {
        return Collections.max(sizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size o1, Camera.Size o2) {
                return (o1.width + o1.height) - (o2.width + o2.height);
            }
        });
    }

    /**
     * Walks sizes from largest to smallest and returns the first whose width/height is within 0.03
     * of aspect; for 4/3 (1.333) a 1920x1080 (1.778) is skipped and 1440x1080 taken. With no match
     * it falls back to the largest size, and returns null only for an empty list.
     */
    private Camera.Size sizeForAspect(List<Camera.Size> sizes, float aspect) {
        ArrayList<Camera.Size> sorted = sortBySizeDesc(sizes);

        for (Camera.Size size : sorted) {
            float currentAspect = size.width / (float) size.height;

            if (Math.abs(currentAspect - aspect) < 0.03f) return size;
        }

        if (sorted != null && sorted.size() > 0) return sorted.get(0);
        else return null;
    }

    /**
     * Returns the first preferred mode the camera lists, in argument order, else the camera's
     * first listed mode; null when the list is null or empty. Called with no preferred modes it
     * just tests whether any mode exists.
     */
    private String chooseMode(List<String> modes, String... supported) {
        if (modes == null) return null;

        for (String mode : supported) {
            if (modes.contains(mode)) return mode;
        }

        return modes.size() > 0 ? modes.get(0) : null;
    }

    /**
     * Returns whether the camera took the area.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private boolean setFocusArea(int left, int top, int right, int bottom) {
        // Any pending reset is cancelled first, and the timer is restarted only after the camera
        // accepts the area, so the area holds for five seconds from its latest successful
        // placement. Returns false when the camera is missing, not previewing, has no focus mode,
        // or rejects the parameters.
        if (camera != null && previewing && focusMode != null) {
            Logger.debug(String.format("%d %d %d %d", left, top, right, bottom));

            if (resetFocusTimer != null) {
                resetFocusTimer.cancel();
            }

            if (focusAreas == null) {
                focusAreas = new ArrayList<>();
                focusAreas.add(new Camera.Area(new Rect(), 1));
            }

            focusAreas.get(0).rect.left = left;
            focusAreas.get(0).rect.top = top;
            focusAreas.get(0).rect.right = right;
            focusAreas.get(0).rect.bottom = bottom;

            try {
                Camera.Parameters parameters = camera.getParameters();

                // On devices whose manufacturer is SAMSUNG the focus mode is switched to auto
                // along with the area; autoFocus also runs a real focus pass on them instead of
                // reporting success at once.
                if (Build.MANUFACTURER.equalsIgnoreCase("SAMSUNG")) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }

                parameters.setFocusAreas(focusAreas);
                camera.setParameters(parameters);

                if (resetFocusTimer != null) resetFocusTimer.start();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * A rejection is logged and swallowed, so the camera keeps its previous settings and callers
     * are not told.
     */
    private void applyParameters(Camera.Parameters parameters) {
        configureParameters(parameters);
        try {
            camera.setParameters(parameters);
            Logger.debug("Camera accepted parameters");
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("Camera rejected the parameters");
        }
    }

    /**
     * Does nothing when the camera is closed or does not list the requested mode.
     */
    private void setFlashMode(String flashMode) {
        if (camera != null && opened) {
            if (camera.getParameters().getSupportedFlashModes().contains(flashMode)) {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(flashMode);

                camera.setParameters(parameters);
            }
        }
    }

    /**
     * Plays the focus sound and reports only while a request is pending, then clears the flag so a
     * second callback for the same request is ignored.
     */
    private void notifyFocusResult(boolean success, FocusCallback callback) {
        if (awaitingFocus) {
            SoundEffects.playFocus();

            if (callback != null) callback.onFocus(success);

            awaitingFocus = false;
        }
    }

    private ArrayList<Camera.Size> sortBySizeDesc(List<Camera.Size> sizes) {
        // Sorts a copy, so the camera's own list keeps its order.
        ArrayList<Camera.Size> list = new ArrayList<Camera.Size>(sizes);
        Collections.sort(list, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size o1, Camera.Size o2) {
                return (o2.width + o2.height) - (o1.width + o1.height);
            }
        });
        return list;
    }

    /**
     * value is scaled by maxZoom and rounded, so 0.5 with maxZoom 30 targets index 15; nothing
     * clamps it. The listener calls callback once the camera reports the zoom stopped, then
     * removes itself.
     */
    private void smoothZoom(float value, final ZoomCallback callback) {
        Logger.debug("Using automatic smooth zoom");
        camera.startSmoothZoom(Math.round(maxZoom * value));
        camera.setZoomChangeListener(new Camera.OnZoomChangeListener() {
            @Override
            public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
                if (callback != null && stopped) {
                    callback.onZoomDone();
                    camera.setZoomChangeListener(null);
                }
            }
        });
    }

    private void configureParameters(Camera.Parameters parameters) {
        // Read from the parameters, since the flash mode fields are still empty the first time.
        if (chooseMode(parameters.getSupportedFlashModes()) != null) {
            // Forces flash off at first, or the first listed mode when off is missing; the
            // auto-style mode below is only stored in flashMode, not applied.
            parameters.setFlashMode(chooseMode(
                    parameters.getSupportedFlashModes(),
                    Camera.Parameters.FLASH_MODE_OFF));
        }

        parameters.setJpegQuality(95);
        configureFocus(parameters);
        // Without camera info the JPEG rotation falls back to 90 degrees.
        parameters.setRotation(cameraInfo != null ? cameraInfo.orientation : 90);

        // Pictures are always taken at the largest size by width plus height.
        Camera.Size largestSize = largestSize(parameters.getSupportedPictureSizes());
        parameters.setPictureSize(largestSize.width, largestSize.height);

        // Prefers auto, then red-eye; with neither it takes the first listed mode, so a camera
        // listing only off still gets a non-null flashMode and hasFlashMode returns true.
        flashMode = chooseMode(parameters.getSupportedFlashModes(),
                Camera.Parameters.FLASH_MODE_AUTO,
                Camera.Parameters.FLASH_MODE_RED_EYE);

        flashOnMode = chooseMode(parameters.getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_ON);

        readMaxZoom(parameters);
    }

    private void stepZoom(float value, final ZoomCallback callback) {
        Logger.debug("Using manual smooth zoom");

        // normalized is the final zoom index; value 0.5 with maxZoom 30 gives 15.
        final int normalized = Math.round(maxZoom * value);
        // Any value below 0.1 counts as zooming out, walking toward 0 rather than toward the
        // target.
        final boolean out = value < 0.1f;
        final CountDownTimer timer;

        // Tick interval is 1000 divided by the target step count (at least one), so zooming in
        // walks about one step per tick over a second; values below 0.1 zoom out over 1.3 seconds.
        timer = new CountDownTimer(out ? 1300 : 1000, (1000 / Math.max(1, out ? maxZoom : normalized))) {
            @Override
            public void onTick(long millisUntilFinished) {
                Camera.Parameters parameters = camera.getParameters();
                // A step is taken only while it stays within 0..maxZoom; ticks after a limit is
                // reached change nothing.
                if ((out) ? parameters.getZoom() - 1 > -1 : parameters.getZoom() + 1 <= maxZoom) {
                    parameters.setZoom((out) ? parameters.getZoom() - 1 : parameters.getZoom() + 1);
                    camera.setParameters(parameters);
                }
            }

            @Override
            public void onFinish() {
                Camera.Parameters parameters = camera.getParameters();
                // Whatever the ticks reached, the zoom snaps to the target here: zooming in, ticks
                // climb from the current zoom and stop only at maxZoom, and zooming out, value
                // 0.05 with maxZoom 30 still ends at round(1.5) = 2, not 0.
                parameters.setZoom(normalized);
                camera.setParameters(parameters);
                if (callback != null) callback.onZoomDone();
            }
        };
        // Kept so release can cancel it; only the latest stepped zoom is held here.
        zoomTimer = timer;
        timer.start();
    }

    private void configureFocus(Camera.Parameters parameters) {
        // Prefers continuous picture focus, then auto; otherwise the first listed mode is used,
        // which supportsAutoFocus reports as false unless it is continuous video.
        if (parameters.getSupportedFocusModes().size() > 0) {
            focusMode = chooseMode(
                    parameters.getSupportedFocusModes(),
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
                    Camera.Parameters.FOCUS_MODE_AUTO);

            parameters.setFocusMode(focusMode);
        } else {
            focusMode = null;
        }
    }

    private void readMaxZoom(Camera.Parameters parameters) {
        maxZoom = parameters.isZoomSupported() ? parameters.getMaxZoom() : 0;
    }

    private boolean supportsFlashOff() {
        // False when the camera is closed or lists no flash modes at all.
        if (camera != null && opened && camera.getParameters()
                .getSupportedFlashModes() != null) {
            return camera.getParameters()
                    .getSupportedFlashModes()
                    .contains(Camera.Parameters.FLASH_MODE_OFF);
        }

        return false;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void resetFocusMode() {
        // Runs from the reset timer and is skipped once preview has stopped. Clearing the areas
        // and rerunning configureFocus puts back the default focus mode, undoing the switch to
        // auto made for Samsung devices.
        if (camera != null && previewing) {
            try {
                Camera.Parameters parameters = camera.getParameters();

                parameters.setFocusAreas(null);
                configureFocus(parameters);

                camera.setParameters(parameters);

                Logger.debug(String.format("Reset focus mode to %s", parameters.getFocusMode()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public interface FocusCallback {
        void onFocus(boolean state);
    }

    /**
     * Returns 0 before open and after release, when no camera info is held.
     */
    public int getSensorOrientation() {
        if (cameraInfo != null) {
            return cameraInfo.orientation;
        }

        return 0;
    }

    public interface JpegCallback {
        /**
         * frame is the copy of the preview frame seen just before capture, data the JPEG bytes.
         */
        void onJpeg(byte[] frame, byte[] data);
    }

    public interface ZoomCallback {
        void onZoomDone();
    }

    public void zoomTo(float value, final ZoomCallback callback) {
        // Does nothing unless the camera is open, previewing and zoomable; the camera's own smooth
        // zoom is used when offered, else the timer-driven steps.
        if (camera != null && previewing && opened && isZoomSupported()) {
            if (camera.getParameters().isSmoothZoomSupported()) {
                smoothZoom(value, callback);
            } else {
                stepZoom(value, callback);
            }
        }
    }

    public void setCameraId(int cameraId) {
        // Takes effect on the next open().
        this.cameraId = cameraId;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void autoFocus(int left, int top, int right, int bottom, final FocusCallback callback) {
        // awaitingFocus is set on both paths so notifyFocusResult will report. When the device is
        // not Samsung and the area was accepted, success is reported at once without a focus pass;
        // otherwise the camera's autoFocus runs and its result is reported.
        if (camera != null && previewing && focusMode != null) {
            Camera.Parameters parameters = camera.getParameters();
            boolean setAreaSuccess = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Areas are tried only when the camera accepts at least one focus area.
                if (parameters.getMaxNumFocusAreas() > 0) {
                    setAreaSuccess = setFocusArea(left, top, right, bottom);
                }
            }

            awaitingFocus = true;

            if (!Build.MANUFACTURER.equalsIgnoreCase("SAMSUNG") && setAreaSuccess) {
                notifyFocusResult(true, callback);
            } else {
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        notifyFocusResult(success, callback);
                    }
                });
            }
        }
    }

    public void takePicture(ReentrantLock lock, int rotation, final Camera.ShutterCallback shutterCallback, final JpegCallback callback) {
        // Capture starts from the next preview frame; rotation is added to the sensor orientation
        // for back cameras and subtracted for front ones, and lock is held while the JPEG is
        // delivered and preview restarted. Does nothing unless previewing.
        if (camera != null && previewing) {
            Camera.PreviewCallback previewCallback = new CaptureCallback(lock, rotation, shutterCallback, callback);
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    public boolean setPreviewDisplay(SurfaceHolder holder) {
        // Cleared first so a failed call, or one on a closed camera, leaves startPreview blocked.
        holderSet = false;

        if (camera != null && opened) {
            try {
                camera.setPreviewDisplay(holder);
                holderSet = true;
                Logger.debug("Surface holder is set");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return holderSet;
    }

    public int getCameraId() {
        return cameraId;
    }

    public Camera.Size getPreviewSize() {
        return previewSize;
    }

    public int getCameraCount() {
        // Counts the device's cameras whether or not one is open.
        return Camera.getNumberOfCameras();
    }

    public int getPreviewHeight() {
        // previewSize is only set by configurePreviewSize, so these getters need it to have run.
        return previewSize.height;
    }

    public int getPreviewWidth() {
        return previewSize.width;
    }

    public boolean hasFlashMode() {
        return camera != null && opened && flashMode != null;
    }

    public boolean supportsAutoFocus() {
        // True for auto and both continuous focus modes.
        return camera != null && opened && (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)
                || focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                || focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO));
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean isFrontFacing() {
        if (cameraInfo == null) return false;
        return cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public boolean hasFlash() {
        // True when either the auto-style mode or the on mode was found, unlike hasFlashMode,
        // which checks only the former.
        return camera != null && opened && (flashMode != null || flashOnMode != null);
    }

    public boolean hasFlashOn() {
        return camera != null && opened && flashOnMode != null;
    }

    public boolean isZoomSupported() {
        return camera != null && opened && maxZoom != 0;
    }

    public boolean open() {
        // release runs first so any previous camera, its timers and its preview are stopped;
        // opened stays false if Camera.open throws, and the exception is only logged.
        opened = false;

        try {
            release();

            camera = Camera.open(cameraId);
            opened = camera != null;

            updateCameraInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return opened;
    }

    public void release() {
        // Timers are cancelled even when no camera is held. stopPreview runs before camera is
        // nulled because it checks camera; previewSize and focusMode are kept.
        if (resetFocusTimer != null) {
            resetFocusTimer.cancel();
        }

        if (zoomTimer != null) {
            zoomTimer.cancel();
        }

        if (camera != null) {
            stopPreview();
            cameraInfo = null;
            camera.release();
            camera = null;
            opened = false;
            flashMode = null;
            flashOnMode = null;
        }
    }

    /**
     * Switches to the auto-style mode chosen in configureParameters, if one was found.
     */
    public void applyFlashMode() {
        if (hasFlashMode()) {
            setFlashMode(flashMode);
        }
    }

    public void turnFlashOff() {
        if (supportsFlashOff()) {
            setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
    }

    public void turnFlashOn() {
        if (hasFlashOn()) {
            setFlashMode(flashOnMode);
        }
    }

    @SuppressLint("NewApi")
    public Camera.Size configurePreviewSize() {
        // Walks picture sizes largest first and uses the first with width/height above 1.1,
        // skipping square and portrait ones; for 4000x3000 (1.333) it asks sizeForAspect for a 4/3
        // preview. Returns null when the camera is closed or no picture size is that wide.
        if (camera != null && opened) {
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
            ArrayList<Camera.Size> sizes = sortBySizeDesc(pictureSizes);

            for (Camera.Size size : sizes) {
                float aspect = size.width / (float) size.height;

                if (aspect > 1.1f) {
                    previewSize = sizeForAspect(parameters.getSupportedPreviewSizes(), aspect);
                    parameters.setPreviewSize(previewSize.width, previewSize.height);
                    // Applies the full parameter set, so flash, focus, picture size and zoom limit
                    // are refreshed along with the preview size.
                    applyParameters(parameters);

                    return previewSize;
                }
            }
        }

        return null;
    }

    public void startPreview() {
        if (camera != null && opened) {
            // Skipped when already previewing or before a holder is set.
            if (!previewing && holderSet) {
                try {
                    camera.startPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Marked previewing only once a holder is set, so a call made before that does
                // not keep a later one from starting.
                previewing = true;
            }
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            try {
                camera.stopPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared even if stopPreview throws, so a later startPreview is not blocked.
            previewing = false;
        }
    }

    public void updateCameraInfo() {
        // Needs an open camera, since it sets the display orientation on it; called by open and by
        // CameraSurfaceView after recording.
        cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        camera.setDisplayOrientation(getDisplayOrientation(cameraInfo));

        Logger.debug(cameraInfo != null ? String.format("Current camera is %s orientation is %d",
                cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK
                        ? "BACK" : "FRONT",
                cameraInfo.orientation)
                : "cameraInfo == null!");
    }

    /**
     * Acts first as the one-shot preview callback and then as the JPEG callback for the same
     * capture: onPreviewFrame saves the frame, sets rotation and focuses, the focus callback takes
     * the picture, and onPictureTaken hands both arrays on and restores preview.
     */
    private class CaptureCallback implements Camera.PreviewCallback, Camera.PictureCallback {

        private byte[] frameBuffer;
        private Camera.ShutterCallback shutterCallback;
        private JpegCallback resultCallback;
        /**
         * The rotation the caller passed to takePicture.
         */
        private int rotationOffset;
        /**
         * Sensor orientation recorded at the preview frame and reapplied after capture.
         */
        private int rotation;
        private ReentrantLock lock;

        public CaptureCallback(ReentrantLock lock, int rotation, Camera.ShutterCallback callback, JpegCallback resultCallback) {
            this.shutterCallback = callback;
            this.resultCallback = resultCallback;
            this.rotationOffset = rotation;
            this.lock = lock;
        }

        @Override
        @SuppressLint("NewApi")
        public void onPictureTaken(byte[] data, Camera camera) {
            // Held across delivery, parameter reset and preview restart, so other holders of the
            // lock wait until preview runs again.
            lock.lock();

            resultCallback.onJpeg(frameBuffer, data);

            Camera.Parameters parameters = camera.getParameters();

            // Recomputes the standard parameters, which also turns flash back off, then drops the
            // focus areas so focus returns to the default mode.
            configureParameters(parameters);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                parameters.setFocusAreas(new ArrayList<Camera.Area>());
            }

            // Puts JPEG rotation back to the sensor orientation, replacing the adjusted value set
            // before capture.
            parameters.setRotation(rotation);

            try {
                camera.setParameters(parameters);
            } catch (Exception e) {
                Logger.error("Camera rejected parameters");
            }

            // The camera stops preview after taking a picture, so it is restarted here.
            camera.startPreview();

            lock.unlock();
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Copied because the frame is delivered later, in onPictureTaken, after this callback
            // has returned.
            frameBuffer = Arrays.copyOf(data, data.length);

            rotation = (cameraInfo != null) ? cameraInfo.orientation : 90;

            int newRotation;

            // Worked example: a back camera with sensor 90 and offset 270 gives 360, wrapped to 0;
            // a front camera with sensor 270 and offset 90 gives 180.
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                newRotation = rotation - rotationOffset;
            } else newRotation = rotation + rotationOffset;

            if (newRotation >= 360) newRotation -= 360;
            else if (newRotation < 0) newRotation += 360;

            Camera.Parameters parameters = camera.getParameters();
            parameters.setRotation(newRotation);
            camera.setParameters(parameters);

            camera.autoFocus(new Camera.AutoFocusCallback() {
                // Ensures takePicture runs at most once even if this focus callback fires again;
                // it is set after a failure too, so no retry happens.
                boolean taken = false;

                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    Logger.debug("Calling takePicture");

                    if (!taken) {
                        try {
                            camera.takePicture(shutterCallback, null, CaptureCallback.this);
                            taken = true;
                        } catch (Exception e) {
                            taken = true;
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }
}
