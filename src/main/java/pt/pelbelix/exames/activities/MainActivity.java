/*
 * Hosts the app's main screen: a hidden custom action bar, a left sliding menu holding the
 * navigation drawer fragment, and a content area where the dashboard fragment starts. onCreate
 * builds things in a fixed order: helpers and menu first, then the action bar and back-stack
 * listener, then content views. While an exam is open for the current user and pack, the drawer
 * toggle and the device back key post a CloseExamEvent instead of navigating. Between onStart and
 * onStop the activity is registered on the default EventBus, and it reacts to a forced logout by
 * leaving for the login screen.
 */
package pt.pelbelix.exames.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import pt.pelbelix.exames.PEAppConfig;
import pt.pelbelix.exames.R;
import pt.pelbelix.exames.datahelper.sqlitehelper.ExamProgressSH;
import pt.pelbelix.exames.datahelper.sqlitehelper.PackSQLiteHelper;
import pt.pelbelix.exames.datahelper.sqlitehelper.ResourceSH;
import pt.pelbelix.exames.datahelper.sqlitehelper.SettingSQLiteHelper;
import pt.pelbelix.exames.eventbus.CloseExamEvent;
import pt.pelbelix.exames.eventbus.RequestedLogoutEvent;
import pt.pelbelix.exames.fragments.NavDrawerFragment;
import pt.pelbelix.exames.models.Pack;
import pt.pelbelix.exames.models.utils.CurrentUserPack;
import pt.pelbelix.exames.utils.CrashLog;
import pt.pelbelix.exames.utils.UtilNavigation;
import pt.pelbelix.exames.utils.Utils;
import pt.taltero.lib.helper.ResumableFragmentHelper;
import pt.taltero.lib.util.Log;
import pt.taltero.lib.util.Show;
import pt.taltero.lib.util.views.ViewInitializer;

public class MainActivity extends ActionBarActivity {

	/**
	 * Used for the open-exam lookup, opened and closed around each query rather than held open.
	 */
	ExamProgressSH examHelper;
	/**
	 * Set in setStuff, so the getter returns null until onCreate has finished.
	 */
	FrameLayout flFullScreenVideo;
	private CrashLog log = CrashLog.build(MainActivity.class.getSimpleName());
	private static final String TAG = "MainActivity - ";
	SettingSQLiteHelper settingsHelper;

	/**
	 * Sliding is disabled on it, so it opens and closes only through toggle() from the action bar.
	 */
	SlidingMenu sm;

	@Override
	public void onStart() {
		super.onStart();
		// Paired with the unregister in onStop; events posted while the activity is stopped are
		// not delivered to it.
		EventBus.getDefault().register(this);
	}

