/*
 * Hosts one web page in a fragment and starts at the address stored under "WEBVIEW_URL" in its
 * arguments. The inflated view and its WebView are built once and kept across view recreation, so
 * onDestroyView detaches the kept view from its old parent. Link clicks are intercepted: tel:
 * links open the dialer, camera: and gallery: links hand off to MainActivity's static image
 * picker, and any other link loads in place behind a loading dialog that the progress callback
 * dismisses. MainActivity drives the page through isReady, onSelected, onReselected, canGoBack and
 * goBack.
 */
package tw.com.peltanor.app;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tw.com.peltanor.daanjoytcmclinic.R;

public class WebFragment extends Fragment {

  public WebFragment() {
  }
  private View rootView;
  private WebView webView;
  private ProgressDialog progressDialog;

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    // rootView outlives onDestroyView, so a recreated view reuses the same page and its history
    // instead of reloading it.
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_web, container, false);
      webView = rootView.findViewById(R.id.webView);
      webView.getSettings().setJavaScriptEnabled(true);
      webView.setWebChromeClient(new WebChromeClient() {
        public void onProgressChanged(WebView view, int progress) {
          // Progress runs from 0 to 100, and above 98 the page counts as loaded. The field is not
          // cleared after dismiss, so later checks still see the old dialog.
          if (progressDialog != null && progress > 98) {
            progressDialog.dismiss();
          }
        }
      });
      webView.setWebViewClient(new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
          // Closes any dialog left from an earlier load before this click is handled, so it does
          // not stay up over a tel: or upload link.
          if (progressDialog != null) {
            progressDialog.dismiss();
          }
          if (url.startsWith("tel:")) {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
          } else if (url.startsWith("camera:") || url.startsWith("gallery:")) {
            startUpload(view, url);
          } else {
            // The new dialog replaces the field, and the progress callback dismisses it once
            // progress passes 98.
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.loading_msg), true);
            view.loadUrl(url);
          }
          // Returning true tells the WebView this method has handled the URL, so the WebView does
          // not load it itself. The explicit loadUrl above does the loading.
          return true;
        }
      });
      webView.loadUrl(getUrl());
    }
    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // rootView is kept, so it must be detached from the old container before onCreateView returns
    // it for a new one, because Android refuses to add a view that already has a parent.
    ViewGroup parentViewGroup = (ViewGroup) rootView.getParent();
    if (parentViewGroup != null) {
      parentViewGroup.removeView(rootView);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Keeps a dialog that is still showing from outliving the fragment.
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }

  // camera:<upload address> or gallery:<upload address> asks for a photo to upload there
  private void startUpload(WebView view, String url) {
    MainActivity.uploadUrl = url.substring(url.indexOf(':') + 1);
    // Keeps the current page's address up to the first "?": ".../index.php?appToken=x" becomes
    // ".../index.php". An address with no "?" is kept whole.
    MainActivity.pushUrl = view.getUrl().split("\\?")[0];
    if (url.startsWith("camera:")) {
      MainActivity.imagePicker.takePhoto(MainActivity.REQUEST_CAMERA);
    } else {
      MainActivity.imagePicker.selectPhoto(MainActivity.imageWidth, MainActivity.imageHeight, MainActivity.REQUEST_GALLERY);
    }
  }

  private String getUrl() {
    return getArguments().getString("WEBVIEW_URL");
  }

  /**
   * True once onCreateView has built the WebView. loadUrl, onReselected, canGoBack and goBack use
   * webView without this check, so they need it to be true first.
   */
  public boolean isReady() {
    return webView != null;
  }

  public void loadUrl(String url) {
    webView.loadUrl(url);
  }

  /**
   * With refresh false the page stays where the user left it. Before the view exists the call does
   * nothing.
   */
  public void onSelected(boolean refresh) {
    if (refresh && isReady()) {
      webView.loadUrl(getUrl());
    }
  }

  public void onReselected() {
    // The back list is dropped first, so Back after this reload does not step into pages visited
    // before it.
    webView.clearHistory();
    webView.loadUrl(getUrl());
  }

  public boolean canGoBack() {
    return webView.canGoBack();
  }

  public void goBack() {
    webView.goBack();
  }
}
