/*
 * Shows the camera preview and ties the camera to the surface's lifecycle: creating the surface
 * opens the camera, a change points the camera at the holder, picks sizes, starts preview and
 * resizes the view, and destroying it releases the camera. The hosting context must implement
 * PreviewStartedListener, which hears whether each openCamera call worked; a failed open finishes
 * the host activity. Touches become camera focus areas, and stopRecording tears down the
 * MediaRecorder, hands the camera back to preview and can return one frame. While recording is
 * true, focusing and reconfiguration are skipped.
 */
package cysaza.snapremote.camera.device;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import app.camera.util.DensityUtil;
import app.camera.util.Logger;

public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private boolean recording;
    private SurfaceHolder holder;
    private MediaRecorder mediaRecorder;
    private CameraController cameraController;
    private PreviewStartedListener previewListener;

    private int maxHeight = 0;
    private int maxWidth = 0;

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        cameraController = new CameraController();

        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(metrics);

        // Leaves 149 dp of the display height outside the preview, while the width may use the
        // whole display.
        maxHeight = metrics.heightPixels - DensityUtil.dpToPx(149);
        maxWidth = metrics.widthPixels;

        // Skipped in the layout editor, where previewListener stays null.
        if (!isInEditMode()) {
            if (getContext() instanceof PreviewStartedListener) {
                previewListener = (PreviewStartedListener) getContext();
            } else {
                throw new RuntimeException("Camera surface view parent must implement " +
                        "PreviewStartedListener!");
            }
        }
    }

    private int clamp(int n, int min, int max) {
        if (n > max) {
            return max;
        } else if (n < min) {
            return min;
        }

        return n;
    }

    private void finishHostActivity() {
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).finish();
        }
    }

    private void setViewSizeToPreviewSize(Camera.Size previewSize) {
        Logger.debug(String.format("Camera preview is %d %d", previewSize.width, previewSize.height));

        // Height is width times preview width/height: with maxWidth 1080 and a 1920x1080 preview,
        // height is 1920; if maxHeight is 1700 and not recording, height becomes 1700 and width
        // 1700 / 1.778 = 956, keeping the ratio. The layout params assume a RelativeLayout parent
        // and center the view in it.
        float ratio = previewSize.width / (float) previewSize.height;
        int measuredWidth = maxWidth;
        int measuredHeight = (int) (measuredWidth * ratio);

        Logger.debug(String.format("aspect is %f", ratio));

        if (measuredHeight > maxHeight && !recording) {
            measuredHeight = maxHeight;
            measuredWidth = (int) (measuredHeight / ratio);
        }

        Logger.debug(String.format("measured size is %d %d", measuredWidth, measuredHeight));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout
                .LayoutParams(measuredWidth, measuredHeight);

        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.setLayoutParams(layoutParams);
    }

    public void focusAt(float x, float y, CameraController.FocusCallback callback) {
        if (cameraController.isOpened() && !recording) {
            Camera.Size previewSize = cameraController.getPreviewSize();

            // No focus until configurePreviewSize has run.
            if (previewSize == null) return;

            // Each axis is scaled by its own side of the view, so the whole view spans the space.
            float xRatio = previewSize.width / (float) this.getWidth();
            float yRatio = previewSize.height / (float) this.getHeight();

            float xConvertFactor = 2000 / (float) previewSize.width;
            float yConvertFactor = 2000 / (float) previewSize.height;

            // Map the touch point into the camera's -1000..1000 focus area space
            int left = 1000 - (int) (x * xRatio * xConvertFactor);
            int top = (int) (y * yRatio * yConvertFactor) - 1000;

            // Worked example on a 1080x1920 view: each axis spans 0..2000 over its side, so x 540
            // gives left 0 and y 480 gives top -500; x runs reversed, so x 0 gives 1000. Capping
            // the corner at 900 keeps the 100-unit square inside -1000..1000.
            left = clamp(left, -1000, 900);
            top = clamp(top, -1000, 900);

            int right = clamp(left + 100, -900, 1000);
            int bottom = clamp(top + 100, -900, 1000);

            cameraController.autoFocus(left, top, right, bottom, callback);
        }
    }

    public void switchCamera(int cameraId) {
        cameraController.setCameraId(cameraId);

        // open releases the current camera first; on success surfaceChanged reruns the holder,
        // size and preview setup at the view's size. Unlike openCamera, previewListener is not
        // told.
        boolean opened = cameraController.open();

        if (opened) {
            Logger.debug("Camera switched");
            surfaceChanged(holder, 0, getWidth(), getHeight());
        } else {
            Logger.debug("Failed to open camera");
            finishHostActivity();
        }
    }

    public void stopRecording(final FrameCallback callback) {
        if (mediaRecorder == null) {
            Logger.debug("stopRecording() called with null mediaRecorder");
            if (callback != null) callback.onFrame(null);
            return;
        }

        // Cleared before teardown so the surfaceChanged call below, which skips while recording,
        // rebuilds the preview.
        recording = false;
        Logger.debug("stopRecording()");

        try {
            mediaRecorder.stop();
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            Logger.debug("Stop and release success");
        } catch (Exception e) {
            e.printStackTrace();

            if (callback != null) {
                callback.onFrame(null);
            }

            return;
        }

        try {
            // reconnect takes the camera back after MediaRecorder. stopPreview and startPreview go
            // straight to the Camera, so the controller's previewing flag is left as it was.
            cameraController.camera.reconnect();
            cameraController.camera.stopPreview();
            surfaceChanged(holder, 0, getWidth(), getHeight());

            cameraController.updateCameraInfo();
            cameraController.camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();

            if (callback != null) callback.onFrame(null);
            return;
        }

        // The first preview frame after the restart goes to callback once; every failure path
        // above passes null instead.
        if (callback != null) {
            cameraController.camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    callback.onFrame(data);
                    cameraController.camera.setOneShotPreviewCallback(null);
                }
            });
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public void openCamera() {
        boolean opened = cameraController.open();

        if (opened) {
            Logger.debug("Camera opened");
            surfaceChanged(holder, 0, getWidth(), getHeight());
        } else {
            Logger.debug("Failed to open camera");
            finishHostActivity();
        }

        // Told in both cases, even after the host activity has been asked to finish.
        previewListener.onCameraOpened(opened);
    }

    public void releaseCamera() {
        Logger.debug("Release camera was called");
        cameraController.release();
    }

    public CameraController getCameraController() {
        return cameraController;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.debug("Surface changed");

        // The format and size arguments are ignored. The holder is set before configuring so
        // startPreview's holder check passes; preview starts and the view is resized only when a
        // size was chosen.
        if (cameraController.isOpened() && !recording) {
            cameraController.setPreviewDisplay(this.holder);
            Camera.Size configuredSize = cameraController.configurePreviewSize();

            if (configuredSize != null) {
                cameraController.startPreview();
                setViewSizeToPreviewSize(configuredSize);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.debug("Surface created");
        openCamera();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releases the camera once its surface is gone; the next surfaceCreated opens it again.
        if (cameraController.isOpened()) cameraController.release();
    }

    public interface FrameCallback {
        void onFrame(byte[] frame);
    }

    public interface PreviewStartedListener {
        void onCameraOpened(boolean success);
    }
}