	@SuppressLint("NewApi")
	@SuppressWarnings({ "static-access" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		log.i("onCreate()");

		Utils.startCrashlytics(this);

		setContentView(R.layout.activity_main);

		// initializeStuff runs before setStuff so the menu, action bar and helpers exist before
		// the dashboard fragment is started.
		initializeStuff(savedInstanceState);
		setStuff(savedInstanceState);

	}

	public FrameLayout getFlFullScreenVideo() {
		return flFullScreenVideo;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without inflating anything means no menu items are added.
		return true;
	}

	private void initializeStuff(Bundle savedInstanceState){
		log.i("initializeStuff()");

		settingsHelper = new SettingSQLiteHelper(getApplicationContext());

		// settingsHelper stays open for the activity's life and is closed in onDestroy via
		// closeHelpers.
		openHelpers();

		initializeSlidingMenu(savedInstanceState);
		initActionBar();
		startBackStackListener();
		examHelper = new ExamProgressSH(getApplicationContext());

	}

	private void initializeStuffAlt(Bundle savedInstanceState) {
		Show.init("PortoEditoraApp");
		Log.LOG = true;
		Log.TAG = "PortoEditoraApp";
		Show.i(TAG, "Starting PortoEditoraApp");

		testPacks();
	}

	private void testPacks() {
		SettingSQLiteHelper settingHelper = new SettingSQLiteHelper(getApplicationContext());
		settingHelper.open();
		String userId = settingsHelper.getSettingValue("logged_user");
		settingHelper.close();

		PackSQLiteHelper packHelper = new PackSQLiteHelper(getApplicationContext());
		packHelper.open();
		ArrayList<Pack> packs = packHelper.getUserPacks(userId);
		packHelper.close();

		log.i("testPacks() - showing packs for userId: " + userId);
		for(Pack pack: packs){
			pack.show();
		}

	}

	private void testDownloadedResources() {
		log.i("testDownloadedResources()");
		ResourceSH resHelper = new ResourceSH(getApplicationContext());
		resHelper.open();
		ArrayList<String> ids = resHelper.getResourceIdsToDownload();
		resHelper.close();

		for(String id: ids){
			log.i("testDownloadedResources() - id: " + id);
		}
	}

	private void initializeSlidingMenu(Bundle savedInstanceState){
		// Create the SlidingMenu
		sm = new SlidingMenu(this);

		sm.attachToActivity(this, 0);
		sm.setBehindWidthRes(R.dimen.slidingmenu_width);
		sm.setFadeEnabled(false);
		sm.setTouchModeAbove(0);
		sm.setMenu(R.layout.menu_frame);
		sm.setViewAboveFadeEnabled(true);
		sm.setAboveViewFadeDegree(0.6f);
		sm.setSlidingEnabled(false);

		NavDrawerFragment mFrag = null;
		// On a fresh start the drawer fragment is added; after recreation the fragment manager
		// already restores it, so it is looked up instead of added a second time.
		if(savedInstanceState == null){
			FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
			mFrag = new NavDrawerFragment();
			t.replace(R.id.menu_frame, mFrag);
			t.commit();
		}else{
			mFrag = (NavDrawerFragment)this.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		}

	}

	private void initActionBar(){
		// The click wiring reads the custom view, so it must come after buildCustomActionBar; the
		// bar is then hidden, so none of this shows until other code shows it.
		buildCustomActionBar();
		setOnClickActionBar();

		ActionBar actionBar = getSupportActionBar();

		actionBar.hide();
	}

	private void buildCustomActionBar(){
		ActionBar actionBar = getSupportActionBar();
		Context ctx = getApplicationContext();

		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.actionbar_background_dashboard));

		LayoutInflater inflator = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View actionBarView =  inflator.inflate(R.layout.actionbar, null);
		actionBar.setCustomView(actionBarView);
		actionBar.setDisplayShowCustomEnabled(true);

