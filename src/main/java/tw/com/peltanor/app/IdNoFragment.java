/*
 * Asks once for a national ID number, checks its checksum, stores it and registers it with the
 * device, then shows a clinic page in an embedded WebView. The screen has three layouts: the ID
 * input form, the web container and an offline notice. Each path through onActivityCreated or
 * onConfirmClick leaves exactly one of them visible. Links clicked in the page load in the same
 * WebView behind a loading dialog, which the progress callback closes, while tel: links go to the
 * dialer.
 */
package tw.com.peltanor.app;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import tw.com.peltanor.app.util.ApplicationHelper;
import tw.com.peltanor.app.util.AppSetup;
import tw.com.peltanor.app.util.DeviceRegistrar;
import tw.com.peltanor.daanjoytcmclinic.R;

public class IdNoFragment extends Fragment {

  public IdNoFragment() {
  }
  private FragmentActivity activity;
  private View rootView;
  private WebView webView;
  private RelativeLayout webContainer, offlineLayout;
  private LinearLayout idnoLayout;
  private Button confirmButton;
  private EditText idnoEditText;
  private ProgressDialog progressDialog;
  private ApplicationHelper appHelper;

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    // The inflated view is kept when the view is recreated, so onDestroyView detaches it from its
    // old parent. A view can have only one parent, so adding it to a new container would fail
    // otherwise.
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_idno, container, false);
    }
    this.idnoLayout = rootView.findViewById(R.id.idnoLinearLayout);
    this.webContainer = rootView.findViewById(R.id.homeWebRelativeLayout);
    this.offlineLayout = rootView.findViewById(R.id.offLineRelativeLayout);
    this.confirmButton = rootView.findViewById(R.id.button1);
    this.idnoEditText = rootView.findViewById(R.id.idnoEditText);

    this.webView = rootView.findViewById(R.id.homeWebView);

    webView.setHorizontalScrollBarEnabled(false);

    webView.setVerticalScrollBarEnabled(false);

    webView.setWebChromeClient(new WebChromeClient() {
      public void onProgressChanged(WebView view, int progress) {
        if (progressDialog != null) {
          // Progress runs from 0 to 100, so the dialog closes at 99 or 100.
          if (progress > 98) {
            progressDialog.dismiss();
          }
        }
      }
    });
    webView.setWebViewClient(new WebViewClient() {

      @Override
      public boolean shouldOverrideUrlLoading(WebView view,
          String url) {
        // Closing any earlier dialog first keeps at most one loading dialog open when links are
        // clicked in quick succession.
        if (progressDialog != null) {
          progressDialog.dismiss();
        }
        // A tel: link opens the dialer with the number filled in, and every other URL loads in
        // this WebView. Returning true in both cases stops the WebView from handling the URL
        // itself.
        if (url.startsWith("tel:")) {
          startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
        } else {
          progressDialog = ProgressDialog.show(
              IdNoFragment.this.activity, "",
              activity.getString(R.string.loading_msg), true);
          view.loadUrl(url);
        }
        return true;
      }

      @Override
      public void onReceivedError(WebView view,
          int errorCode, String description, String failingUrl) {
      }
    });

    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    this.activity = getActivity();
    this.appHelper = (ApplicationHelper) this.activity.getApplicationContext();
    this.confirmButton.setOnClickListener(v -> onConfirmClick(v));

    WebSettings webSettings = webView.getSettings();

    webSettings.setJavaScriptEnabled(true);

    // A stored ID skips the input form. With a network the page loads using the default cache
    // mode; without one the offline notice is shown instead. With no stored ID only the input form
    // is visible until onConfirmClick accepts a number.
    if (this.appHelper.getPreferencesVariable("national_id") != null) {
      idnoLayout.setVisibility(View.GONE);
      if (new AppSetup().isNetworkAvailable(activity)) {
        offlineLayout.setVisibility(View.GONE);
        webContainer.setVisibility(View.VISIBLE);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.loadUrl("http://clinic.example/app/on_link.php");
      } else {
        webContainer.setVisibility(View.GONE);
        offlineLayout.setVisibility(View.VISIBLE);
      }
    } else {
      idnoLayout.setVisibility(View.VISIBLE);
      webContainer.setVisibility(View.GONE);
      offlineLayout.setVisibility(View.GONE);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // On API levels above Gingerbread, this lets every operation run on the calling thread without
    // a StrictMode thread violation.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
      StrictMode.setThreadPolicy(policy);
    }

  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    ViewGroup parentViewGroup = (ViewGroup) rootView.getParent();
    if (parentViewGroup != null) {
      parentViewGroup.removeView(rootView);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    idnoLayout.removeAllViews();
    webContainer.removeAllViews();
    offlineLayout.removeAllViews();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  private void onConfirmClick(View view) {
    // The network is checked before the input, so an offline user hears about the connection
    // before any ID error.
    if (!new AppSetup().isNetworkAvailable(activity)) {
      Toast.makeText(this.activity.getApplicationContext(), activity.getString(R.string.err_network), Toast.LENGTH_SHORT).show();
      return;
    }

    if (idnoEditText.getText().toString().equals("")) {
      Toast.makeText(this.activity.getApplicationContext(), activity.getString(R.string.err_ipnut_idno_1), Toast.LENGTH_SHORT).show();
      return;
    }

    if (!new AppSetup().isNetworkAvailable(activity)) {
      return;
    }

    // Checksum validation of a national ID number: one letter followed by nine digits
    Boolean validIdNo = false;
    String idno = idnoEditText.getText().toString().toUpperCase();
    Integer[] multiplier = {8, 7, 6, 5, 4, 3, 2, 1, 1};
    Integer total = 0, letterValue = 0, digit = 0;
    // Worked example: "A123456789" maps A to index 0, so letterValue is 10 and total starts at
    // 1/10 + 0*9 = 1. The digits times the weights 8,7,6,5,4,3,2,1,1 add 8+14+18+20+20+18+14+8+9 =
    // 129, giving 130, which ends in 0 and passes. The input is upper-cased first, so a lower-case
    // letter is accepted too.
    if (idno.matches("^[A-Z]{1}[0-9]{9}$")) {
      // Every letter A to Z appears once in this table, so after the pattern check the index is 0
      // to 25 and letterValue is 10 to 35. Its tens digit counts once and its units digit nine
      // times.
      letterValue = "ABCDEFGHJKLMNPQRSTUVXYWZIO".indexOf(idno.substring(0, 1));
      letterValue = letterValue + 10;
      total = letterValue / 10 + (letterValue % 10) * 9;
      for (int idx = 0; idx < 9; idx++) {
        digit = Integer.parseInt(idno.substring(idx + 1, idx + 2));
        total = total + digit * multiplier[idx];
      }
      if (total % 10 == 0) {
        validIdNo = true;
      }
    }
    if (validIdNo) {
      // Storing the ID first makes later launches skip the input form. The registration call then
      // sends the stored push id along with the ID.
      appHelper.setPreferencesVariable("national_id", idno);

      DeviceRegistrar.updateDevice(activity, appHelper.getPreferencesVariable("push_id"), "YOUR_APP_ID", idno);

      idnoLayout.setVisibility(View.GONE);
      webView.loadUrl("http://clinic.example/app/on_link.php");
      webContainer.setVisibility(View.VISIBLE);

    } else {
      // This toast covers both a wrong pattern and a failing checksum.
      Toast.makeText(this.activity.getApplicationContext(), activity.getString(R.string.err_ipnut_idno_2), Toast.LENGTH_SHORT).show();
    }
  }

  public void resetHome() {
    // Clears the WebView's back-forward list and then loads the home page; loadHome loads it
    // without clearing.
    webView.clearHistory();
    webView.loadUrl("http://clinic.example/app/on_link.php");
  }

  public void loadHome() {
    webView.loadUrl("http://clinic.example/app/on_link.php");
  }

  /**
   * Both methods use the WebView's own history, so a caller can check canGoBack before calling
   * goBack.
   */
  public boolean canGoBack() {
    return this.webView.canGoBack();
  }

  public void goBack() {
    this.webView.goBack();
  }
}
