/*
 * Lists installed apps that accept a plain-text ACTION_SEND and lets the user share a message
 * through one of them. createShareList queries the package manager and lays the app icons out two
 * per row in shareLayout. Each icon's click handler sends the subject, plus the subject and link,
 * straight to that app's component. The retained rootView and the hasShown flag make the list
 * build once per fragment instance, since rebuilding on a reused view would add the icons again.
 */
package tw.com.peltanor.app;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.com.peltanor.daanjoytcmclinic.R;

@SuppressLint("SetJavaScriptEnabled")
public class ShareFragment extends Fragment {

	private Handler handler = new Handler();
	
	private View rootView;
	private LinearLayout shareLayout;
	private FragmentActivity activity;
	private ProgressDialog progressDialog;
	private boolean hasShown = false;
	
	public static ShareFragment newInstance() {
		ShareFragment fragment = new ShareFragment();
		return fragment;
	}
	
	public ShareFragment() {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sets a process-wide VM policy that detects every StrictMode VM violation and logs it.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_share_old, container, false);
		}
		
		shareLayout = rootView.findViewById(R.id.linearLayout1);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.activity = getActivity();
		// hasShown is set after the first call, so showing this same instance again reuses the
		// icons already in the retained view.
		if (!hasShown) {
			createShareList(activity.getString(R.string.app_name) + "App" + activity.getString(R.string.good_msg), activity.getString(R.string.share_link), activity);
		}
		hasShown = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		shareLayout.removeAllViews();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		ViewGroup parentViewGroup = (ViewGroup) rootView.getParent();
		if (parentViewGroup != null) {
			parentViewGroup.removeView(rootView);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removes any pending dismissTask from the handler so it does not run after the fragment
		// pauses.
		handler.removeCallbacks(dismissTask);
	}

	private List<ResolveInfo> queryShareActivities(FragmentActivity ctx) {
		Intent intent = new Intent(Intent.ACTION_SEND, null);

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setType("text/plain");
		PackageManager pManager = ctx.getPackageManager();
		// Each match is a single activity, so an app with several send targets adds several icons.
		return pManager.queryIntentActivities(intent, 0);
	}

	private Runnable dismissTask = new Runnable() {

		@Override
		public void run() {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	};
	
	private void onShareAppClick(String subject, String link, ResolveInfo resolveInfo, View v) {
		// The shared text is the subject, a space and the link.
		shareApp(subject, subject + " " + link, activity, resolveInfo);
	}
	
	private void shareApp(String subject, String text, FragmentActivity ctx, ResolveInfo resolveInfo) {
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			// Naming the component sends the intent straight to the chosen app with no chooser. If
			// the launch throws, the exception is printed here and does not reach the click
			// handler.
			intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, text);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void createShareList(String subject, String link, FragmentActivity ctx) {
		Map<String, String> appmap = new HashMap<String, String>();

		List<ResolveInfo> shareActivities = queryShareActivities(ctx);

		if (shareActivities.size() > 0) {
			LinearLayout linearLayout = null;
			LinearLayout paddingLayout = null;

			for (int i = 0; i < shareActivities.size(); i++) {
				ResolveInfo element = shareActivities.get(i);
				// Even indexes first add the finished row, then start a new one; odd indexes add a
				// 100-pixel spacer before their icon. With three apps, icons 0 and 1 share the
				// first row, and icon 2 starts a second row that is added after the loop. Rows are
				// 170 pixels high and icons are 125 by 125.
				if (i % 2 == 0) {
					if (linearLayout != null) {
						shareLayout.addView(linearLayout);
					}
					linearLayout = new LinearLayout(ctx);
					linearLayout.setOrientation(LinearLayout.HORIZONTAL);
					ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 170);
					linearLayout.setLayoutParams(lp);
				} else {
					// for padding
					paddingLayout = new LinearLayout(ctx);
					ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(100, ViewGroup.LayoutParams.WRAP_CONTENT);
					paddingLayout.setLayoutParams(p);
					if (linearLayout != null) {
						linearLayout.addView(paddingLayout);
					}
				}

				ImageView imageView = new ImageView(ctx);
				ApplicationInfo info = element.activityInfo.applicationInfo;
				imageView.setLayoutParams(new ViewGroup.LayoutParams(125, 125));
				imageView.setBackgroundDrawable(info.loadIcon(ctx.getPackageManager()));
				imageView.setOnClickListener(v -> onShareAppClick(subject, link, element, v));
				
				linearLayout.addView(imageView);
			}
			if (linearLayout != null) {
				shareLayout.addView(linearLayout);
			}

			int i = 0;
			String[] package_names = new String[appmap.size()];
			for (Map.Entry<String, String> mapEntry : appmap.entrySet()) {
				package_names[i++] = mapEntry.getKey();
			}
		} else {
			// Shown when no app accepts the send intent; the layout stays empty.
			Toast.makeText(ctx.getApplicationContext(), "not share app", Toast.LENGTH_SHORT).show();
		}
	}
}
