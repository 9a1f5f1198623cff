/*
 * Tests WebFragment as MainActivity uses it: tab reselection, the back key, push links in launch
 * and new intents, overlay pages, and camera and gallery links. page() reaches a pager page's
 * WebView. Tests call the WebViewClient's shouldOverrideUrlLoading directly to act as a link
 * click, then read the ShadowWebView for loaded URLs, history clears and back steps.
 */
package tw.com.peltanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import tw.com.peltanor.daanjoytcmclinic.R;

@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest {

  static WebView page(MainActivity activity, int position) {
    ViewPager pager = activity.findViewById(R.id.viewpager);
    // Fetches the fragment at a position through the adapter. Its view must already exist after
    // setup, or getView() returns null.
    Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, position);
    return (WebView) fragment.getView().findViewById(R.id.webView);
  }

  @Test
  public void reselectingATabReloadsItsPageWithItsHistoryCleared() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    WebView web = page(activity, 0);
    ShadowWebView home = shadowOf(web);
    // Acts as a click on a plain link, which loads in the same page.
    home.getWebViewClient().shouldOverrideUrlLoading(web, "http://app-host.example/app/news_1.php");
    assertEquals("http://app-host.example/app/news_1.php", home.getLastLoadedUrl());

    // Reselecting should clear the page's history and load its start address again.
    activity.onTabReselected(0);

    assertTrue(home.wasClearHistoryCalled());
    assertTrue(home.getLastLoadedUrl().startsWith("https://app-host.example/app/index.php?appToken="));
  }

  @Test
  public void backGoesBackInThePageThenAsksToExit() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    WebView web = page(activity, 0);
    ShadowWebView home = shadowOf(web);
    // While the page can go back, Back steps back once and shows no dialog.
    home.setCanGoBack(true);

    activity.onBackPressed();
    assertEquals(1, home.getGoBackInvocations());
    assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

    home.setCanGoBack(false);
    // With nothing to go back to, Back shows an exit dialog titled exit_msg1 followed by app_name.
    // Its negative button closes the dialog.
    activity.onBackPressed();
    AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(exit.isShowing());
    assertEquals(activity.getString(R.string.exit_msg1) + activity.getString(R.string.app_name),
        shadowOf(exit).getTitle().toString());
    exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(exit.isShowing());
  }

  @Test
  public void pushLinkLoadsInTheCurrentPageOnLaunchAndOnNewIntent() {
    Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("link", "http://app-host.example/app/push_1.php");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    WebView web = page(activity, 0);
    ShadowWebView home = shadowOf(web);
    // At launch the page first shows its start address, and the push link has not been loaded yet.
    assertTrue(home.getLastLoadedUrl().startsWith("https://app-host.example/app/index.php"));

    // Advancing the clock by 1.5 seconds runs the delayed load of the push link.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    assertEquals("http://app-host.example/app/push_1.php", home.getLastLoadedUrl());

    // A link arriving through onNewIntent loads at once, in the same page.
    activity.onNewIntent(new Intent().putExtra("link", "http://app-host.example/app/push_2.php"));
    assertEquals("http://app-host.example/app/push_2.php", home.getLastLoadedUrl());
  }

  @Test
  public void overlayLoadsTheAddressAsGiven() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    // appendToken adds "?appToken=null" here, and the overlay loads the result unchanged.
    MainActivity.switchFragment(WebFragment.class, MainActivity.appendToken("http://clinic.example/app/dr.php"));
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(android.view.View.VISIBLE, MainActivity.container.getVisibility());
    WebView overlay = MainActivity.container.findViewById(R.id.webView);
    assertEquals("http://clinic.example/app/dr.php?appToken=null", shadowOf(overlay).getLastLoadedUrl());
  }

  @Test
  public void cameraAndGalleryLinksAskForThePhotoToUpload() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
    // Registers a camera activity so ACTION_IMAGE_CAPTURE resolves to something.
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
    IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
    capture.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capture);
    WebView web = page(activity, 0);
    ShadowWebView home = shadowOf(web);

    // For a camera: link, uploadUrl becomes the text after the first colon, and pushUrl becomes
    // the page address cut at its first "?".
    home.getWebViewClient().shouldOverrideUrlLoading(web, "camera:http://app-host.example/app/upload.php?id=7");

    assertEquals("http://app-host.example/app/upload.php?id=7", MainActivity.uploadUrl);
    assertEquals("https://app-host.example/app/index.php", MainActivity.pushUrl);
    Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
    // The capture intent must name an output location for the photo.
    assertNotNull(started.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

    home.getWebViewClient().shouldOverrideUrlLoading(web, "gallery:http://app-host.example/app/upload.php?id=8");
    assertEquals("http://app-host.example/app/upload.php?id=8", MainActivity.uploadUrl);
    // A gallery: link sets its own uploadUrl and starts ACTION_PICK instead of the camera.
    assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
  }
}
