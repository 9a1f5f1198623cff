/*
 * Shows a menu of eleven image buttons. Each button gets a PressImageListener built with its
 * pressed and normal drawables, plus a click handler that asks MainActivity to switch fragments.
 * Most handlers open WebFragment at a fixed URL passed through MainActivity.appendToken. The two
 * share buttons open ShareFragment and the appointments button opens IdNoFragment, both with a
 * null argument. onCreateView builds the listener array and onActivityCreated attaches listeners
 * by matching array index, so the two must stay in the same order.
 */
package tw.com.peltanor.app;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import tw.com.peltanor.app.util.PressImageListener;
import tw.com.peltanor.daanjoytcmclinic.R;

@SuppressLint("SetJavaScriptEnabled")
public class MoreFragment extends Fragment implements View.OnClickListener {

	/**
	 * Kept when the view is recreated, so onDestroyView detaches it from its parent before it can
	 * be added to a new container.
	 */
	View rootView;
	private ImageButton introDoctorButton, introClinicButton, contactUsButton, shareButton, facebookButton, linkButton, mallButton, shareButton2, inquiryButton, cancelRegisterButton, appointmentsButton;
	private LinearLayout mainLayout;
	private FragmentActivity activity;

	private Handler handler = new Handler();
	/**
	 * The array is static, so every instance shares it and each onCreateView call replaces it with
	 * a fresh one.
	 */
	static PressImageListener[] touchListeners;

	public static MoreFragment newInstance() {
		MoreFragment fragment = new MoreFragment();
		return fragment;
	}

	public MoreFragment() {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The view is inflated only the first time; later calls reuse it, and the lookups below
		// find the same buttons again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_more, container, false);
		}
		
		mainLayout = rootView.findViewById(R.id.mainLayout);
		introDoctorButton = rootView.findViewById(R.id.intro_doctor);
		introClinicButton = rootView.findViewById(R.id.imageButton6);
		contactUsButton = rootView.findViewById(R.id.imageButton7);
		shareButton = rootView.findViewById(R.id.ImageButton8);
		facebookButton = rootView.findViewById(R.id.ImageButton9);
		linkButton = rootView.findViewById(R.id.imageButton10);
		mallButton = rootView.findViewById(R.id.imageButton11);
		shareButton2 = rootView.findViewById(R.id.imageButton12);
		inquiryButton = rootView.findViewById(R.id.ImageButton13);
		cancelRegisterButton = rootView.findViewById(R.id.ImageButton14);
		appointmentsButton = rootView.findViewById(R.id.imageButton15);
		
		// The size 11 matches the button count. Slot k holds the listener for the k-th button
		// below, in the same order onActivityCreated reads them.
		touchListeners = new PressImageListener[11];
		
		touchListeners[0] = new PressImageListener(introDoctorButton, R.drawable.btn_intro_doctor_pressed, R.drawable.btn_intro_doctor);
		touchListeners[1] = new PressImageListener(introClinicButton, R.drawable.btn_intro_clinic_pressed, R.drawable.btn_intro_clinic);
		touchListeners[2] = new PressImageListener(contactUsButton, R.drawable.btn_contact_us_pressed, R.drawable.btn_contact_us);
		touchListeners[3] = new PressImageListener(shareButton, R.drawable.btn_share_pressed, R.drawable.btn_share);
		touchListeners[4] = new PressImageListener(facebookButton, R.drawable.btn_facebook_pressed, R.drawable.btn_facebook);
		touchListeners[5] = new PressImageListener(linkButton, R.drawable.btn_link_pressed, R.drawable.btn_link);
		touchListeners[6] = new PressImageListener(mallButton, R.drawable.btn_mall_pressed, R.drawable.btn_mall);
		// The second share button uses the same drawables as the first.
		touchListeners[7] = new PressImageListener(shareButton2, R.drawable.btn_share_pressed, R.drawable.btn_share);
		touchListeners[8] = new PressImageListener(inquiryButton, R.drawable.btn_inquiry_pressed, R.drawable.btn_inquiry);
		touchListeners[9] = new PressImageListener(cancelRegisterButton, R.drawable.btn_cancel_register_pressed, R.drawable.btn_cancel_register);
		touchListeners[10] = new PressImageListener(appointmentsButton, R.drawable.btn_appointments_pressed, R.drawable.btn_appointments);
		
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = this.getActivity();

		// Each button gets a click handler and the touch listener from the slot built for it in
		// onCreateView.
		introDoctorButton.setOnClickListener(v -> onIntroDoctorClick(v));
		introDoctorButton.setOnTouchListener(touchListeners[0]);
		
