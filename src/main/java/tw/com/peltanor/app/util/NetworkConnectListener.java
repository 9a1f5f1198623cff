/*
 * Ties a connectivity receiver to the service's binding: onBind registers it for
 * CONNECTIVITY_ACTION and onUnbind unregisters it, so every bind must be followed by an unbind. On
 * each broadcast NetworkState decides whether the device is connected, and only a lost connection
 * reaches MainActivity.
 */
package tw.com.peltanor.app.util;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;

import tw.com.peltanor.app.MainActivity;

/**
 * While bound, listens for connectivity changes and shows MainActivity's network warning when the
 * network is gone.
 */
public class NetworkConnectListener extends Service {

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!new NetworkState(context).getConnected()) {
                ((MainActivity) MainActivity.getActivity()).showNetworkWarning();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // A plain Binder offers clients no methods. Binding only keeps the receiver registered.
        return new Binder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        unregisterReceiver(receiver);
        return false;
    }
}
