/*
 * Builds every file-system location the app uses from one package name, so the database,
 * preference and directory names stay consistent. Internal paths sit under the platform data
 * directory. The pic, audio, temp and cache getters each ask a new AppSetup whether external
 * storage is available, then pick either the external app directory or the internal data
 * directory. Directory paths end in '/', so callers append file names directly.
 */
package tw.com.peltanor.app.config;

import android.os.Environment;

import tw.com.peltanor.app.util.AppSetup;
import tw.com.peltanor.daanjoytcmclinic.R;

public class StoragePaths {
    public static int getMainRawResId() {
        return R.raw.main;
    }
    public static String getDatabaseName() {
        return "tw.com.peltanor.daanjoytcmclinic.db";
    }
    public static String getPreferencesName() {
        return "tw.com.peltanor.daanjoytcmclinic.pref";
    }
    public static String getPackageName() {
        return "tw.com.peltanor.daanjoytcmclinic";
    }
    // The push server; the system property push_server_url points it elsewhere, e.g. at a server on this machine
    public static String getPushServerUrl() {
        return System.getProperty("push_server_url", "https://srv02.service.example");
    }
    /**
     * Example: with a data directory of /data this yields /data/data/<package>/, the app's private
     * data folder.
     */
    public static String getDataDirPath() {
        return Environment.getDataDirectory().toString()+"/data/"+getPackageName()+"/";
    }
    public static String getDatabasesDirPath() {
        return getDataDirPath()+"databases/";
    }
    /**
     * The databases folder plus the name from getDatabaseName, which is the package name followed
     * by ".db".
     */
    public static String getDatabasePath() {
        return getDatabasesDirPath()+getDatabaseName();
    }
    /**
     * Returns the empty string when AppSetup reports no external storage. The directory getters
     * below test the same condition first, so they only call this when it yields a real path.
     */
    public static String getExternalAppDirPath() {
        AppSetup appSetup = new AppSetup();
        if(appSetup.hasExternalStorage()) {
            return Environment.getExternalStorageDirectory().toString()+"/"+getPackageName()+"/";
        }else{
            return "";
        }
    }
    /**
     * With external storage this gives <external root>/<package>/pic/; without it, the same pic/
     * folder under the internal data directory. The audio, temp and cache getters follow the same
     * rule.
     */
    public static String getPicDirPath() {
        AppSetup appSetup = new AppSetup();
        if(appSetup.hasExternalStorage()) {
            return getExternalAppDirPath() + "pic/";
        }else{
            return getDataDirPath() + "pic/";
        }
    }
    public static String getAudioDirPath() {
        AppSetup appSetup = new AppSetup();
        if(appSetup.hasExternalStorage()) {
            return getExternalAppDirPath() + "audio/";
        }else{
            return getDataDirPath() + "audio/";
        }

    }
    public static String getTempDirPath() {
        AppSetup appSetup = new AppSetup();
        if(appSetup.hasExternalStorage()) {
            return getExternalAppDirPath() + "temp/";
        }else{
            return getDataDirPath() + "temp/";
        }
    }
    public static String getCacheDirPath() {
        AppSetup appSetup = new AppSetup();
        if(appSetup.hasExternalStorage()) {
            return getExternalAppDirPath() + "cache/";
        }else{
            return getDataDirPath() + "cache/";
        }
    }
}
