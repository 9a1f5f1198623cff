/*
 * Robolectric tests for screens that MainActivity.switchFragment opens in the static
 * MainActivity.container. The More screen test presses and releases an image button with raw touch
 * events and expects its drawable to swap and exactly one web page to open. The share tests
 * register fake ACTION_SEND activities through ShadowPackageManager, tap one entry and check the
 * intent started, or expect a toast when no share app exists.
 */
package tw.com.peltanor.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import tw.com.peltanor.daanjoytcmclinic.R;

@RunWith(RobolectricTestRunner.class)
public class MoreScreenTest {

  /**
   * Sends one touch event at (5, 5), with the down time and event time both set to now and no meta
   * state, so the button sees a plain press or release.
   */
  private static void touch(View view, int action) {
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
  }

  @After
  public void dropShareFragmentsPolicy() {
    // Restores the lax VM policy after every test, so a policy set during one test does not carry
    // into the next.
    StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
  }

  private static int imageOf(ImageButton button) {
    // Reads the drawable resource the button's current image was created from, through
    // Robolectric's shadow.
    return shadowOf(button.getDrawable()).getCreatedFromResId();
  }

  @Test
  public void oneTapOnAMoreButtonOpensItsPageOnce() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    // A null second argument opens the screen with no address.
    MainActivity.switchFragment(MoreFragment.class, null);
    shadowOf(Looper.getMainLooper()).idle();
    ImageButton doctor = MainActivity.container.findViewById(R.id.intro_doctor);
    // The only child is the More screen itself.
    assertEquals(1, MainActivity.container.getChildCount());

    // The pressed image shows on down and the normal image on up, and the page is checked only
    // after the release and a looper idle.
    touch(doctor, MotionEvent.ACTION_DOWN);
    assertEquals(R.drawable.btn_intro_doctor_pressed, imageOf(doctor));
    touch(doctor, MotionEvent.ACTION_UP);
    assertEquals(R.drawable.btn_intro_doctor, imageOf(doctor));
    shadowOf(Looper.getMainLooper()).idle();

    // Exactly two children shows that one tap added one page and not one page per touch event.
    assertEquals(2, MainActivity.container.getChildCount());
    WebView page = (WebView) MainActivity.container.getChildAt(1).findViewById(R.id.webView);
    // No token is set in this test, so it is appended as the text "null".
    assertEquals("https://clinic.example/app/dr.php?appToken=null", shadowOf(page).getLastLoadedUrl());
  }

  @Test
  public void theShareScreenListsTheShareAppsAndSendsTheTextToTheOneTapped() throws Exception {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    ShadowPackageManager packages = shadowOf(activity.getPackageManager());
    // Matches what a text share resolves against: ACTION_SEND in the default category with
    // text/plain data.
    IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
    send.addCategory(Intent.CATEGORY_DEFAULT);
    send.addDataType("text/plain");
    // Registers two share activities, chat first and mail second.
    for (String app : new String[] {"com.example.chat", "com.example.mail"}) {
      ComponentName component = new ComponentName(app, app + ".Share");
      packages.addActivityIfNotPresent(component);
      packages.addIntentFilterForActivity(component, send);
    }
    MainActivity.switchFragment(ShareFragment.class, null);
    shadowOf(Looper.getMainLooper()).idle();

    ViewGroup row = (ViewGroup) ((ViewGroup) MainActivity.container.findViewById(R.id.linearLayout1)).getChildAt(0);
    // The first row holds three children, and tapping the one at index 2 is expected to start the
    // mail app.
    assertEquals(3, row.getChildCount());
    row.getChildAt(2).performClick();

    Intent shared = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, shared.getAction());
    String subject = activity.getString(R.string.app_name) + "App" + activity.getString(R.string.good_msg);
    assertEquals(subject, shared.getStringExtra(Intent.EXTRA_SUBJECT));
    // The shared text is the subject, a space, then share_link.
    assertEquals(subject + " " + activity.getString(R.string.share_link), shared.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals(new ComponentName("com.example.mail", "com.example.mail.Share"), shared.getComponent());
  }

  @Test
  public void theShareScreenWithNoShareAppSaysSo() {
    Robolectric.setupActivity(MainActivity.class);
    MainActivity.switchFragment(ShareFragment.class, null);
    shadowOf(Looper.getMainLooper()).idle();
    // With no ACTION_SEND activity registered, the screen shows the toast "not share app".
    assertEquals("not share app", ShadowToast.getTextOfLatestToast());
  }
}
