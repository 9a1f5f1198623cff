/*
 * Drives MainActivity's tab strip and pager. Selecting tab 1 sets the three titles and reloads
 * that tab's start page. Selecting tab 12 starts a share chooser and returns the pager to 11. A
 * separate MyViewPager with swiping turned off leaves the activity's pager still taking touches.
 */
package tw.com.peltanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.com.peltanor.app.util.MyViewPager;
import tw.com.peltanor.daanjoytcmclinic.R;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

  static String text(MainActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  @Test
  public void switchingTabsSetsTheTitlesAndRefreshesThePage() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    // The indicator's first child holds one view per tab, 14 in all, matching the pager's page
    // count.
    ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.indicator)).getChildAt(0);
    assertEquals(14, tabs.getChildCount());
    // The last tab shows a left compound drawable.
    assertNotNull(((TextView) tabs.getChildAt(13)).getCompoundDrawables()[0]);
    WebView news = WebFragmentTest.page(activity, 1);
    // Moves the news page off its start address, so a reload on selection can be seen.
    shadowOf(news).getWebViewClient().shouldOverrideUrlLoading(news, "http://app-host.example/app/news_1.php");

    ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(activity.getString(R.string.title_1), text(activity, R.id.titleTextView1));
    assertEquals(activity.getString(R.string.title_2), text(activity, R.id.titleTextView2));
    assertEquals(activity.getString(R.string.title_3), text(activity, R.id.titleTextView3));
    // Selecting the tab reloads new.php with a token, replacing news_1.php.
    assertTrue(shadowOf(news).getLastLoadedUrl().startsWith("https://app-host.example/app/new.php?appToken="));
  }

  @Test
  public void theShareTabSharesTheAppAndStaysOnThePageBefore() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
    // Selecting 11 first gives the share tab a page to fall back to.
    pager.setCurrentItem(11);
    pager.setCurrentItem(12);
    shadowOf(Looper.getMainLooper()).idle();

    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    // Unlike the Share screen's text, this one joins good_msg and share_link with no space.
    assertEquals(activity.getString(R.string.app_name) + "App" + activity.getString(R.string.good_msg)
        + activity.getString(R.string.share_link), share.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals(11, pager.getCurrentItem());
    assertEquals(activity.getString(R.string.title_12), text(activity, R.id.titleTextView2));
  }

  @Test
  public void stoppingSwipesOnAnotherPagerLeavesTheTabsSwipable() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    // Turns swiping off on a separate pager only.
    new MyViewPager(activity, null).setIsSwipable(false);
    long now = SystemClock.uptimeMillis();
    MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0);
    // onTouchEvent returns true when the activity's pager takes the down event.
    assertTrue(activity.findViewById(R.id.viewpager).onTouchEvent(down));
  }
}
