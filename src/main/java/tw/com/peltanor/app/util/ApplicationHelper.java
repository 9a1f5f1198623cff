/*
 * Application subclass that opens the app's private shared preferences, creates the working
 * directories and prepares files at process start, and closes the shared database on termination.
 * Other classes reach its preference helpers by casting the application context.
 */
package tw.com.peltanor.app.util;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;

import tw.com.peltanor.app.config.StoragePaths;

public class ApplicationHelper extends Application {
    public SharedPreferences preferences;
    public HashMap<String, Object> variables;
    /**
     * Returns null when the key has never been stored.
     */
    public String getPreferencesVariable(String name) {
        Log.d("debug", "app getPreferencesVariable");
        return this.preferences.getString(name, null);
    }
    public void setPreferencesVariable(String name, String value) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString(name, value);
        // apply writes to disk in the background; the new value is visible to readers at once.
        editor.apply();
    }

    @Override
    public void onCreate() {
        // Preferences must be set before anything reads them, so this runs first in onCreate.
        this.preferences = getSharedPreferences(StoragePaths.getPreferencesName(), MODE_PRIVATE);
        this.variables = new HashMap<String, Object>();
        AppSetup appSetup = new AppSetup();
        appSetup.createDirectories();
        appSetup.prepareFiles(this);
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        DatabaseManager.close();
        super.onTerminate();
    }
}
