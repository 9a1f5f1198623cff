/*
 * Keeps one static ProgressDialog reference shared app-wide; dismissDialog acts only when it is
 * non-null, and reset does nothing.
 */
package tw.com.peltanor.app.util;

import android.app.ProgressDialog;

public class ProgressHelper {
private static ProgressDialog progressDialog = null;

public static boolean isDialogNull() {
    return progressDialog == null;
}

public static void reset() {
    // No-op.
}

public static void dismissDialog() {
    if (progressDialog != null) {
        progressDialog.dismiss();
    }
}

}
