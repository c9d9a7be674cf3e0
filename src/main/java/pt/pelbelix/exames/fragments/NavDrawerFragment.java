/*
 * Builds and drives the navigation drawer list: a user row, the current pack (optionally expanded
 * into the user's other packs), four section rows and an exit row. onCreateView finds the views
 * and registers on the default EventBus. onActivityCreated then creates the adapter and opens the
 * pack and user database helpers, which updateNavDrawerItems needs before it can rebuild the list
 * from the logged user and current pack stored in settings. A tap is dispatched by row type: to a
 * section fragment, to the folder toggle, to a pack switch that restarts loading, or to a logout
 * that ends when a SetStateFinishedEvent arrives. onDestroy closes the helpers and unregisters
 * from the bus.
 */
package pt.pelbelix.exames.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import pt.pelbelix.exames.PEApp;
import pt.pelbelix.exames.R;
import pt.pelbelix.exames.activities.LoadingPackActivity;
import pt.pelbelix.exames.adapters.NavDrawerAdapter;
import pt.pelbelix.exames.analytics.UtilAnalytics;
import pt.pelbelix.exames.datahelper.sqlitehelper.PackSQLiteHelper;
import pt.pelbelix.exames.datahelper.sqlitehelper.SettingSQLiteHelper;
import pt.pelbelix.exames.datahelper.sqlitehelper.UserSH;
import pt.pelbelix.exames.eventbus.SetStateFinishedEvent;
import pt.pelbelix.exames.eventbus.StopDownloadThreadsEvent;
import pt.pelbelix.exames.models.Pack;
import pt.pelbelix.exames.models.User;
import pt.pelbelix.exames.models.navdrawerrow.GeneralRow;
import pt.pelbelix.exames.models.navdrawerrow.NavDrawerRow;
import pt.pelbelix.exames.models.navdrawerrow.ProjectRow;
import pt.pelbelix.exames.utils.CrashLog;
import pt.pelbelix.exames.utils.UtilActionBar;
import pt.pelbelix.exames.utils.UtilNavigation;
import pt.pelbelix.exames.utils.Utils;
import pt.taltero.lib.util.Log;
import pt.taltero.lib.util.UtilFragment;

public class NavDrawerFragment extends Fragment {

	// ** -------- Finals
	
	// [ A ]
	
	public static final int NAVDRAWER_ITEM_INVALID = -1;
	
	// [ B ]
	
	// NavDrawer types
	
	public static final int TYPE_USER = 0;
	public static final int TYPE_COURSE_CLOSED = 1;
	public static final int TYPE_COURSE_OPEN_TOP = 2;
	public static final int TYPE_COURSE_OPEN_GENERAL = 3;
	public static final int TYPE_GENERAL = 4;
	public static final int TYPE_EXIT = 5;
	
	public static final int TYPE_CURRENT_PROJECT_OPEN = 7;
	public static final int TYPE_CURRENT_PROJECT_CLOSED = 8;
	public static final int TYPE_PROJECT = 9;
	
	public static final int TYPE_COUNT = 10;
	
	// General row types
	
    public static final int GENERAL_ROW_EXERCISES = 1;
    public static final int GENERAL_ROW_EXAMS = 2;
    public static final int GENERAL_ROW_SUMMARIES = 3;
    public static final int GENERAL_ROW_HISTORY = 5;
    public static final int GENERAL_ROW_CONTENTS = 5;
    
    // ** -------- Vars
    
    // [ B ]
    
    private int selectedItemType = NAVDRAWER_ITEM_INVALID;
    
    // [ C ]
    
    Pack currentCourse;
    /**
     * Ids of the logged user and the current pack, both reloaded from settings on every
     * updateNavDrawerItems call.
     */
    String currentUser;
    String currentPack;
    
    // [ D ]
    
    private static final String TAG = NavDrawerFragment.class.getSimpleName();
    
    CrashLog log = CrashLog.build(TAG);
	
    // [ P ]
    
    PackSQLiteHelper packHelper;
    
    // [ U ]

    UserSH userHelper;
    /**
     * Null when no user matches currentUser; buildGeneralRows, buildExitRow, logout and
     * selectProject then take it for a user that is not the demo one, with an empty name.
     */
    private User user;
    
    // ** -------- Views
    
