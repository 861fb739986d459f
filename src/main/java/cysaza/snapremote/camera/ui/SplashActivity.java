/*
 * Shows a splash layout, checks camera and microphone permissions at startup and, once they are
 * all granted, opens CameraActivity after one second and finishes itself. onCreate builds a
 * main-thread handler and calls requestPermissions. That method either asks the system for the
 * missing permissions or, when none are missing, calls onRequestPermissionsResult directly with
 * all-granted results, so both paths end in the same callback. The callback either schedules the
 * launch or shows a dialog whose only button closes the activity. The launchScheduled flag lets
 * onResume post again the launch that onPause cancels.
 */
package cysaza.snapremote.camera.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cysaza.snapremote.camera.R;

public class SplashActivity extends Activity {
    private Handler handler;
    /**
     * Set to true only in scheduleLaunch and never cleared here, so once the launch has been
     * scheduled, every later onResume posts it again.
     */
    private boolean launchScheduled;
    /**
     * Starts the camera screen and then finishes the splash so it leaves the back stack.
     */
    Runnable launchTask = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(SplashActivity.this, CameraActivity.class);
            startActivity(intent);
            finish();
        }
    };

    /**
     * The dialog cannot be cancelled, so back presses and outside touches do not close it; only
     * the EXIT button, which runs the given listener, ends it.
     */
    private void showAlert(String msg, DialogInterface.OnClickListener onClickListener) {
        Log.d("debug01","AlertView");
        final AlertDialog alert = new AlertDialog.Builder(SplashActivity.this)
                .setMessage(msg)
                .setPositiveButton("EXIT", onClickListener)
                .setCancelable(false)
                .create();
        alert.show();
    }

    /**
     * Falls back to "(unknown)" when the package lookup throws NameNotFoundException.
     */
    private String getAppLabel() {
        PackageManager packageManager = getApplicationContext().getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException ignored) {
            applicationInfo = null;
        }
        return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)");
    }

    private void showPermissionDenied() {
        // Builds the message from two string resources around the bracketed app label; EXIT
        // finishes the activity without launching the camera.
        showAlert(getResources().getString(R.string.allow_permission_1) + " [" + getAppLabel() + "] " + getResources().getString(R.string.allow_permission_2), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    /**
     * The all-granted path sizes its results array from this list and passes the list itself to
     * the callback.
     */
    private static final String[] permissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    protected void requestPermissions() {
        List<String> permissionsRequired = new ArrayList<String>();
        // The app's target SDK, not the device version, decides which permission check runs below.
        int appTargetSdkVersion = getApplicationInfo().targetSdkVersion;
        Log.d("debug01", "sdkversion: '" + appTargetSdkVersion + "'");

        for (String permission : permissions) {

            int granted = PackageManager.PERMISSION_GRANTED;

            // Below Android 6 the loop breaks on its first pass and leaves the list empty, so the
            // code takes the already-granted path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Log.d("debug01", "android below 6, runtime permission check not available" );
                break;
            }

            // Apps targeting below Android 6 go through PermissionChecker; its boolean is mapped
            // back to PERMISSION_GRANTED or PERMISSION_DENIED.
            if (appTargetSdkVersion >= Build.VERSION_CODES.M) {
                granted = ContextCompat.checkSelfPermission(this, permission);
            }
            else {
                granted = PermissionChecker.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
                        ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }

            // Only permissions that are not granted are collected, so the system dialog asks for
            // just those.
            if (granted != PackageManager.PERMISSION_GRANTED) {
                permissionsRequired.add(permission);
                Log.d("debug01", "no permission '" + permission + " G:" + Integer.toString(PackageManager.PERMISSION_GRANTED) + " R:" + granted);
            } else {
                Log.d("debug01", "has permission '" + permission + " G:" + Integer.toString(PackageManager.PERMISSION_GRANTED) + " R:" + granted);
            }
        }

        if (!permissionsRequired.isEmpty()) {
            Log.d("debug01", "Ask for permission");
            // Request code 1 must match the check in onRequestPermissionsResult, which ignores any
            // other code.
            ActivityCompat.requestPermissions(this, permissionsRequired.toArray(new String[permissionsRequired.size()]), 1);
        } else {
            // One PERMISSION_GRANTED entry per permission means the direct callback sees no denial
            // and schedules the launch.
            int results[] = new int[permissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            // the callback schedules the launch itself
            onRequestPermissionsResult(1, permissions, results);
            Log.d("debug01", "All permissions have been granted already");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {

        Log.d("debug01", "permission callback");
        boolean granted = true;

        // Results for any other request code are ignored.
        if (requestCode == 1) {
            // The loop does not stop at the first denial: it logs every entry, and any denied one
            // sets granted to false. An empty array leaves granted true.
            for (int i = permissions.length - 1; i >= 0; i--) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Log.d("debug01", "permissions '" + permissions[i] + "' not granted,  App will be closed");
                    granted = false;
                } else {
                    Log.d("debug01", "permissions '" + permissions[i] + "' granted");
                }
            }

            if (granted) {
                scheduleLaunch();
            } else {
                showPermissionDenied();
            }
        }
    }

    /**
     * Needs handler from onCreate; a pending launch is removed in onPause and scheduled again in
     * onResume, so leaving the screen during the delay puts it off until the screen returns.
     */
    protected void scheduleLaunch() {
        launchScheduled = true;
        // Removing the task before posting it keeps at most one launch pending, for example when
        // onResume schedules again while a post is still queued.
        handler.removeCallbacks(launchTask);
        handler.postDelayed(launchTask, 1000);
    }

    @Override
    protected void onCreate (Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.splash_activity);
        // The main looper makes launchTask run on the UI thread, where starting an activity and
        // finishing this one are done.
        handler = new Handler(Looper.getMainLooper());
        requestPermissions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // launchScheduled stays true here, so the next onResume posts the launch again with the
        // full one-second delay.
        handler.removeCallbacks(launchTask);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (launchScheduled)
            scheduleLaunch();
    }
}
