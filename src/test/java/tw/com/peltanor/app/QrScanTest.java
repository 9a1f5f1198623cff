/*
 * Feeds scan results straight into QrScanFragment.handleResult and checks which page, if any,
 * opens in the overlay container. A clinic address gets appToken appended, an address on another
 * host loads as given, and an EAN-13 barcode opens nothing and shows qrcode_error.
 */
package tw.com.peltanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tw.com.peltanor.daanjoytcmclinic.R;

@RunWith(RobolectricTestRunner.class)
public class QrScanTest {

  /**
   * Returns the URL loaded by the page this scan added, or null when the container gained no
   * child. The new page sits at the index equal to the old child count.
   */
  private static String scan(QrScanFragment scanner, String text, BarcodeFormat format) {
    int pages = MainActivity.container.getChildCount();
    scanner.handleResult(new Result(text, null, null, format));
    shadowOf(Looper.getMainLooper()).idle();
    if (MainActivity.container.getChildCount() == pages) {
      return null;
    }
    WebView page = (WebView) MainActivity.container.getChildAt(pages).findViewById(R.id.webView);
    return shadowOf(page).getLastLoadedUrl();
  }

  @Test
  public void scannedCodesOpenTheirPagesWithTheTokenOnlyForTheClinic() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    MainActivity.switchFragment(QrScanFragment.class, null);
    shadowOf(Looper.getMainLooper()).idle();
    QrScanFragment scanner = (QrScanFragment) activity.getSupportFragmentManager().findFragmentById(R.id.continer);
    // The scanner view is the fragment's first child.
    assertTrue(((ViewGroup) scanner.getView()).getChildAt(0) instanceof ZXingScannerView);

    assertEquals("http://clinic.example/app/card.php?appToken=null",
        scan(scanner, "http://clinic.example/app/card.php", BarcodeFormat.QR_CODE));
    assertEquals("https://other.example/page", scan(scanner, "https://other.example/page", BarcodeFormat.QR_CODE));
    // Non-QR formats are refused even when the text is readable.
    assertEquals(null, scan(scanner, "4710088412345", BarcodeFormat.EAN_13));
    assertEquals(activity.getString(R.string.qrcode_error), ShadowToast.getTextOfLatestToast());
  }
}
