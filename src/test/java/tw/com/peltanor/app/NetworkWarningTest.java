/*
 * Checks the lost-network warning end to end. MainActivity binds NetworkConnectListener, and a
 * CONNECTIVITY_ACTION broadcast with no active network brings up an err_network dialog. While
 * still offline, the dialog's positive button shows a fresh warning. Once the network is back the
 * same button just closes it. The shadow connectivity manager's active network is switched between
 * null and its original value.
 */
package tw.com.peltanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;

import tw.com.peltanor.app.util.NetworkConnectListener;
import tw.com.peltanor.daanjoytcmclinic.R;

@RunWith(RobolectricTestRunner.class)
public class NetworkWarningTest {

  @Test
  public void lostNetworkShowsTheWarningUntilItIsBack() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    // Robolectric binds no Service itself: create the one MainActivity bound, as the system would
    Intent bound = shadowOf(activity).getNextStartedService();
    assertEquals(NetworkConnectListener.class.getName(), bound.getComponent().getClassName());
    // Creating and binding runs onBind, which registers the receiver that the broadcast below
    // reaches.
    Robolectric.buildService(NetworkConnectListener.class, bound).create().bind();
    ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    ShadowConnectivityManager connectivity = shadowOf(manager);
    // Saved so the same online state can be restored later.
    NetworkInfo online = manager.getActiveNetworkInfo();

    connectivity.setActiveNetworkInfo(null);
    // The broadcast is only delivered when the main looper is idled.
    activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
    assertNotNull(warning);
    assertEquals(activity.getString(R.string.err_network), shadowOf(warning).getMessage().toString());

    // Still offline, so the button leads to a new dialog and does not reuse this one.
    warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
    assertNotSame(warning, again);
    assertTrue(again.isShowing());

    connectivity.setActiveNetworkInfo(online);
    again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Back online: no new dialog appears, and the shown one is dismissed.
    assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
    assertTrue(!again.isShowing());
  }
}
