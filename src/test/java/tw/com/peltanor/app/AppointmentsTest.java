/*
 * Robolectric tests for push registration and the national-ID form on the tab at index 13. A
 * MockWebServer's address goes into the push_server_url system property before each test and is
 * cleared after it. The tests call DeviceRegistrar directly or drive MainActivity, then check
 * recorded requests, saved preferences, broadcasts, toasts and view visibility. Each request takes
 * the next queued reply in order, so replies must be enqueued before the call that sends the
 * request.
 */
package tw.com.peltanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import tw.com.peltanor.app.util.ApplicationHelper;
import tw.com.peltanor.app.util.DeviceRegistrar;
import tw.com.peltanor.daanjoytcmclinic.R;

@RunWith(RobolectricTestRunner.class)
public class AppointmentsTest {

  private final MockWebServer server = new MockWebServer();
  /**
   * The Robolectric application must be an ApplicationHelper, because the tests read and write its
   * preferences.
   */
  private final ApplicationHelper app = (ApplicationHelper) RuntimeEnvironment.getApplication();

  @Before
  public void pointThePushServerHere() throws Exception {
    server.start();
    // Sets a known ANDROID_ID before any code under test runs.
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    // The mock server's port changes on every run, so the address is built from the server each
    // time.
    System.setProperty("push_server_url", "http://" + server.getHostName() + ":" + server.getPort());
  }

  @After
  public void stopServer() throws Exception {
    // Clearing the property keeps later tests from reaching a server that has been shut down.
    System.clearProperty("push_server_url");
    server.shutdown();
  }

  /**
   * Returns the "message" extra of the latest broadcast the app sent. The list must not be empty,
   * or get(-1) throws.
   */
  private String lastBroadcastMessage() {
    List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
    return broadcasts.get(broadcasts.size() - 1).getStringExtra("message");
  }

  /**
   * Index 13 is the last of the 14 pages MainActivityTest counts. Idling the main looper lets the
   * page change and its fragment work finish before the view is read.
   */
  private View openAppointmentsTab(MainActivity activity) {
    ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(13);
    shadowOf(Looper.getMainLooper()).idle();
    return MainActivity.container.getRootView();
  }

  private void submitId(View screen, String id) {
    ((EditText) screen.findViewById(R.id.idnoEditText)).setText(id);
    screen.findViewById(R.id.button1).performClick();
  }

  @Test
  public void registrationSavesThePushIdOrReportsTheError() throws Exception {
    // One 200 reply, so registration succeeds on its first request.
    server.enqueue(new MockResponse().setResponseCode(200));
    assertTrue(DeviceRegistrar.registerDevice(app, "token-1", "YOUR_APP_ID"));
    assertEquals("token-1", app.getPreferencesVariable("push_id"));
    assertEquals(app.getString(R.string.server_registered), lastBroadcastMessage());
    String body = server.takeRequest().getBody().readUtf8();
    // Passing the body as the assertion message prints it if either form field is missing.
    assertTrue(body, body.contains("pushid=token-1") && body.contains("appid=YOUR_APP_ID"));

    // Five 500 replies: the registrar is expected to send five requests, and the error text is
    // formatted with that count, 5.
    for (int i = 0; i < 5; i++) {
      server.enqueue(new MockResponse().setResponseCode(500));
    }
    assertEquals(false, DeviceRegistrar.registerDevice(app, "token-2", "YOUR_APP_ID"));
    assertEquals(app.getString(R.string.server_register_error, 5), lastBroadcastMessage());
    // A failed registration leaves the earlier push_id, token-1, and does not save token-2.
    assertEquals("token-1", app.getPreferencesVariable("push_id"));
  }

