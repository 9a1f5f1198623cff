/*
 * Sends this device's push registration to the push server as form POSTs built with OkHttp, using
 * the blocking execute() call so each method runs on the caller's thread. registerDevice posts the
 * push id, app id and ANDROID_ID to /push/register. On HTTP 200 it stores the push id in
 * preferences and broadcasts a status message. updateDevice posts the push id, app id and national
 * id to /push/update. Both make one request, then retry immediately with no delay until a 200
 * arrives or five attempts are used.
 */
package tw.com.peltanor.app.util;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.util.Random;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import tw.com.peltanor.app.config.StoragePaths;
import tw.com.peltanor.daanjoytcmclinic.R;

public final class DeviceRegistrar {

    private static final Random random = new Random();

    public static void updateDevice(
            Context context,
            String regId,
            String appId,
            String nationalId) {
        Log.i("debug", "update device (appId = " + appId + ")");

        String serverUrl =
                StoragePaths.getPushServerUrl() + "/push/update";

        OkHttpClient client = new OkHttpClient();

        FormBody formBody = new FormBody.Builder()
                .add("pushid", regId)
                .add("appid", appId)
                .add("nationalid", nationalId)
                .add("devicetype", "android")
                .build();

        Request request = new Request.Builder()
                .url(serverUrl)
                .post(formBody)
                .build();

        // Starting at 404 makes a call that throws IOException count as a failure, so the loop
        // below retries it.
        int statusCode = 404;
        try {
            Response response = client.newCall(request).execute();
            statusCode = response.code();
            response.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Logger.log("Get Response - update", statusCode);

        int maxRetry = 5;
        // Each pass either stops on 200 or sends one more request, and it returns at i == 5 before
        // sending. If every call fails, that is the first request plus retries at i = 1 to 4, five
        // in total. No result is reported to the caller.
        for (int i = 1; i <= maxRetry; i++) {
            if (statusCode == 200) {
                break;
            }
            if (i == maxRetry) {
                return;
            }
            try {
                Response response = client.newCall(request).execute();
                statusCode = response.code();
                response.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean registerDevice(
            Context context, String regId, String appId) {
        Logger.log("GCM register regId ", regId);

        String serverUrl =
                StoragePaths.getPushServerUrl() + "/push/register";
        String deviceId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);

        OkHttpClient client = new OkHttpClient();

        FormBody formBody = new FormBody.Builder()
                .add("pushid", regId)
                .add("appid", appId)
                .add("deviceid", deviceId)
                .add("devicetype", "android")
                .build();

        Request request = new Request.Builder()
                .url(serverUrl)
                .post(formBody)
                .build();

        int statusCode = 404;

        try {
            Response response = client.newCall(request).execute();
            statusCode = response.code();
            response.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Logger.log("Get Response - register", statusCode);

        int maxRetry = 5;
        for (int i = 1; i <= maxRetry; i++) {
            if (statusCode == 200) {
                // The application context must be an ApplicationHelper, or this cast throws
                // ClassCastException.
                ApplicationHelper appHelper =
                        (ApplicationHelper) context.getApplicationContext();
                // Save the push id for later reference
                appHelper.setPreferencesVariable("push_id", regId);
                MessageBroadcaster
                        .sendDisplayMessage(
                                context,
                                context.getString(R.string.server_registered));
                return true;
            }

            // After five failed attempts, the user-facing error message is filled in with
            // maxRetry, and the method returns false.
            if (i == maxRetry) {
                MessageBroadcaster.sendDisplayMessage(
                        context,
                        context.getString(
                                R.string.server_register_error,
                                maxRetry));
                break;
            }

            try {
                Response response = client.newCall(request).execute();
                statusCode = response.code();
                response.close();
            } catch (IOException e) {
                e.printStackTrace();
                // Unlike the first request, an IOException during a retry ends registration at
                // once with false and skips the error broadcast.
                return false;
            }
        }

        return false;
    }
}
