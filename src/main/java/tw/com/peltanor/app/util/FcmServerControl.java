/*
 * Asks the push server whether the stored push id and national id are known, off the caller's
 * thread. runCheckInBackground starts a HandlerThread and queues checkAndHandle on it.
 * checkAndHandle reads both ids from ApplicationHelper preferences, POSTs them via postCheck and
 * posts the reply back to the starting thread, where parseResponse reads its JSON fields. The
 * thread's quit is queued behind the check on the same looper.
 */
package tw.com.peltanor.app.util;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.peltanor.app.config.StoragePaths;

public final class FcmServerControl {

private static String postCheck(
        String type,
        String app_id,
        String push_id,
        String national_id) {
    // Stays "" when the request or the body read fails, so callers always get a string and never
    // null.
    String responseString = "";

    try {
        OkHttpClient client = new OkHttpClient();

        FormBody formBody = new FormBody.Builder()
                .add("type", type)
                .add("app_id", app_id)
                .add("push_id", push_id)
                .add("national_id", national_id)
                .add("os", "android")
                .build();

        Request request = new Request.Builder()
                .url(StoragePaths.getPushServerUrl() + "/srv01/webservice/WebServ.php")
                .post(formBody)
                .build();

        try {
            Response response = client.newCall(request).execute();
            responseString = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }


        Logger.log("Get Response - FCMServerControl", responseString);
    } catch (Exception e) {
        Log.e("log_tag",e.toString());
    }
    return responseString;
}

/**
 * The Handler is bound to the calling thread's looper, so the caller must be a looper thread. A
 * new HandlerThread is started on every call and quits once the check has been handed back.
 */
public static void runCheckInBackground(Context context) {
    final ApplicationHelper appHelper = (ApplicationHelper) context
            .getApplicationContext();

    final Handler uiThreadHandler = new Handler();
    final HandlerThread thread = new HandlerThread("net");
    thread.start();
    Handler networkHandler = new Handler(thread.getLooper());
    networkHandler.post(
            () -> checkAndHandle(appHelper, uiThreadHandler)
    );
    // The network looper runs posts in order, so quit waits until checkAndHandle has returned.
    // handleResponse runs on the other handler and is not affected.
    networkHandler.post(thread::quit);
}

/**
 * getString throws JSONException for a missing key, and the constructor throws it for empty input.
 * An empty reply from postCheck, or one lacking state, msg or data, therefore ends here with a
 * printed stack trace.
 */
private static void parseResponse(String responseString) {
    try {
        JSONObject jsonObject = new JSONObject(responseString);
        String state = jsonObject.getString("state");
        jsonObject.getString("msg");
        jsonObject.getString("data");

        if (state.equals("success")) {
            // Nothing is done on success.
        }

    } catch (JSONException e) {
        e.printStackTrace();
    }
}

private static void checkAndHandle(final ApplicationHelper appHelper, final Handler uiThreadHandler) {
    String responseString = postCheck(
            "check_id",
            "YOUR_APP_ID",
            appHelper.getPreferencesVariable("push_id"),
            appHelper.getPreferencesVariable("national_id")
    );
    // Hand the response back to the thread that started the check.
    uiThreadHandler.post(() -> handleResponse(responseString));
}

private static void handleResponse(String responseString) {
    parseResponse(responseString);
}
}
