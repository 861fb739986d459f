package app.camera.util;

import android.os.Environment;
import android.os.StatFs;

public class StorageUtil {

    public static boolean hasEnoughSpace(int megabytes) {

        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize = stat.getBlockSize();
        long blockCount = stat.getBlockCount();
        // This is the total capacity of the volume, since getBlockCount counts all blocks. It is
        // given in whole MiB, rounded down.
        long result = (blockSize * blockCount) / (1024 * 1024);
        if (result >= megabytes) {
            return true;
        }

        return false;
    }

}
