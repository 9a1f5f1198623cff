/*
 * Prepares local storage for the app. prepareFiles copies a bundled raw resource to the database
 * path when that file is missing or older than the installed apk, creates the database directory
 * first, and then always opens the database through DatabaseManager. createDirectories makes the
 * picture, audio, temp and cache folders, each only if absent. It also makes an external folder,
 * but only when external storage reports a size. hasExternalStorage and isNetworkAvailable are
 * stateless checks.
 */
package tw.com.peltanor.app.util;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

import tw.com.peltanor.app.config.StoragePaths;

public class AppSetup {

    public void prepareFiles(Application application) {
        // Copy the bundled db file when it is missing or older than the
        // installed apk, judged by modification timestamps
        long apkTimestamp = 0;
        // If the package lookup fails, apkTimestamp stays 0. An existing file's timestamp can't be
        // below 0, so in that case only a missing db file triggers the copy.
        try {
            PackageManager pm = application.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(
                    StoragePaths.getPackageName(), 0);
            String applicationPath = ai.sourceDir;
            File apkFile = new File(applicationPath);
            apkTimestamp = apkFile.lastModified();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        File dbFile = new File(StoragePaths.getDatabasePath());
        // Example: a db file last modified at 1000 ms and an apk at 2000 ms gives 1000 < 2000, so
        // the bundled copy overwrites the existing file.
        if (!dbFile.exists()
                || (dbFile.exists() && dbFile.lastModified() < apkTimestamp)) {
            // Create the sub directory for the databases
            String databaseSubdirectory = StoragePaths.getDatabasesDirPath();
            File databaseSubdirFile = new File(databaseSubdirectory);
            // mkdir creates only the last path level, and its result is ignored. The folder must
            // exist before the copy because FileOutputStream does not create missing directories.
            if (!databaseSubdirFile.exists()) {
                databaseSubdirFile.mkdir();
            }

            // Copy db file to that sub folder from raw resources
            RawResourceCopier rawResourceCopier =
                    new RawResourceCopier(application);
            rawResourceCopier.copyRawResource(
                    StoragePaths.getMainRawResId(),
                    StoragePaths.getDatabasePath());
        }

        // This runs whether or not a copy happened, because copy errors are caught inside
        // RawResourceCopier and never reach this method.
        DatabaseManager.open(StoragePaths.getDatabasePath());
    }

    /**
     * This is true whenever external storage reports a total size above 0 MB.
     */
    public boolean hasExternalStorage() {
        long totalMemory = ExternalStorageInfo.getExternalTotalMb();
        return totalMemory > 0;
    }

    /**
     * Returns true only when an active network exists and reports both connected and available. A
     * null ConnectivityManager or no active network gives false.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;

        if (connManager != null) {
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            connected = networkInfo != null && networkInfo.isConnected()
                    && networkInfo.isAvailable();
        }

        return connected;
    }

    public void createDirectories() {
        new File(StoragePaths.getDataDirPath());

        if (new AppSetup().hasExternalStorage()) {
            // Make a separate external sub-folder only when external
            // storage reports a size
            File extSubdir = new File(StoragePaths.getExternalAppDirPath());
            if (!extSubdir.exists()) {
                extSubdir.mkdir();
            }
        }

        File picSubdir = new File(StoragePaths.getPicDirPath());
        if (!picSubdir.exists()) {
            picSubdir.mkdir();
        }

        File audioSubdir = new File(StoragePaths.getAudioDirPath());
        if (!audioSubdir.exists()) {
            audioSubdir.mkdir();
        }

        File tempSubdir = new File(StoragePaths.getTempDirPath());
        if (!tempSubdir.exists()) {
            tempSubdir.mkdir();
        }

        File cacheSubdir = new File(StoragePaths.getCacheDirPath());
        if (!cacheSubdir.exists()) {
            cacheSubdir.mkdir();
        }
    }
}
