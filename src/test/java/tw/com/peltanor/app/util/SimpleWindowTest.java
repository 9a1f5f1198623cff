/*
 * Checks that starting SimpleWindow with the Intent for window 7 puts exactly one overlay on
 * screen and posts one notification. Both must carry the title and text saved in preferences.
 * Tapping the close icon must then remove the overlay and stop the service.
 */
package tw.com.peltanor.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import tw.com.peltanor.daanjoytcmclinic.R;

@RunWith(RobolectricTestRunner.class)
public class SimpleWindowTest {

  @Test
  public void showIntentPutsTheSavedNotificationOnScreenUntilClosed() {
    // The cast only succeeds when the application that Robolectric builds for this test is an
    // ApplicationHelper.
    ApplicationHelper app = (ApplicationHelper) RuntimeEnvironment.getApplication();
    app.setPreferencesVariable("notification_title", "門診提醒");
    app.setPreferencesVariable("notification_context", "明天上午十點看診");

    // The Intent carries window id 7, so the notification is looked up under id 7 below;
    // startCommand delivers it with flags 0 and start id 1.
    SimpleWindow service = Robolectric.buildService(SimpleWindow.class, SimpleWindow.c(app, SimpleWindow.class, 7))
        .create().startCommand(0, 1).get();

    ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf((WindowManager) service.getSystemService(Context.WINDOW_SERVICE));
    assertEquals(1, windows.getViews().size());
    View window = windows.getViews().get(0);
    assertEquals("門診提醒", ((TextView) window.findViewById(R.id.title)).getText().toString());
    assertEquals("明天上午十點看診", ((TextView) window.findViewById(R.id.contentTextView)).getText().toString());
    Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
    assertEquals("門診提醒", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("明天上午十點看診", notification.extras.getString(Notification.EXTRA_TEXT));

    // performClick runs the click listener at once on this thread, so the window's removal is
    // visible to the next assertions.
    window.findViewById(R.id.close_icon).performClick();

    assertTrue(windows.getViews().isEmpty());
    assertTrue(shadowOf(service).isStoppedBySelf());
  }
}