  @Test
  public void theIdFormRefusesEmptyWrongAndOfflineInput() {
    View screen = openAppointmentsTab(Robolectric.setupActivity(MainActivity.class));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.idnoLinearLayout).getVisibility());

    // An empty ID gives err_ipnut_idno_1. An ID differing from the accepted "A123456789" only in
    // its last digit gives err_ipnut_idno_2.
    submitId(screen, "");
    assertEquals(app.getString(R.string.err_ipnut_idno_1), ShadowToast.getTextOfLatestToast());
    submitId(screen, "A123456780");
    assertEquals(app.getString(R.string.err_ipnut_idno_2), ShadowToast.getTextOfLatestToast());
    // With no active network, an ID that passes the checks is still refused with err_network, and
    // it is never saved.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    submitId(screen, "A123456789");
    assertEquals(app.getString(R.string.err_network), ShadowToast.getTextOfLatestToast());
    assertEquals(null, app.getPreferencesVariable("national_id"));
  }

  @Test
  public void aValidIdIsSentToThePushServerAndOpensTheAppointmentsPage() throws Exception {
    // Registers first so a push_id exists. takeRequest then drains that request, so the next
    // takeRequest sees only the update.
    server.enqueue(new MockResponse().setResponseCode(200));
    DeviceRegistrar.registerDevice(app, "token-1", "YOUR_APP_ID");
    server.takeRequest();
    View screen = openAppointmentsTab(Robolectric.setupActivity(MainActivity.class));

    server.enqueue(new MockResponse().setResponseCode(200));
    submitId(screen, "A123456789");

    assertEquals("A123456789", app.getPreferencesVariable("national_id"));
    // The update is sent asynchronously, so the wait is bounded at five seconds.
    RecordedRequest update = server.takeRequest(5, TimeUnit.SECONDS);
    assertEquals("/push/update", update.getPath());
    // Field order is fixed: pushid, appid, nationalid, then devicetype.
    assertEquals("pushid=token-1&appid=YOUR_APP_ID&nationalid=A123456789&devicetype=android",
        update.getBody().readUtf8());
    // No log message may contain the national ID or the push token.
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      assertFalse(item.msg, item.msg.contains("A123456789") || item.msg.contains("token-1"));
    }
    // After a successful submit the form is gone and the appointments page is shown with
    // on_link.php.
    assertEquals(View.GONE, screen.findViewById(R.id.idnoLinearLayout).getVisibility());
    WebView page = screen.findViewById(R.id.homeWebView);
    assertEquals(View.VISIBLE, screen.findViewById(R.id.homeWebRelativeLayout).getVisibility());
    assertEquals("http://clinic.example/app/on_link.php", shadowOf(page).getLastLoadedUrl());
  }

  @Test
  public void withASavedIdTheTabShowsThePageOnlineAndTheOfflineLayoutNot() {
    // A saved ID skips the form, and the tab loads the page at once.
    app.setPreferencesVariable("national_id", "A123456789");
    View online = openAppointmentsTab(Robolectric.setupActivity(MainActivity.class));
    assertEquals(View.GONE, online.findViewById(R.id.idnoLinearLayout).getVisibility());
    assertEquals("http://clinic.example/app/on_link.php",
        shadowOf((WebView) online.findViewById(R.id.homeWebView)).getLastLoadedUrl());

    // Starting offline shows offLineRelativeLayout instead of the web layout, even with an ID
    // saved.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    View offline = openAppointmentsTab(Robolectric.setupActivity(MainActivity.class));
    assertEquals(View.VISIBLE, offline.findViewById(R.id.offLineRelativeLayout).getVisibility());
    assertEquals(View.GONE, offline.findViewById(R.id.homeWebRelativeLayout).getVisibility());
  }

  @Test
  public void startWithASavedIdChecksItWithThePushServer() throws Exception {
    app.setPreferencesVariable("push_id", "token-1");
    app.setPreferencesVariable("national_id", "A123456789");
    // A reply with state "success" and empty msg and data.
    server.enqueue(new MockResponse().setBody("{\"state\":\"success\",\"msg\":\"\",\"data\":\"\"}"));

    // Creating the activity alone sends the check request.
    Robolectric.setupActivity(MainActivity.class);

    RecordedRequest check = server.takeRequest(5, TimeUnit.SECONDS);
    assertEquals("/srv01/webservice/WebServ.php", check.getPath());
    assertEquals("type=check_id&app_id=YOUR_APP_ID&push_id=token-1&national_id=A123456789&os=android",
        check.getBody().readUtf8());
    // the check's thread ends once it has handed the reply back
    for (int i = 0; i < 250 && netThreadRuns(); i++) {
      // Polls up to 250 times at 20 ms each, about five seconds.
      Thread.sleep(20);
    }
    assertFalse(netThreadRuns());
  }

  private static boolean netThreadRuns() {
    // Matches the exact thread name "net" among all live threads.
    return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("net"));
  }
}
