/*
 * A fragment with no behaviour of its own, built through a static factory.
 */
package tw.com.peltanor.app;

import android.support.v4.app.Fragment;

public class CrashReporter extends Fragment {

  public static CrashReporter newInstance() {
    return new CrashReporter();
  }
}
