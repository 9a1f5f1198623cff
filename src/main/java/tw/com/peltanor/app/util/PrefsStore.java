/*
 * Stores strings in the private SharedPreferences file Lite_Database. getValue returns "0" for
 * absent keys, and setValue saves asynchronously through apply().
 */
package tw.com.peltanor.app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {

    public PrefsStore(Context context) {
        preferences = context.getSharedPreferences("Lite_Database", Context.MODE_PRIVATE);
    }

    public String badgeCountKey = "BADGE_COUNT";

    private SharedPreferences preferences;

    public String getValue(String key) {
        return preferences.getString(key, "0");
    }

    public void setValue(String key, String val) {
        preferences.edit().putString(key, val).apply();
    }
}
