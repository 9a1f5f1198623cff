/*
 * Turns the camera into a barcode scanner and opens scanned QR codes as web pages. The scanner
 * view is created in onCreateView. The camera starts in onResume with this fragment as the result
 * handler and stops in onPause. Each result opens WebFragment for a QR code or shows a toast for
 * other formats, then scanning resumes.
 */
package tw.com.peltanor.app;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;
import tw.com.peltanor.app.util.Logger;
import tw.com.peltanor.daanjoytcmclinic.R;

public class QrScanFragment extends Fragment implements ZXingScannerView.ResultHandler {

  public static QrScanFragment newInstance() {
    QrScanFragment fragment = new QrScanFragment();
    return fragment;
  }

  public QrScanFragment() {
  }
  private ZXingScannerView scannerView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    scannerView = new ZXingScannerView(getActivity());
    return scannerView;
  }

  @Override
  public void onPause() {
    super.onPause();
    scannerView.stopCamera();
  }

  @Override
  public void onResume() {
    super.onResume();
    scannerView.setResultHandler(this);
    scannerView.startCamera();
  }

  @Override
  public void handleResult(Result result) {
    Logger.log("QRcode URL", result.getText());
    Logger.log("QRCode Format", result.getBarcodeFormat().toString());

    String code = result.getText();
    if (result.getBarcodeFormat().toString().equals("QR_CODE")) {
      // Only http or https links to clinic.example get the token appended; any other text is
      // passed on exactly as scanned.
      MainActivity.switchFragment(WebFragment.class, isClinicUrl(code) ? MainActivity.appendToken(code) : code);
    } else {
      Toast.makeText(getActivity(), getString(R.string.qrcode_error), Toast.LENGTH_SHORT).show();
    }
    // Scanning resumes for the next code after each result, whether or not it was a QR code.
    scannerView.resumeCameraPreview(this);
  }

  private static boolean isClinicUrl(String url) {
    if (url == null) {
      return false;
    }
    Uri uri = Uri.parse(url);
    String scheme = uri.getScheme();
    return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
        && "clinic.example".equalsIgnoreCase(uri.getHost());
  }
}
