/*
 * Keeps the running Application in a static field and starts an orientation sensor listener when
 * it is created. Each sensor reading is shifted by the display rotation taken when the watcher was
 * built, wrapped into 0..359 and stored. It is then passed to every registered listener unless the
 * sensor reported an unknown orientation. getInstance returns null until onCreate has run.
 */
package cysaza.snapremote.camera.application;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.view.OrientationEventListener;

import app.camera.util.BitmapRotation;

import java.util.ArrayList;

public class MyApplication extends Application {
    private static MyApplication instance;
    private int orientation;
    private OrientationWatcher orientationWatcher;
    private ArrayList<OrientationListener> listeners = new ArrayList<>();

    public static MyApplication getInstance() {
        return instance;
    }

    public static boolean isLargeScreen(Context context) {
        // Only the size bits of screenLayout are compared, so large and xlarge screens give true
        // and small or normal ones give false.
        return ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_LARGE
                || (context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    public void removeListener(OrientationListener listener) {
        listeners.remove(listener);
    }

    public void addListener(OrientationListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before the watcher is built, because the watcher's rotationOffset initializer calls
        // getInstance().
        instance = this;

        orientationWatcher = new OrientationWatcher(getApplicationContext());
        orientationWatcher.enable();
    }

    public class OrientationWatcher extends OrientationEventListener {
        /**
         * Read once at construction, so a later change of display rotation does not change the
         * offset.
         */
        private int rotationOffset = BitmapRotation.getDisplayRotation(MyApplication.getInstance());

        public OrientationWatcher(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // The unknown marker must be checked before the offset shifts the value
            boolean unknown = orientation == ORIENTATION_UNKNOWN;

            // Example: a sensor reading of 350 with an offset of 90 gives 440, which wraps to 80.
            orientation += rotationOffset;

            // A single wrap in either direction covers any sum from -360 to 719.
            if (orientation < 0) orientation += 360;
            else if (orientation >= 360) orientation -= 360;

            // Stored even for an unknown reading: -1 with an offset of 0 is stored as 359, though
            // no listener is told.
            MyApplication.this.orientation = orientation;

            if (!unknown) {
                for (OrientationListener listener : listeners) {
                    listener.onOrientation(orientation);
                }
            }
        }
    }

    public interface OrientationListener {
        void onOrientation(int degrees);
    }


}
