package app.camera.util;

import android.os.Environment;
import android.os.StatFs;

public class StorageUtil {

    public static boolean hasEnoughSpace(int megabytes) {

        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // This is the free space that the app may still use. It is given in whole MiB, rounded
        // down.
        long result = (blockSize * availableBlocks) / (1024 * 1024);
        if (result >= megabytes) {
            return true;
        }

        return false;
    }

}
