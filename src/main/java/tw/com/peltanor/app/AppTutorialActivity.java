/*
 * Shows the tutorial screen by making the activity_tutorial layout the activity's whole content
 * when it is created.
 */
package tw.com.peltanor.app;

import android.app.Activity;
import android.os.Bundle;

import tw.com.peltanor.daanjoytcmclinic.R;

public class AppTutorialActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_tutorial);
  }
}
