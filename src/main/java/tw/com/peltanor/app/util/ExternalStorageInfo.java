/*
 * Reports the total size of mounted external storage in whole megabytes, or 0 when it is not
 * mounted.
 */
package tw.com.peltanor.app.util;

import android.os.Environment;
import android.os.StatFs;

public class ExternalStorageInfo {
    public static long getExternalTotalMb() {
        long totalBlocks, blockSize, totalSize = 0;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            totalBlocks = statFs.getBlockCount();
            blockSize = statFs.getBlockSize();
            // The product is computed as a long and then truncated: 1,000,000 blocks of 4096 bytes
            // give 4,096,000,000 / 1,048,576 = 3906.
            totalSize = totalBlocks * blockSize / (1024*1024);
            return totalSize;
        }
        return 0;
    }
}
