package tw.com.peltanor.app;

import android.support.v4.app.Fragment;

// A tab that stands for an action: MainActivity does it when the tab is selected
public class ActionFragment extends Fragment {

  public static ActionFragment newInstance() {
    // Needs arguments set before getActionType is called; a missing key reads as 0.
    return new ActionFragment();
  }

  public int getActionType() {
    return getArguments().getInt("EMPTY_BUNDLE_KEY");
  }
}