		introClinicButton.setOnClickListener(v -> onIntroClinicClick(v));
		introClinicButton.setOnTouchListener(touchListeners[1]);
		
		contactUsButton.setOnClickListener(v -> onContactUsClick(v));
		contactUsButton.setOnTouchListener(touchListeners[2]);
		
		shareButton.setOnClickListener(v -> onShareAppClick(v));
		shareButton.setOnTouchListener(touchListeners[3]);
		
		facebookButton.setOnClickListener(v -> onFacebookClick(v));
		facebookButton.setOnTouchListener(touchListeners[4]);

		linkButton.setOnClickListener(v -> onLinkClick(v));
		linkButton.setOnTouchListener(touchListeners[5]);
		
		mallButton.setOnClickListener(v -> onMallClick(v));
		mallButton.setOnTouchListener(touchListeners[6]);
		
		shareButton2.setOnClickListener(v -> onShareClick(v));
		shareButton2.setOnTouchListener(touchListeners[7]);
		
		inquiryButton.setOnClickListener(v -> onInquiryClick(v));
		inquiryButton.setOnTouchListener(touchListeners[8]);
		
		cancelRegisterButton.setOnClickListener(v -> onCancelRegisterClick(v));
		cancelRegisterButton.setOnTouchListener(touchListeners[9]);
		
		appointmentsButton.setOnClickListener(v -> onAppointmentsClick(v));
		appointmentsButton.setOnTouchListener(touchListeners[10]);
		
	}

	@Override
	public void onClick(View v) {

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
	public void onDestroy() {
		super.onDestroy();
		// Empties the menu layout, which stays held through rootView when the view is recreated.
		mainLayout.removeAllViews();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	private void onIntroDoctorClick(View view) {
		// Each handler first sets its button back to the normal drawable given to its
		// PressImageListener, then switches. The URL goes through appendToken before it reaches
		// WebFragment.
		introDoctorButton.setImageResource(R.drawable.btn_intro_doctor);
		MainActivity.switchFragment(WebFragment.class, MainActivity.appendToken("https://clinic.example/app/dr.php"));
	}
	
	private void onIntroClinicClick(View view) {
		introClinicButton.setImageResource(R.drawable.btn_intro_clinic);
		MainActivity.switchFragment(WebFragment.class, MainActivity.appendToken("https://clinic.example/app/about.php"));
	}
	
	private void onContactUsClick(View view) {
		contactUsButton.setImageResource(R.drawable.btn_contact_us);
		MainActivity.switchFragment(WebFragment.class, MainActivity.appendToken("https://clinic.example/app/contact.php"));
	}

	/**
	 * Opens ShareFragment with no URL; onShareClick does the same for the second share button.
	 */
	private void onShareAppClick(View view) {
		shareButton.setImageResource(R.drawable.btn_share);
		MainActivity.switchFragment(ShareFragment.class, null);
	}
	
	private void onFacebookClick(View view) {
		facebookButton.setImageResource(R.drawable.btn_facebook);
		// The Facebook, partner and mall URLs also go through appendToken, like the clinic pages.
		MainActivity.switchFragment(WebFragment.class, MainActivity.appendToken("https://m.facebook.com/exampleclinic"));
	}

	private void onLinkClick(View view) {
		linkButton.setImageResource(R.drawable.btn_link);
		MainActivity.switchFragment(WebFragment.class, MainActivity.appendToken("https://www.partner.example/index.php"));
	}
	
	private void onMallClick(View view) {
		mallButton.setImageResource(R.drawable.btn_mall);
		MainActivity.switchFragment(WebFragment.class, MainActivity.appendToken("https://tw.mall.yahoo.com/store/examplestore"));
	}

	private void onShareClick(View view) {
		shareButton2.setImageResource(R.drawable.btn_share);
		MainActivity.switchFragment(ShareFragment.class, null);
	}

	private void onInquiryClick(View view) {
		inquiryButton.setImageResource(R.drawable.btn_inquiry);
		MainActivity.switchFragment(WebFragment.class, MainActivity.appendToken("https://clinic.example/app/inquiry.php"));
	}
	
	private void onCancelRegisterClick(View view) {
		cancelRegisterButton.setImageResource(R.drawable.btn_cancel_register);
		MainActivity.switchFragment(WebFragment.class, MainActivity.appendToken("https://clinic.example/app/cancel.php"));
	}

	private void onAppointmentsClick(View view) {
		appointmentsButton.setImageResource(R.drawable.btn_appointments);
		// Opens IdNoFragment with a null argument; that fragment then chooses between the ID form,
		// the web page and the offline notice.
		MainActivity.switchFragment(IdNoFragment.class, null);
	}
}
