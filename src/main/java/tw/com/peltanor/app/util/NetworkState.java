/*
 * Takes one connectivity snapshot in the constructor: true only if an active network is both
 * connected and available, and false without a ConnectivityManager. getConnected returns that
 * snapshot and never refreshes it.
 */
package tw.com.peltanor.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkState {

private Boolean connected;

public NetworkState(Context context) {
    ConnectivityManager connManager =
            (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connManager != null) {
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        connected = networkInfo != null && networkInfo.isConnected()
                && networkInfo.isAvailable();
    } else {
        connected = false;
    }
}

public boolean getConnected() {
    return this.connected;
}

}