    ListView lvItems;
    TextView tvAppVersion;
    
    
    // ** -------- Others
    
    NavDrawerAdapter mAdapter;
    
    // Projects Folder
    
    boolean isProjectsFolderOpen;
    
    // Progress dialog
    
    ProgressDialog logoutProgDialog;
    
    //******************
	// ***** METHODS
	//******************
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
	    // Inflated with no parent, so the layout root's own layout parameters are dropped.
	    View rootView = inflater.inflate(R.layout.fragment_sliding_menu, null);
	    lvItems = (ListView) rootView.findViewById(R.id.lv_items);
	    tvAppVersion = (TextView) rootView.findViewById(R.id.tv_app_version);
	    
	    
	    // Registered here so that SetStateFinishedEvent reaches onEventMainThread while the logout
	    // dialog is up; onDestroy unregisters it.
	    EventBus.getDefault().register(this);
	    
	    return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	    // Creates the adapter and opens the helpers. updateNavDrawerItems dereferences both, so it
	    // must not run before this.
	    initializeStuff();
	}
	
	private void initializeStuff(){
		
		//Adapter
        mAdapter = new NavDrawerAdapter(getActivity(), R.layout.row_nav_drawer_general);
        lvItems.setAdapter(mAdapter);
		lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	selectItem(position);
		    }
		});
		
		// App Version TV
		String version = "Unknown App Version Detected";
		try {
			PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getApplicationContext().getPackageName(), 0);
			// Shows versionName followed by versionCode in parentheses. If the package lookup
			// throws NameNotFoundException, the placeholder text stays.
			version = pinfo.versionName + " (" + pinfo.versionCode + ")";
		} catch (PackageManager.NameNotFoundException e) {}
		
		tvAppVersion.setText(version);
		
		// Projects Row
		isProjectsFolderOpen = false;
		
		// Helpers
		packHelper = new PackSQLiteHelper(getActivity().getApplicationContext());
		userHelper = new UserSH(getActivity().getApplicationContext());
		
		// Opened once here and kept open until onDestroy, so every later rebuild and click can
		// query them.
		openHelpers();
	}
	
	//***************************
	// ***** NAV DRAWER METHODS
	//***************************
	
	/**
	 * Builds the Nav Drawer Rows with the the Normalmode. 
	 */
	public void updateNavDrawerItems(){
	
		log("updateNavDrawerItems()");
		
		// Reads settings first, then clears, then builds, so each call replaces the whole list
		// rather than appending to it.
		getCurrentUserAndPack();
		mAdapter.clear();
		buildNormalNavDrawerItems();
	}
	
	private void getCurrentUserAndPack(){
		// A new settings helper is opened and closed on each call, unlike the pack and user
		// helpers, which stay open.
		SettingSQLiteHelper settingsHelper = new SettingSQLiteHelper(getActivity());
		settingsHelper.open();
		currentUser = settingsHelper.getSettingValue("logged_user");
		currentPack = settingsHelper.getSettingValue("current_pack");
		settingsHelper.close();
	}
	
	private void buildNormalNavDrawerItems(){
		
		log("buildNormalNavDrawerItems()");
		// Must run first, because it sets the user field that buildGeneralRows and buildExitRow
		// read for the demo check. Example: with the folder closed the list has 7 rows (user,
		// current pack, four sections, exit); with the folder open and three user packs that
		// include the current one, it has 9.
		buildUsernameRow();
		
		buildCoursesRows();
		buildGeneralRows();
		buildExitRow();
		
	}
	
	//***************************
	// ***** COURSES ROWS METHODS
	//***************************
	
	private void buildCurrentProjectRow(boolean isFolderOpen){
		// Shows the name from getPack(currentPack) in upper case; the open and closed rows differ
		// only in their row type.
		Pack course = packHelper.getPack(currentPack);
		String courseName = course.getName().toUpperCase();
		int type = -1;
		if(isFolderOpen){
			type = TYPE_CURRENT_PROJECT_OPEN;
		}
		else{
			type = TYPE_CURRENT_PROJECT_CLOSED;
		}
		
		NavDrawerRow row = new NavDrawerRow(courseName, type);
		mAdapter.add(row);
	}
	
	private void buildOtherProjectsRows(){
		if(isProjectsFolderOpen){
			ArrayList<Pack> userPacks = packHelper.getUserPacks(currentUser);
			for(Pack p : userPacks){
				// The current pack already sits in the top row, so it is skipped here. Only the
				// other packs become ProjectRows, each carrying its id for selectProject.
				if(!p.getId().equals(currentPack)){
					String packName = p.getName().toUpperCase();
					ProjectRow row = new ProjectRow(packName, TYPE_PROJECT, p.getId());
					mAdapter.add(row);
				}
				
			}
		}
	}
	
	//***************************
	// ***** NAV DRAWER DEF ROWS METHODS
	//***************************
	
	private void buildUsernameRow(){
		
		user = userHelper.getUser(currentUser);
		
		String username = "";
		if(user != null ){
			username = user.getName();
		}else{
			String msg = "buildUsernameRow() - ERROR, loggedUser is null.";
			// A missing user is reported to Crashlytics as a non-fatal exception, and the row is
			// still added with an empty name, so the user row stays first.
			Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
		}
		
		
		NavDrawerRow row = new NavDrawerRow(username, TYPE_USER);
		mAdapter.add(row);
	}
	
	private void buildCoursesRows(){
		
		if(isProjectsFolderOpen){
			buildOpenCoursesFolderRows();
		}
		else{
			buildCurrentProjectRow(false);
		}
		
		
	}
	
	private void buildOpenCoursesFolderRows(){
		buildCurrentProjectRow(true);
		buildOtherProjectsRows();
	}
	
	private void buildGeneralRows(){
		buidGeneralRow("EXERCÍCIOS", GENERAL_ROW_EXERCISES, R.drawable.nav_drawer_exerc_icon_selector);
		buidGeneralRow("PROVAS", GENERAL_ROW_EXAMS, R.drawable.nav_drawer_exams_icon_selector);
		buidGeneralRow("RESUMOS", GENERAL_ROW_SUMMARIES, R.drawable.nav_drawer_summ_icon_selector);
		// The demo user sees the history slot labelled as products, and selectGeneralRow sends
		// that slot to the pack info screen for that user.
		if(user != null && user.getUsername().equals("demo@publisher.example")){
			buidGeneralRow("PRODUTOS", GENERAL_ROW_HISTORY, R.drawable.nav_drawer_summ_icon_selector);
		}else{
			buidGeneralRow("HISTÓRICO", GENERAL_ROW_HISTORY, R.drawable.nav_drawer_hist_icon_selector);
		}
        
	}
	
	private void buidGeneralRow(String name, int generalType, int iconResId){
		GeneralRow row = new GeneralRow(name, TYPE_GENERAL, generalType, iconResId);
        // A row starts selected only when selectedItemType equals its general type. With the
        // initial NAVDRAWER_ITEM_INVALID none does, and setSelectedGeneralRow sets the flags
        // afterwards.
        if(selectedItemType == generalType){
        	row.isSelected = true;
        }
        mAdapter.add(row);
	}
	
	private void buildExitRow(){
		NavDrawerRow row;
		// The demo user gets an end-demo label; both labels lead to the same logout confirmation.
		if(user != null && user.getUsername().equals("demo@publisher.example")){
			row = new NavDrawerRow("TERMINAR DEMO", TYPE_EXIT);
		}else{
			row = new NavDrawerRow("SAIR", TYPE_EXIT);
		}
		mAdapter.add(row);
	}
	
	//***************************
	// ***** OPEN PROJECTS METHODS
	//***************************
	
	private void projectOpenClicked(){
		// Collapses the folder by rebuilding the list, then clears the back stack before starting
		// the dashboard.
		closeCoursesFolder();
		UtilFragment.clearBackStack(getActivity());
		UtilNavigation.startDashboardFragment(getActivity());
	}
	
	//***************************
	// ***** CLICK LOGIC
	//***************************
	
	private void selectItem(int position) {
		Log.i(TAG + "selectItem() - item selected: " + position);
		NavDrawerRow row = mAdapter.getItem(position);
		// Only the closed current-pack row keeps the drawer open, because its click expands the
		// folder in place. Every other handled type, and any unhandled one such as the user row,
		// toggles the drawer after the action.
		boolean closeNavDrawer = true;
		switch(row.type){
		case TYPE_GENERAL:
			// Open the section of the selected general row
			selectGeneralRow(position);
			break;
		case TYPE_CURRENT_PROJECT_OPEN:
			// User clicked the project that is on top.
			projectOpenClicked();
			break;
		case TYPE_CURRENT_PROJECT_CLOSED:
			// User clicked to open the projects folder
			openCoursesFolder();
			closeNavDrawer = false;
			break;
		case TYPE_PROJECT:
			// User click a row while the projects folder is open.
			selectProject(position);
			break;
		case TYPE_EXIT:
			showLogoutConfirmation();
			break;
		}
		if(closeNavDrawer){
			Utils.toggleNavDrawer(getActivity());
		}
	}
	
	private void showLogoutConfirmation(){
		// Build action - final decisions
		DialogInterface.OnClickListener yesButtonClicked = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        logout();
		    }
		};	
		DialogInterface.OnClickListener noButtonClicked = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	// Cancel the dialog.
		    	dialog.cancel();
		    }
		};

		// Sim runs logout and Não cancels the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Logout")
		       .setMessage("Tens a certeza que queres sair da aplicação?")
		       .setPositiveButton("Sim", yesButtonClicked)
		       .setNegativeButton("Não", noButtonClicked);
		builder.show();
	}
	
	private void logout(){
		
		// Show progress dialog and send tracker events
		logoutProgDialog = new ProgressDialog(getActivity());
		logoutProgDialog.setMessage("A sair, aguarde por favor.");
		// Not cancelable, so it stays on screen until onEventMainThread dismisses it when
		// SetStateFinishedEvent arrives.
		logoutProgDialog.setCancelable(false);
		logoutProgDialog.show();
		String category = "Auth";
		String action = "logout";
		// Analytics and tracking get the username, or an empty string when no user was loaded.
		UtilAnalytics.sendEvent(getActivity(), category, action, user != null ? user.getUsername() : "");
		PEApp.trackAction(getActivity().getApplicationContext(), category , action , user != null ? user.getUsername() : "");
		// Log out the user
		Utils.logout(getActivity().getApplication(), getActivity().getApplicationContext());
			
	}
	
	/**
	 * EventBus delivers this on the main thread, where the dialog can be dismissed and the next
	 * activity started. The null check covers an event that arrives when this fragment showed no
	 * logout dialog.
	 */
	public void onEventMainThread(SetStateFinishedEvent event) {
		
		log.i("onEvent(SetStateFinishedEvent) - hiding dialog and sending to the LoginActivity");
		
		if(logoutProgDialog != null){
			logoutProgDialog.dismiss();
		}
		Utils.goToLogoutActivityClearBackstack(getActivity());
	}
	
	//***************************
	// ***** FOLDERS METHODS
	//***************************

	private void openCoursesFolder(){
		log("openCoursesFolder()");
		// Setting the flag before the rebuild makes buildCoursesRows expand the current pack into
		// the folder rows.
		isProjectsFolderOpen = true;
		updateNavDrawerItems();
	}
	
	private void closeCoursesFolder(){
		log("closeCoursesFolder()");
		isProjectsFolderOpen = false;
		updateNavDrawerItems();
	}
	
	//*****************************
	// ***** CHOSEN A NEW PROJECT
	//*****************************
	
	private void selectProject(int position){
		
		ProjectRow courseRow = (ProjectRow) mAdapter.getItem(position);
		// Posts StopDownloadThreadsEvent before the pack changes, then saves the new pack id.
		log("selectProject() - selected row of courseid: " + courseRow.courseId);
		// Stop the running download threads
		EventBus.getDefault().post(new StopDownloadThreadsEvent());
		// Save the chosen pack in the settings
		saveNewChosenPackInSettings(courseRow.courseId);	
		// The setting is saved before updateNavDrawerItems because that rebuild reloads
		// currentPack from settings; if it were saved afterwards, the list would still show the
		// old pack.
		currentPack = courseRow.courseId;
		
		isProjectsFolderOpen = false;
		updateNavDrawerItems();
		
		Pack pack = packHelper.getPack(currentPack);
		String currProjName = pack.getName().toUpperCase();
		UtilActionBar.setActionBarTitle(getActivity(), currProjName);
		
		// Sends the "change pack" analytics event
		String category = pack.getName();
		String action = "change_pack";
		UtilAnalytics.sendEvent(getActivity(), category, action , user != null ? user.getUsername() : "");
		PEApp.trackAction(getActivity().getApplicationContext(), category , action , user != null ? user.getUsername() : "");
		
		
		// Starts LoadingPackActivity and finishes the host activity, so the new pack is loaded
		// from a fresh start.
		Intent intent = LoadingPackActivity.getIntent(getActivity(), true);
		startActivity(intent);	
		
		// Finish this activity
		getActivity().finish();
	}
	
	private void saveNewChosenPackInSettings(String courseId){
		SettingSQLiteHelper settingsHelper = new SettingSQLiteHelper(getActivity());
		settingsHelper.open();
		// Writes the current_pack key that getCurrentUserAndPack reads back.
		settingsHelper.setSetting("current_pack", courseId);
		settingsHelper.close();
	}
	
	private void debugSelectProject(int projServerId){
		log("debugSelectProject()");
		Pack pack = packHelper.getPack(currentPack);
		pack.show();
	}
	
	//**********************************
	// ***** GENERAL SELECTIONS METHODS
	//**********************************
	
	private void selectGeneralRow(int position){
		
		log.i("selectGeneralRow() - position: " + position);
		GeneralRow row = (GeneralRow) mAdapter.getItem(position);
		// The history slot has two destinations: the pack info screen for the demo user, and the
		// history tabs for anyone else, including a null user.
		switch(row.generalType){
		case GENERAL_ROW_EXERCISES:
			// Start the exercises fragment with a cleared back stack
			startExercisesBuildFragment();
			break;
		case GENERAL_ROW_EXAMS:
			// Start the exams fragment with a cleared back stack
			startExamsFragment();
			break;
		case GENERAL_ROW_SUMMARIES:
			startSummariesFragment();
			break;
		case GENERAL_ROW_HISTORY:
			if(user != null && user.getUsername().equals("demo@publisher.example")){
				startPackInfoFragment();
			}else{
				startHistoryTabsFragment();	
			}
			
			break;
		}
	}
	
	private void startHistoryTabsFragment(){
		// Each section starter clears the back stack before starting its fragment.
		UtilFragment.clearBackStack(getActivity());
		UtilNavigation.startHistoryTabsFragment(getActivity());
	}

	private void startExercisesBuildFragment(){
		UtilFragment.clearBackStack(getActivity());
		UtilNavigation.startExerciseBuildFragment(getActivity());
	}
	
	private void startExamsFragment(){
		UtilFragment.clearBackStack(getActivity());
		UtilNavigation.startExamsFragment(getActivity());
	}
	
	private void startSummariesFragment(){
		UtilFragment.clearBackStack(getActivity());
		UtilNavigation.startSummariesFragment(getActivity());
	}
	
	private void startPackInfoFragment(){
		UtilFragment.clearBackStack(getActivity());
		UtilNavigation.startPackInfoFragment(getActivity());
	}
	
	//***************************
	// ***** LIFECYCLE METHODS
	//***************************
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the helpers opened in onActivityCreated and unregisters from the bus joined in
		// onCreateView.
		closeHelpers();
		EventBus.getDefault().unregister(this);
	}
	
	//***************************
	// ***** UTIL METHODS
	//***************************
	
	private void openHelpers(){
		packHelper.open();
		userHelper.open();
	}
	
	private void closeHelpers(){
		packHelper.close();
		userHelper.close();
	}
	
	private void log(String msg){
		log.i(msg);
	}
	
	private void loge(String msg){
		log.e(msg);
	}
	
	/**
	 * Sets the selected related general row depending off the sent general type
	 */
    public void setSelectedGeneralRow(int generalTypeToSelect){
    	
    	// Unselects every general row, then selects each one whose generalType matches, and leaves
    	// other row types alone. Example: passing GENERAL_ROW_EXAMS leaves only the PROVAS row
    	// selected.
    	for(int i = 0; i < mAdapter.getCount(); i++){
    		
    		NavDrawerRow row = mAdapter.getItem(i);
    		if(row.type == NavDrawerFragment.TYPE_GENERAL){
    			
    			GeneralRow genRow = (GeneralRow) row;
    			genRow.isSelected = false;
    			if(genRow.generalType == generalTypeToSelect){
    				genRow.isSelected = true;
    			}
    			
    		}
    		
    	}
    	
    	// Redraws the list so the changed isSelected flags show.
    	mAdapter.notifyDataSetChanged();
    	
    }
	
}
