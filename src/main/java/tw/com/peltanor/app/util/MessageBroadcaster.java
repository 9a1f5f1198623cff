/*
 * Sends a system broadcast that carries a text message under the "message" extra; receivers
 * registered for this action get it.
 */
package tw.com.peltanor.app.util;

import android.content.Context;
import android.content.Intent;

public final class MessageBroadcaster {

    public static void sendDisplayMessage(Context context, String message) {
        Intent intent = new Intent("tw.com.peltanor.app.DISPLAY_MESSAGE");
        intent.putExtra("message", message);
        context.sendBroadcast(intent);
    }


}
