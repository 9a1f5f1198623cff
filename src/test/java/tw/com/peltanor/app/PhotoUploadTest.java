/*
 * Tests the photo upload flow that starts from a camera result. Setup writes a 40 by 30 red JPEG
 * and points MainActivity's static uploadUrl and pushUrl at the mock server and a page. It then
 * feeds a REQUEST_CAMERA result to onActivityResult and polls until a dialog appears. Each test
 * presses confirm or cancel and checks the multipart request and the refreshed page, or that
 * nothing was sent. The last test decodes the file through ImageLoader directly.
 */
package tw.com.peltanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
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
import org.robolectric.shadows.ShadowAlertDialog;

import tw.com.peltanor.app.config.StoragePaths;
import tw.com.peltanor.app.util.ImageLoader;
import tw.com.peltanor.daanjoytcmclinic.R;

@RunWith(RobolectricTestRunner.class)
public class PhotoUploadTest {

  private final MockWebServer server = new MockWebServer();
  private MainActivity activity;

  @Before
  public void takeAPhoto() throws Exception {
    server.start();
    activity = Robolectric.setupActivity(MainActivity.class);
    // The query parameters id=7 and kind=tongue are expected back as separate multipart fields.
    MainActivity.uploadUrl = server.url("/upload.php").toString() + "?id=7&kind=tongue";
    MainActivity.pushUrl = "http://app-host.example/app/photo.php";
    File photo = new File(StoragePaths.getPicDirPath(), "JPEG_test.jpg");
    Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.RED);
    try (FileOutputStream out = new FileOutputStream(photo)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    // The result Intent passed below is null, so the picker finds the photo only through this
    // path.
    MainActivity.imagePicker.currentPhotoPath = photo.getAbsolutePath();

    activity.onActivityResult(MainActivity.REQUEST_CAMERA, Activity.RESULT_OK, null);
    // The dialog appears only after background work posts back, so this loop sleeps and idles the
    // looper, up to 250 rounds of 20 ms.
    for (int i = 0; i < 250 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @After
  public void stopServer() throws Exception {
    server.shutdown();
  }

  private AlertDialog confirmDialog() {
    // Setup's polling must already have produced the upload dialog, and the 40 by 30 photo must
    // already be rewritten at 768 by 576, which keeps its ratio.
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertNotNull(confirm);
    // scaled to 768 on its longer side, read through the FileProvider's content Uri
    assertEquals(768, BitmapFactory.decodeFile(MainActivity.imagePicker.currentPhotoPath).getWidth());
    assertEquals(activity.getString(R.string.upload_confirm), shadowOf(confirm).getTitle().toString());
    return confirm;
  }

  @Test
  public void confirmedPhotoIsUploadedAndThePageRefreshed() throws Exception {
    // The reply is queued before the click that triggers the upload.
    server.enqueue(new MockResponse().setResponseCode(200));
    confirmDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    RecordedRequest upload = server.takeRequest(5, TimeUnit.SECONDS);
    String body = upload.getBody().readUtf8();
    assertTrue(upload.getHeader("Content-Type").startsWith("multipart/form-data"));
    // The file part's name starts with img_ and is typed image/jpeg.
    assertTrue(body.contains("name=\"image\"; filename=\"img_") && body.contains("Content-Type: image/jpeg"));
    // Each field carries an exact Content-Length: "7" is 1 byte and "tongue" is 6.
    assertTrue(body.contains("name=\"id\"\r\nContent-Length: 1\r\n\r\n7"));
    assertTrue(body.contains("name=\"kind\"\r\nContent-Length: 6\r\n\r\ntongue"));

    // After the upload, the page at position 0 is expected to load pushUrl with the token
    // appended.
    WebView home = WebFragmentTest.page(activity, 0);
    for (int i = 0; i < 250 && !shadowOf(home).getLastLoadedUrl().contains("photo.php"); i++) {
      Thread.sleep(20);
      // idleFor moves the looper clock 100 ms per round, so delayed posts also run.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
    assertEquals("http://app-host.example/app/photo.php?appToken=null", shadowOf(home).getLastLoadedUrl());
  }

  @Test
  public void cancelledPhotoIsNotSent() throws Exception {
    confirmDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Waits 200 ms so that any background upload would already have reached the server.
    Thread.sleep(200);
    assertEquals(0, server.getRequestCount());
  }

  @Test
  public void aPhotoGivenByItsFileAloneIsDecodedFromTheFile() throws Exception {
    AtomicReference<Bitmap> decoded = new AtomicReference<>();
    // The handler returned by getHandler decides where onDecoded runs, here the main looper, so
    // the loop below must idle it.
    ImageLoader.decodeAsync(MainActivity.imagePicker.currentPhotoPath, null, 768, 768, null, new ImageLoader.DecodeCallback() {
      public void onDecoded(Bitmap bitmap, Object tag) {
        decoded.set(bitmap);
      }

      public Handler getHandler() {
        return new Handler(Looper.getMainLooper());
      }
    });
    for (int i = 0; i < 250 && decoded.get() == null; i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(768, decoded.get().getWidth());
  }
}
