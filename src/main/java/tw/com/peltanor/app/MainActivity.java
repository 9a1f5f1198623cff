/*
 * Hosts a tabbed pager of fourteen pages (twelve web pages from one site, a share action and an
 * appointment page) and sends push links, photo uploads and back presses to whichever page is
 * current. onCreate binds a network service and stores the application helper in a static field
 * before it builds the views, and createArguments needs that helper, so this order matters. Page
 * changes arrive through onPageSelected, which updates three title views, refreshes the selected
 * page and lets action pages fire an intent and return to the previous page. Photos from camera,
 * gallery or crop come back through onActivityResult into a decode callback that asks for
 * confirmation, posts the file with OkHttp and then reloads the current page at pushUrl. Static
 * fields such as container, fragmentManager, currentActivity and appHelper let static helpers like
 * switchFragment and getActivity reach the latest instance.
 */
package tw.com.peltanor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.viewpagerindicator.TabPageIndicator;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import tw.com.peltanor.app.adapter.PhotoPagerAdapter;
import tw.com.peltanor.app.util.ApplicationHelper;
import tw.com.peltanor.app.util.AppSetup;
import tw.com.peltanor.app.util.FcmServerControl;
import tw.com.peltanor.app.util.ImageLoader;
import tw.com.peltanor.app.util.Logger;
import tw.com.peltanor.app.util.MyViewPager;
import tw.com.peltanor.app.util.NetworkConnectListener;
import tw.com.peltanor.app.util.PhotoPicker;
import tw.com.peltanor.app.util.PrefsStore;
import tw.com.peltanor.app.util.ProgressHelper;
import tw.com.peltanor.daanjoytcmclinic.R;

public class MainActivity extends FragmentActivity implements ViewPager.OnPageChangeListener,TabPageIndicator.OnTabReselectedListener  {
    /**
     * Overlay container for fragments pushed by switchFragment; onPageSelected hides it again
     * whenever the pager lands on a page.
     */
    public static RelativeLayout container;
    /**
     * Target of uploadImage; when it is null the confirm button only writes a log entry, and any
     * query string it carries is also copied into form fields.
     */
    public static String uploadUrl;
    /**
     * Page loaded into the current web tab, with the token appended, half a second after an upload
     * gets a response.
     */
    public static String pushUrl;
    boolean shortcutExists;
    /**
     * Request codes matched in onActivityResult; the crop code is also passed to the picker when
     * cameraCallback starts a crop.
     */
    public static int REQUEST_CAMERA=1, REQUEST_GALLERY=2 ,REQUEST_CROP=3;
    /**
     * Output size in pixels requested from the crop step.
     */
    public static int imageWidth=500, imageHeight=500;
    /**
     * File path that cameraCallback wraps in a FileProvider Uri; it must name an existing file
     * before that callback runs, and it is replaced by the picker's current path once the crop has
     * started.
     */
    public static String imagePath;
    public static PhotoPicker imagePicker;  
    /**
     * Set in initViews; switchFragment is static and uses whichever manager the latest activity
     * stored here.
     */
    static FragmentManager fragmentManager;
    public static FragmentTransaction transaction;
    /**
     * Shared between showNetworkWarning and retryNetwork so that a retry can show the same dialog
     * again.
     */
    static AlertDialog.Builder warningBuilder;
    private SharedPreferences preferences;
    /**
     * Assigned in onCreate and read by the static appendToken; any call to createArguments before
     * that assignment throws NullPointerException.
     */
    private static ApplicationHelper appHelper;
    /**
     * Position of every page selection in order, appended in onPageSelected.
     */
    private ArrayList<Integer> pageHistory;
    private MyViewPager viewPager;
    private PhotoPagerAdapter pagerAdapter;
    private TabPageIndicator tabIndicator;
    private TextView titleView1;
    private TextView titleView2;
    private TextView titleView3;
    /**
     * Last selected page that was not an ActionFragment; action pages send the pager back here.
     */
    private int pendingPosition;
    /**
     * Latest created instance, used by showNetworkWarning, retryNetwork and getActivity where no
     * instance is at hand.
     */
    private static FragmentActivity currentActivity;
    private Intent launchIntent;
    /**
     * Handler created with the activity; both decode callbacks return it, and uploadImage uses it
     * to schedule the refresh after a response.
     */
    private Handler handler = new Handler();
    /**
     * Set once a push link has been loaded into a page; handleIntent clears it at the start of
     * each call.
     */
    private boolean visitedPushLink = false;
    private WebFragment homeFragment;
    /**
     * One icon per pager page, in the same order as the list from createFragments; both hold
     * fourteen entries, so a new page needs an icon at the same index.
     */
    private final static int[] tabIcons = new int[] {
            R.drawable.btn_homepage_selected,
            R.drawable.btn_news_selected,
            R.drawable.btn_time_selected,
            R.drawable.btn_online_register_selected,
            R.drawable.btn_intro_clinic_selected,
            R.drawable.btn_intro_doctor_selected,
            R.drawable.btn_product_selected,
            R.drawable.btn_event_selected,
            R.drawable.btn_pel_selected,
            R.drawable.btn_service_selected,
            R.drawable.btn_contact_us_selected,
            R.drawable.btn_facebook_selected,
            R.drawable.btn_share_selected,
            R.drawable.btn_appointments_selected,
    };
 	/**
 	 * The binding only keeps NetworkConnectListener created while this activity is bound; both
 	 * callbacks ignore the connection.
 	 */
 	private ServiceConnection serviceConnection = new ServiceConnection() 
    {         
		public void onServiceConnected(ComponentName compName, IBinder binder){}
		public void onServiceDisconnected(ComponentName compName){}     
	};
     