		// The cast relies on the custom view sitting inside a Toolbar; zero absolute insets let
		// the custom layout span the full bar width.
		Toolbar parent =(Toolbar) actionBarView.getParent();  
		parent.setContentInsetsAbsolute(0, 0);
	}

	private void setOnClickActionBar(){
		ActionBar actionBar = getSupportActionBar();
		View abView = actionBar.getCustomView();

		ViewInitializer vInit = new ViewInitializer(abView);
		LinearLayout llToggleDrawer = (LinearLayout) vInit.get(R.id.layout_toggle_drawer);
		final ImageView ivBackBtn = (ImageView) vInit.get(R.id.iv_back_btn);		
		final ImageView ivToggleBtn = (ImageView) vInit.get(R.id.iv_toggle);		

		llToggleDrawer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Show.i(TAG, "NavDrawer toggle clicked.");
				// The back arrow takes priority: if it is visible, the tap pops the fragment back
				// stack and never reaches the drawer.
				if(ivBackBtn.getVisibility() == View.VISIBLE){
					log.i("setOnClickActionBar() - back button is visible so I will popBackstack.");
					MainActivity.this.getSupportFragmentManager().popBackStack();
				}else if(ivToggleBtn.getVisibility() == View.GONE){
					String msg = "setOnClickActionBar() - ERROR, ivToggleBtn and ivBackBtn were both not visible";
					Crashlytics.logException(new Exception(MainActivity.this.log.buildCrashlyticsMsg(msg)));
				}else{

					/**
					 * If there is an open exam, ask to close it instead of toggling the side menu.
					 */
					CurrentUserPack cup = Utils.getCurrentUserPack(getApplicationContext());
					// Example: with userId "u1" and packId "p1", an open exam id "e5" posts
					// CloseExamEvent and leaves the menu as it is, while a null or empty id falls
					// through to sm.toggle().
					if(!cup.userId.equals("") && !cup.packId.equals("")){
						examHelper.open();
						String examId = examHelper.getOpenExamId(cup.userId, cup.packId);
						examHelper.close();
						if(examId != null && !examId.equals("")){
							EventBus.getDefault().post(new CloseExamEvent());
							return;
						}
					}

					sm.toggle();
				}

			}
		});

	}

	private void startBackStackListener(){
		// The listed fragment names are passed to ResumableFragmentHelper, which registers its
		// listener on this activity's back stack.
		ArrayList<String> fragmentsInBackStack = PEAppConfig.getFragmentsInBackStack();
		ResumableFragmentHelper resFragHelper = new ResumableFragmentHelper(this, fragmentsInBackStack);	
		resFragHelper.addOnBackStackChangedListener();
	}

	private void setStuff(Bundle savedInstanceState){

		flFullScreenVideo = (FrameLayout)findViewById(R.id.fl_full_screen_video_customViewContainer);

		UtilNavigation.startDashboardFragment(this);
	}


	@Override
	// handles back button on device
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Show.i(TAG, "back button pressed");

			/**
			 * If there is an open exam, ask to close it instead of going back.
			 */
			CurrentUserPack cup = Utils.getCurrentUserPack(getApplicationContext());
			// Same open-exam check as the drawer toggle; when it matches, the back key is consumed
			// by returning true and nothing is popped.
			if(!cup.userId.equals("") && !cup.packId.equals("")){
				examHelper.open();
				String examId = examHelper.getOpenExamId(cup.userId, cup.packId);
				examHelper.close();
				if(examId != null && !examId.equals("")){
					Log.e("debug-pop", "entregar exame?");
					EventBus.getDefault().post(new CloseExamEvent());
					return handled;
				}
			}

			// With one back-stack entry left the activity finishes itself instead of handing the
			// key to the default handling.
			if(this.getSupportFragmentManager().getBackStackEntryCount() == 1){
				Show.i(TAG, "back button pressed - backstack is empty will finish activity.");
				finish();
			}
			else{
				handled = super.onKeyDown(keyCode, event);			
			}
			break;

		default:
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	public void onDestroy() {
		// Helpers are closed before super.onDestroy, matching the open done in initializeStuff.
		closeHelpers();
		super.onDestroy();
	}

	private void openHelpers(){
		settingsHelper.open();
	}

	private void closeHelpers(){
		settingsHelper.close();
	}

	private void log(String text){
		Show.i(TAG, text);
	}

	private void loge(String text){
		log.e(text);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// logs error if google play services is not available.
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		// The check only logs; no dialog or fix-up is offered, and codes other than the three
		// named ones are logged as "unknown".
		if(result != ConnectionResult.SUCCESS){
			String errorMsg;

			switch(result){
			case ConnectionResult.SERVICE_MISSING: 
				errorMsg = "SERVICE_MISSING";
				break;
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED: 
				errorMsg = "SERVICE_VERSION_UPDATE_REQUIRED";
				break;
			case ConnectionResult.SERVICE_DISABLED: 
				errorMsg = "SERVICE_DISABLED";
				break;
			default: errorMsg = "unknown";
			}


			log.e("This phone doesnt have the latest Google Play Services. Error: '" + errorMsg + "'");
		}	
	}

	@Override
	public void onStop() {
		// Unregisters before super.onStop so no events arrive during or after the stop.
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(RequestedLogoutEvent event) {

		log.i("RequestedLogoutEvent received. otherDeviceName: " + event.getOtherDeviceName());

		// Logs the user out locally without sending the user's state, then builds the notice shown
		// on the login screen.
		Utils.logoutDontSendUserState(getApplication(), getApplicationContext());

		String optionalMessage = "";
		// Example: device name "Tablet" inserts " com o nome 'Tablet'" into the message; a null or
		// empty name leaves that clause out.
		if(!TextUtils.isEmpty(event.getOtherDeviceName())){
			optionalMessage = " com o nome '" + event.getOtherDeviceName() + "'";
		}

		String msg = "Foi efetuado um login com a conta atual noutro dispositivo" + optionalMessage + ", por isso o login neste dispositivo foi terminado.";
		Utils.goToLoginActShowLogoutDialog(this, msg);
	}

	@Override 
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		// Only logs the new orientation; layout and fragments are left untouched here.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			log.i("onConfigurationChanged() - LANDSCAPE");
		}else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			log.i("onConfigurationChanged() - PORTRAIT");
		}
	}

	/**
	 * Returns the menu built in initializeSlidingMenu, or null if called before onCreate.
	 */
	public SlidingMenu getSlidingMenu() {
		return sm;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		log.i("onPause()");

	}

}
