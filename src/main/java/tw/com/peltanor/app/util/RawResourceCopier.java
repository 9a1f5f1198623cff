/*
 * Copies a raw resource into a file path, creating or overwriting the file. Try-with-resources
 * closes both streams. I/O errors are printed rather than thrown, so the caller gets no signal of
 * failure.
 */
package tw.com.peltanor.app.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RawResourceCopier {

    private Activity activity;
    private Application application;

    public RawResourceCopier(Application application) {
        this.application = application;
    }

    public void copyRawResource(int resourceId, String targetPath) {
        Context context = activity != null ? activity.getBaseContext()
                : application.getBaseContext();

        try (InputStream ins = context.getResources().openRawResource(resourceId);
             FileOutputStream fos = new FileOutputStream(targetPath)) {
            byte[] buffer = new byte[8192];
            int count = 0;
            // read returns -1 at the end of the stream, which ends the loop. For example, a
            // 20000-byte resource is written as 8192, 8192 and 3616 bytes.
            while ((count = ins.read(buffer)) > 0) {
                fos.write(buffer, 0, count);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