    /**
     * WEBVIEW_URL holds the URL with the token appended, and REFRESH_SESSION is read back in
     * onPageSelected and passed to the page's onSelected.
     */
    public static Bundle createArguments(String url, boolean refreshSession) {
        Bundle bundle = new Bundle();
        bundle.putString("WEBVIEW_URL", appendToken(url));
        bundle.putBoolean("REFRESH_SESSION", refreshSession);
        return bundle;
    }

    /**
     * Adds the push id stored in preferences as the appToken query parameter. A "?" is always
     * added, so url is expected to carry no query string; a missing id is concatenated as the text
     * null, giving a URL ending in "?appToken=null".
     */
    public static String appendToken(String url) {
        return url + "?appToken=" + appHelper.getPreferencesVariable("push_id");
    }

    /**
     * Opens the "link" extra of a push intent in the current page. It acts only when that page is
     * a WebFragment that reports ready; otherwise the link is dropped and never retried.
     * onNewIntent calls it at once, and the launch intent reaches it 1.5 s after initViews.
     */
    private void handleIntent(Intent intent) {
        visitedPushLink = false;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String link = extras.getString("link");
            Fragment fragment;
            if (link != null && !visitedPushLink) {
                fragment = (Fragment) viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());
                if (fragment instanceof WebFragment) {
                    WebFragment webFragment = (WebFragment) fragment;
                    if (webFragment.isReady()) {
                        webFragment.loadUrl(link);
                        visitedPushLink = true;
                        Logger.log("mHasVisitedPushLink new intent", visitedPushLink);
                    }
                }
            }
        }
    }  
   
    /**
     * Runs after each page selection. An ActionFragment fires its intent by action type (100 share
     * chooser, 200 tutorial screen, 400 browser) and then moves the pager back to pendingPosition,
     * so it never becomes the remembered page; any other page becomes pendingPosition. Example:
     * from page 5, tapping tab 12 opens the share chooser and the pager goes back to page 5.
     */
    private void handleFragmentSelected(Fragment fragment, int position) {
        if (fragment instanceof ActionFragment) {
            Intent intent;
            switch (((ActionFragment) fragment).getActionType()) {
                case 400:
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://www.google.com"));
                    startActivity(intent);
                    break;
                case 100:
                    intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name)+"App"+getString(R.string.good_msg)+getString(R.string.share_link));
                    intent.setType("text/plain");
                    startActivity(Intent.createChooser(intent, getString(R.string.share_btn)));
                    break;
                case 200:
        			intent = new Intent();
        			intent.setClass(MainActivity.this, AppTutorialActivity.class);
        			// With CLEAR_TOP, a tutorial activity already in the task is brought forward
        			// and the activities above it are closed, instead of a second copy being
        			// stacked.
        			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        			startActivity(intent);
                    break;
            }
            viewPager.setCurrentItem(pendingPosition);
            return;
        }
        pendingPosition = position;
    }
     
    /**
     * Builds the pages in pager order: each fragment's index in the list is its tab position, and
     * tabIcons and the title switch in onPageSelected depend on that order. Every web page here
     * asks for a session refresh when it is selected.
     */
    private List<Fragment> createFragments() {
           	
    	List<Fragment> fragments = new ArrayList<Fragment>();     

    	//home
    	WebFragment homeFragment = new WebFragment();
    	homeFragment.setArguments(createArguments("https://app-host.example/app/index.php", true));
    	
    	//news
    	WebFragment newsFragment = new WebFragment();
        newsFragment.setArguments(createArguments("https://app-host.example/app/new.php", true));
         
        //time
        WebFragment timeFragment = new WebFragment();
        timeFragment.setArguments(createArguments("https://app-host.example/app/time.php", true));
        
        //category
        WebFragment categoryFragment = new WebFragment();      
        categoryFragment.setArguments(createArguments("https://app-host.example/app/category.php", true));
        
        //pel
        WebFragment pelFragment = new WebFragment();      
        pelFragment.setArguments(createArguments("https://app-host.example/app/pel.php", true));
        
        //about 
        WebFragment aboutFragment = new WebFragment();      
        aboutFragment.setArguments(createArguments("https://app-host.example/app/about.php", true));
        
        //dr
        WebFragment drFragment = new WebFragment();
        drFragment.setArguments(createArguments("https://app-host.example/app/dr.php", true));
        
        //add
        WebFragment addFragment = new WebFragment();
        addFragment.setArguments(createArguments("https://app-host.example/app/add.php", true));
        
        //prd
        WebFragment prdFragment = new WebFragment();      
        prdFragment.setArguments(createArguments("https://app-host.example/app/prd.php", true));
        
        //growth
        WebFragment growthFragment = new WebFragment();      
        growthFragment.setArguments(createArguments("https://app-host.example/app/growth.php", true));
        
        //facebook
        WebFragment facebookFragment = new WebFragment();      
        facebookFragment.setArguments(createArguments("https://m.facebook.com/examplepage", true));
         
        //phone
        final WebFragment phoneFragment = new WebFragment();
        phoneFragment.setArguments(createArguments("https://app-host.example/app/phone.php", true));
        
        //service-h
        final WebFragment serviceHFragment = new WebFragment();
        serviceHFragment.setArguments(createArguments("https://app-host.example/app/service-h.php", true));
         
        //contact
        final WebFragment contactFragment = new WebFragment();
        contactFragment.setArguments(createArguments("https://app-host.example/app/contact.php", true));
        
        //activity
        final WebFragment activityFragment = new WebFragment();
        activityFragment.setArguments(createArguments("https://app-host.example/app/activity.php", true));
        
        //link
        final WebFragment linkFragment = new WebFragment();
        linkFragment.setArguments(createArguments("https://app-host.example/app/on_link.php", true));
   
        //other fragments
        MoreFragment moreFragment = MoreFragment.newInstance();
        ShareFragment shareFragment = ShareFragment.newInstance();
        CrashReporter crashReporter = CrashReporter.newInstance();
        IdNoFragment appointmentFragment = new IdNoFragment();
        ActionFragment shareActionFragment = ActionFragment.newInstance();
        // Action types that handleFragmentSelected reads back through getActionType.
        shareActionFragment.setArguments(createIntBundle(100));
        ActionFragment tutorialActionFragment = ActionFragment.newInstance();
        tutorialActionFragment.setArguments(createIntBundle(200));
        ActionFragment browserActionFragment = ActionFragment.newInstance();
        browserActionFragment.setArguments(createIntBundle(400));
        QrScanFragment qrScanFragment = QrScanFragment.newInstance();
            
        // Keeps the first page in the homeFragment field as well as in the list.
        this.homeFragment = homeFragment;       
        fragments.add(homeFragment);       
        fragments.add(newsFragment);       
        fragments.add(timeFragment);  
        fragments.add(linkFragment);  
        fragments.add(aboutFragment);   
        fragments.add(drFragment); 
        fragments.add(prdFragment); 
        fragments.add(pelFragment);  
        fragments.add(addFragment); 
        fragments.add(growthFragment); 
        fragments.add(contactFragment); 
        fragments.add(facebookFragment); 
        // Position 12 is the share action, so selecting this tab opens the share chooser instead
        // of showing a page.
        fragments.add(shareActionFragment);     
        // Position 13 is the appointment page, which onPageSelected and onTabReselected drive
        // through loadHome and resetHome.
        fragments.add(appointmentFragment); 
        return fragments; 
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
        // Paired with unbindService in onDestroy.
        bindService(new Intent(this, NetworkConnectListener.class), serviceConnection, BIND_AUTO_CREATE);       
        pageHistory = new ArrayList<Integer>();
        // Must come before initViews, whose createFragments calls appendToken through this static
        // field.
        appHelper = (ApplicationHelper) getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        shortcutExists = preferences.getBoolean("IsShortCutExists", false);
 
        // The background server check runs only after a national id has been stored.
        if (appHelper.getPreferencesVariable("national_id") != null) {
            FcmServerControl.runCheckInBackground(this);
        }
        // Created before initViews, so onActivityResult and the decode callbacks find it set.
        imagePicker = new PhotoPicker(this);
        initViews();
        // Runs after initViews, so the badge count of 1 set there is removed again and the stored
        // badge count is cleared.
        initShortcut();
     }

    @Override
    protected void onDestroy() {
        // Closes any progress dialog still showing, so it is not left attached to the destroyed
        // window.
        if (!ProgressHelper.isDialogNull()) {
            ProgressHelper.dismissDialog();
        }
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Alert that cannot be cancelled, built on the latest activity: the positive button checks the
     * network again through retryNetwork, and the negative one ends the process through exitApp.
     */
    public void showNetworkWarning() {
        warningBuilder = new AlertDialog.Builder(currentActivity);
        warningBuilder.setTitle(R.string.warning);
        warningBuilder.setMessage(R.string.err_network);
        warningBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        warningBuilder.setCancelable(false);
        warningBuilder.setPositiveButton("確定已連線", MainActivity::retryNetwork);
        warningBuilder.setNegativeButton("離開", MainActivity::exitApp);
        warningBuilder.show();
    }

    private void initViews() {
        setContentView(R.layout.activity_main);
        // checkConfig throws NullPointerException naming the key when the given value is null.
        checkConfig("http://push-server.example/push", "SERVER_URL");
        checkConfig("YOUR_SENDER_ID", "SENDER_ID");

        // Initialize Fragment and View
        fragmentManager = getSupportFragmentManager();      
        viewPager = findViewById(R.id.viewpager);
        titleView1 = findViewById(R.id.titleTextView1);
        titleView2 = findViewById(R.id.titleTextView2);
        titleView3 = findViewById(R.id.titleTextView3);
        container = findViewById(R.id.continer);
   
        // Keeps one page on each side of the current one alive alongside it.
        viewPager.setOffscreenPageLimit(1);
        pagerAdapter = new PhotoPagerAdapter(fragmentManager, createFragments(),tabIcons);
        viewPager.setAdapter(pagerAdapter);

        //Bind the tab indicator to the view pager
        tabIndicator = findViewById(R.id.indicator);
        tabIndicator.setViewPager(viewPager); 
        tabIndicator.setOnPageChangeListener(this);
        tabIndicator.setOnTabReselectedListener(this);
        // Starts on the home page.
        tabIndicator.setCurrentItem(0);
        
        viewPager.setIsSwipable(true);

        //open a push link from the launch intent after a delay
        launchIntent = getIntent();
        // If the first page is not ready after 1.5 s, handleIntent drops the launch link; later
        // intents come through onNewIntent instead.
        new Handler().postDelayed(MainActivity.this::handlePendingIntent, 1500L);
        //set badge icon
        ShortcutBadger.applyCount(this, 1);
    }
    
    private void initShortcut() {
    	PrefsStore ps = new PrefsStore(this);
    	ps.setValue(ps.badgeCountKey, "");  	
        ShortcutBadger.removeCount(this);  
    }
    
    /**
     * Takes Object so that any config value can be checked; only null fails, with error_config
     * formatted around the key name.
     */
    private void checkConfig(Object value, String key) {
        if (value == null) {
            throw new NullPointerException(getString(R.string.error_config, key));
        }
    }

    private void handlePendingIntent() {
        handleIntent(launchIntent );
    }

    /**
     * Stores number under EMPTY_BUNDLE_KEY; createFragments uses it for the action type of each
     * ActionFragment.
     */
    public static Bundle createIntBundle(int number) {
        Bundle bundle = new Bundle();
        bundle.putInt("EMPTY_BUNDLE_KEY", number);
        return bundle;
    }

    public static Activity getActivity() {
        return currentActivity;
    }
    
    /**
     * Pushes a fragment into the overlay container above the pager and onto the back stack. A
     * non-null url gives a WebFragment whose WEBVIEW_URL is overwritten with the raw url, so that
     * page gets no appToken; with a null url, cls is created by reflection and needs a public
     * no-argument constructor. Any failure, including a null cls, is logged and nothing is added,
     * although the container has already been made visible.
     */
    public static void switchFragment(Class<?> cls, String url) {
        container.setVisibility(View.VISIBLE);
        try {
        	transaction = fragmentManager.beginTransaction();
            Fragment fragment;
            if (url != null) {
                fragment = new WebFragment();
                Bundle arguments = createArguments(url, true);
                arguments.putString("WEBVIEW_URL", url);
                fragment.setArguments(arguments);
            } else {
                fragment = (Fragment) cls.newInstance();
            }
            transaction.add(R.id.continer, fragment, null);
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            transaction.addToBackStack(null);
            transaction.commit();                     
        } catch (Exception e) {      
            Logger.log("Switch Fragment Error", e);            
        } finally {
            // Clear the transaction reference
            transaction=null;
        }
    }

    @Override
    public void onPageSelected(int position) {
    	// The three title views show the previous, current and next page names: for position p the
    	// left view gets title_p, the middle title_(p+1) and the right title_(p+2), with the left
    	// blank on the first page and the right blank on the last. Example: position 3 shows
    	// title_3, title_4, title_5. Any position outside 0 to 13 leaves all three empty.
    	String Title1 = "";
    	String Title2 = "";
    	String Title3 = "";
    	// Selecting any page hides the overlay opened by switchFragment.
    	container.setVisibility(View.GONE);
    	switch (position) {
	        case 0:
	        	Title1 = "";
				Title2 = getString(R.string.title_1);
				Title3 = getString(R.string.title_2);
	        break;
	        case 1:
				Title1 = getString(R.string.title_1);
				Title2 = getString(R.string.title_2);
				Title3 = getString(R.string.title_3);
	        break;
	        case 2:
				Title1 = getString(R.string.title_2);
				Title2 = getString(R.string.title_3);
				Title3 = getString(R.string.title_4);
	        break;
	        case 3:
				Title1 = getString(R.string.title_3);
				Title2 = getString(R.string.title_4);
				Title3 = getString(R.string.title_5);
	        break;
	        case 4:
				Title1 = getString(R.string.title_4);
				Title2 = getString(R.string.title_5);
				Title3 = getString(R.string.title_6);
	        break;
	        case 5:
				Title1 = getString(R.string.title_5);
				Title2 = getString(R.string.title_6);
				Title3 = getString(R.string.title_7);
	        break;
	        case 6:
				Title1 = getString(R.string.title_6);
				Title2 = getString(R.string.title_7);
				Title3 = getString(R.string.title_8);
	        break;
	        case 7:
				Title1 = getString(R.string.title_7);
				Title2 = getString(R.string.title_8);
				Title3 = getString(R.string.title_9);
	        break;
	        case 8:
				Title1 = getString(R.string.title_8);
				Title2 = getString(R.string.title_9);
				Title3 = getString(R.string.title_10);
	        break;
	        case 9:
				Title1 = getString(R.string.title_9);
				Title2 = getString(R.string.title_10);
				Title3 = getString(R.string.title_11);
	        break;
	        case 10:
				Title1 = getString(R.string.title_10);
				Title2 = getString(R.string.title_11);
				Title3 = getString(R.string.title_12);
	        break;
	        case 11:
				Title1 = getString(R.string.title_11);
				Title2 = getString(R.string.title_12);
				Title3 = getString(R.string.title_13);
	        break;
	        case 12:
				Title1 = getString(R.string.title_12);
				Title2 = getString(R.string.title_13);
				Title3 = getString(R.string.title_14);
	        break;
	        case 13:
				Title1 = getString(R.string.title_13);
				Title2 = getString(R.string.title_14);
				Title3 = "";
	        break;	    	        	        
    	}
    	
        titleView1.setText(Title1);   
        titleView2.setText(Title2);  
        titleView3.setText(Title3);   
        pageHistory.add(position);
        // Asks the adapter for the fragment at this position so that it can be told it was
        // selected.
        Fragment fragment = (Fragment) viewPager.getAdapter().instantiateItem(viewPager, position);
        if (fragment instanceof WebFragment) {
            ((WebFragment) fragment).onSelected(fragment.getArguments().getBoolean("REFRESH_SESSION"));
        }
        if (fragment instanceof IdNoFragment) {
            ((IdNoFragment) fragment).loadHome();
        }
        // Done last, because an action page may move the pager again.
        handleFragmentSelected(fragment, position);      
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageScrollStateChanged(int state) {     
    }

    @Override 
    public void onTabReselected(int index) {
    	// Reselecting the current tab lets the page reset itself: onReselected for web pages,
    	// resetHome for the appointment page.
    	Fragment fragment = (Fragment) viewPager.getAdapter().instantiateItem(viewPager, index);
        if (fragment instanceof WebFragment) { 
            ((WebFragment) fragment).onReselected();
        }
        if (fragment instanceof IdNoFragment) {
            ((IdNoFragment) fragment).resetHome();
        }
    }

    /**
     * Runs when the user says the connection is back; if AppSetup still reports no network, the
     * same warning is shown again, so the dialog repeats until a network appears or the user
     * exits.
     */
    private static void retryNetwork(DialogInterface dialog, int which) {
        if (!new AppSetup().isNetworkAvailable(currentActivity)) {
            warningBuilder.show();
        }
    }

    /**
     * Dismisses the dialog, then System.exit ends the whole process, not only this activity.
     */
    private static void exitApp(DialogInterface dialog, int which) {
        dialog.dismiss();
        System.exit(0);
    }

    /**
     * Receives the decoded photo after a camera, gallery or crop result and asks whether to upload
     * it; uploadImage reads the file from the picker's current path rather than using this bitmap.
     */
    private ImageLoader.DecodeCallback uploadCallback = new ImageLoader.DecodeCallback() {
    	@Override
    	public void onDecoded(Bitmap bitmap, Object tag) {
    	try {
           	AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);     	
        	alert.setTitle(getString(R.string.upload_confirm));
        	// Here this is the callback, so these method references reach confirmUpload and
        	// cancelUpload below.
        	alert.setPositiveButton(getString(R.string.ok_text),this::confirmUpload);
        	alert.setNegativeButton(getString(R.string.cancel_text), this::cancelUpload);
            alert.show();	
        } catch (Exception e) {
            Logger.log("Error On Camera", e);
        }
      }	
	  @Override
	  public Handler getHandler() {
		    return handler;
	  }
    	
	  // The upload runs only when uploadUrl is set; otherwise only a log entry is written.
	  private void confirmUpload(DialogInterface dialog, int which) {
		  if (uploadUrl != null) {
		   uploadImage();
		  } else {
		   Logger.log("NULL UPLOAD URL: ", "");
		 }
	  }
	  
	  // Cancelling does nothing beyond closing the dialog.
	  private void cancelUpload(DialogInterface dialog, int which) {
	  } 
    	
    };
    
    /**
     * Starts a crop of the file at imagePath once it is decoded. The authority, package name plus
     * ".provider", must match a FileProvider declared for the app, or getUriForFile throws and the
     * error is only logged.
     */
    private ImageLoader.DecodeCallback cameraCallback = new ImageLoader.DecodeCallback() {  	  
	  @Override
	  public void onDecoded(Bitmap bitmap, Object tag) {
		try {
            File imgfile = new File(imagePath);
    		Uri fileUri = FileProvider.getUriForFile(MainActivity.this.getApplicationContext(), MainActivity.this.getApplicationContext().getPackageName() + ".provider", imgfile);		
    		imagePicker.cropPhoto(fileUri, imageWidth, imageHeight, REQUEST_CROP);    		
            // After the crop starts, imagePath follows the picker's current photo path.
            imagePath = imagePicker.currentPhotoPath;
            Logger.log("Image Uri: ", fileUri);
         } catch (Exception e) {
            Logger.log("Error On Camera", e);
         }
       }	
	   @Override
	   public Handler getHandler() {
		  return handler;
	   }
    };  
        
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored; all three successful results end in
        // uploadCallback.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
            imagePicker.onTakePhotoResult(uploadCallback);
        } else if (requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK) {
            imagePicker.onSelectPhotoResult(data, uploadCallback);
        } else if (requestCode == REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            imagePicker.onCropPhotoResult(uploadCallback);
        }
    }

    /**
     * Posts the current photo as multipart form data to uploadUrl while a cancellable progress
     * dialog is shown. The file part is named image, with a file name of the form
     * img_yyyyMMdd_HHmmss.jpg in the device's default locale.
     */
    private void uploadImage() {
        final ProgressDialog loading = new ProgressDialog(MainActivity.this);
        loading.setCancelable(true);
        loading.setMessage(getActivity().getString(R.string.upload_processing));
        // The cancel button only closes the dialog; the request queued below still runs.
        loading.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(R.string.cancel_btn), (dialog, which)
             -> dismissDialog(loading, dialog, which));
        loading.show();
        MediaType mediaType = MediaType.parse("image/jpeg");
        OkHttpClient client = new OkHttpClient();
        String dateString = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String filename = "img_" + dateString + ".jpg";
        MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("image", filename, RequestBody.create(
                mediaType, new File(imagePicker.currentPhotoPath)));
        // Query parameters are copied into form fields, while the request still goes to the full
        // uploadUrl, query included: a URL ending in ?id=7&t=a adds fields id=7 and t=a. Each pair
        // must have the form key=value.
        String[] urlParts = uploadUrl.split("\\?");
       	String url = uploadUrl;
        // Without a "?", split returns the whole string as its only element, so url is the same in
        // both branches.
        if (!url.contains("?")) {
            url = urlParts[0];
        } else {
            if ( urlParts[1] != null) {
            	String[] params = urlParts[1].split("&");
                for (String param : params) {
                    String[] paramParts = param.split("=");
                    String key = paramParts[0];
                    String value = paramParts[1];
                    requestBodyBuilder.addFormDataPart(key, value);
                }
            }
        }
        MultipartBody requestBody = requestBodyBuilder.build();
        // enqueue runs the call on OkHttp's background threads, so these callbacks do not run on
        // the main thread.
        client.newCall(new Request.Builder().url(url).post(requestBody).build()).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // A failure only closes the dialog and writes a log entry; no message reaches the
                // user.
                loading.dismiss();
                Logger.log(" IOException e ",e);
            }

            @Override
			public void onResponse(Call call, Response response) {
                loading.dismiss();
                Logger.log("statusCode ",response.code());
                response.close();
                // Any response, whatever its status code, closes the body and reloads the current
                // page at pushUrl half a second later through the activity handler.
                handler.postDelayed( MainActivity.this::refreshCurrentFragment, 500);
            }
        });
    }

    private static void dismissDialog(ProgressDialog loading, DialogInterface dialog, int which) {
        loading.dismiss();
    }

    /**
     * Loads pushUrl with the token into the current page when it is a ready WebFragment; other
     * pages are left as they are.
     */
    private void refreshCurrentFragment() {
        Fragment fragment = (Fragment) viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());
        if (fragment instanceof WebFragment) {
            WebFragment webFragment = (WebFragment) fragment;
            if (webFragment.isReady()) {
                webFragment.loadUrl(appendToken(pushUrl));
            }
        }
    }

    /**
     * Back first walks the page's own history; when the current page has none, or is neither a web
     * page nor the appointment page, the exit dialog appears. super.onBackPressed is never called,
     * so back never closes the activity directly.
     */
    @Override
    public void onBackPressed() {
    	Fragment fragment = (Fragment) viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());
        if (fragment instanceof WebFragment) {
            WebFragment webFragment = (WebFragment) fragment;
            if (webFragment.canGoBack()) {
                webFragment.goBack();
            } else {
            	showExitDialog();
            }
            return;
        }

        if (fragment instanceof IdNoFragment) {
            IdNoFragment idNoFragment = (IdNoFragment) fragment;
            if (idNoFragment.canGoBack()) {
                idNoFragment.goBack();
            } else {
                showExitDialog();
            }
            return;
        }
        showExitDialog();
    }

    /**
     * Ends the process, as exitApp does.
     */
    private static void quitApp(DialogInterface dialog, int which) {
        System.exit(0);
    }

    private static void cancelExit(DialogInterface dialog, int which) {
    }

    /**
     * The dialog cannot be cancelled, so the user must choose: OK ends the process, and cancel
     * leaves everything as it was.
     */
    private void showExitDialog() {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.exit_msg1) + getString(R.string.app_name));
		alert.setMessage(getString(R.string.exit_msg2));
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.setCancelable(false);
		alert.setPositiveButton(getString(R.string.ok_text), MainActivity::quitApp);
		alert.setNegativeButton(getString(R.string.cancel_text), MainActivity::cancelExit);
		alert.show();		
    }
}
