/*
 * Starts MainActivity under Robolectric and checks its first screen. After startup the database
 * file is not empty and the pager has 14 pages. The three title views read empty, title_1 and
 * title_2, and page 0's WebView has loaded index.php with an appToken query.
 */
package tw.com.peltanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.com.peltanor.app.config.StoragePaths;
import tw.com.peltanor.daanjoytcmclinic.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsOnTheHomePage() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);

    assertTrue(new File(StoragePaths.getDatabasePath()).length() > 0);
    ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
    assertEquals(14, pager.getAdapter().getCount());
    assertEquals("", ((TextView) activity.findViewById(R.id.titleTextView1)).getText().toString());
    assertEquals(activity.getString(R.string.title_1), ((TextView) activity.findViewById(R.id.titleTextView2)).getText().toString());
    assertEquals(activity.getString(R.string.title_2), ((TextView) activity.findViewById(R.id.titleTextView3)).getText().toString());
    WebView home = (WebView) pager.getChildAt(0).findViewById(R.id.webView);
    String url = shadowOf(home).getLastLoadedUrl();
    // Prints the title and URL to the test output. It asserts nothing.
    System.out.println("MainActivity shows " + activity.getString(R.string.title_1) + ", loading " + url);
    // The URL is the failure message, so a mismatch shows what was loaded.
    assertTrue(url, url.startsWith("https://app-host.example/app/index.php?appToken="));
  }
}
