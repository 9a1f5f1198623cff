// Stand-in for the floating-window library's base Service (not served), under the name SimpleWindow
// uses: the Intent from c(Context, Class, int) shows window id on screen with its notification,
// and f() closes the windows and stops the service.
package c.a.a;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.IBinder;
import android.util.SparseArray;
import android.view.WindowManager;
import android.widget.FrameLayout;

public abstract class a_2 extends Service {

    private static final String EXTRA_ID = "id";
    private final SparseArray<c.a.a.b.b_2> windows = new SparseArray<>();

    /** The layout params of a window: its size, as an overlay. */
    public static class b_2 extends WindowManager.LayoutParams {
        public b_2(int id, int width, int height) {
            super(width, height, TYPE_APPLICATION_OVERLAY, FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        }
    }

    /** The Intent that shows window id of the service cls. */
    public static Intent c(Context context, Class<? extends a_2> cls, int id) {
        return new Intent(context, cls).putExtra(EXTRA_ID, id);
    }

    /** The notification's title. */
    public abstract String a();

    /** The notification's icon. */
    public abstract int b();

    /** Fills the frame of window id. */
    public abstract void a(int id, FrameLayout frame);

    /** The layout params of window id. */
    public abstract b_2 a(int id, c.a.a.b.b_2 window);

    /** The flags of window id. */
    public int a(int id) {
        return 0;
    }

    /** The notification's text. */
    public String b(int id) {
        return "";
    }

    /** The notification's sound, as a Uri string, or null for none. */
    public String d(int id) {
        return null;
    }

    /** The Intent that the notification opens. */
    public Intent c(int id) {
        return c(this, getClass(), id);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            show(intent.getIntExtra(EXTRA_ID, 0));
        }
        return START_NOT_STICKY;
    }

    private void show(int id) {
        if (windows.get(id) != null) {
            return;
        }
        c.a.a.b.b_2 window = new c.a.a.b.b_2(this);
        a(id, (FrameLayout) window);
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(window, a(id, window));
        windows.put(id, window);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String channelId = getPackageName() + ".window";
        manager.createNotificationChannel(new NotificationChannel(channelId, a(), NotificationManager.IMPORTANCE_DEFAULT));
        String sound = d(id);
        Notification notification = new Notification.Builder(this, channelId)
                .setSmallIcon(b())
                .setContentTitle(a())
                .setContentText(b(id))
                .setSound(sound == null ? null : Uri.parse(sound))
                .setContentIntent(PendingIntent.getService(this, id, c(id),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        manager.notify(id, notification);
    }

    /** Closes every window of the service and stops it. */
    public void f() {
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        for (int i = 0; i < windows.size(); i++) {
            windowManager.removeView(windows.valueAt(i));
            manager.cancel(windows.keyAt(i));
        }
        windows.clear();
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
