/*
 * Shows one of three loading screens (no connection, connecting or downloading) over an inflated
 * background, chosen by the screen type passed to newInstance. onCreate reads that type from the
 * arguments. onCreateView looks up the views, inflates the background into its frame, starts the
 * spinning loader animation and then makes the matching screen visible. setMessage changes the
 * connecting text once the view exists.
 */
package pt.pelbelix.exames.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pt.pelbelix.exames.R;
import pt.pelbelix.exames.utils.CrashLog;
import pt.taltero.lib.interfaces.ResumableFragment;
import pt.taltero.lib.util.Log;
import pt.taltero.lib.util.views.ViewInitializer;

public class LoadingFragment extends Fragment implements ResumableFragment{

	// ** -------- Finals
	
	private static final String TAG = "LoadingFragment - ";
	
	// ** -------- Views
	
	// Background 
	FrameLayout flBackground;
	
	// No Connection Screen
	LinearLayout llNoConnection;
	TextView btnTryAgainConnection;
	
	// Connecting Screen
	LinearLayout llConnecting;
	ImageView ivSpinningLoader;
	TextView tvMessage;
	
	// Downloading Screen
	LinearLayout llDownloading;
	
	// ** -------- Others
	
	CrashLog log = CrashLog.build(LoadingFragment.class.getSimpleName());
	
	/**
	 * Screen selector read from the arguments: 0 is no connection, 1 is connecting, 2 is
	 * downloading, and -1 means the argument was absent.
	 */
	int screenType;
	
	// ** -------- Methods
	
	public static LoadingFragment newInstance(int screenType){
		LoadingFragment f = new LoadingFragment();
		Bundle b = new Bundle();
		b.putInt("loadingScreenType", screenType);
		f.setArguments(b);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The default of -1 falls into the default branch of setStuff, which logs an error and
		// shows no screen.
		screenType = getArguments().getInt("loadingScreenType", -1);
		log.i("onCreate() - screenType: " + screenType);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_loading, container, false);
        
        initializeStuff(rootView);
        setStuff();
        
        return rootView;
	}
	
	private void initializeStuff(View rootView){
		
		// Views
		ViewInitializer vInit = new ViewInitializer(rootView); 
		flBackground = (FrameLayout) vInit.get(R.id.fl_background);
		llNoConnection = (LinearLayout) vInit.get(R.id.layout_no_connection);
		btnTryAgainConnection = (TextView) vInit.get(R.id.btn_try_again_connection);
		// The retry button only logs the press; it starts no reconnect here.
		btnTryAgainConnection.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i(TAG + "Try Again Connection button pressed!");
			}

        });
		
		llConnecting = (LinearLayout) vInit.get(R.id.layout_connecting);
		ivSpinningLoader = (ImageView) vInit.get(R.id.iv_spinning_loader); 
		tvMessage = (TextView) vInit.get(R.id.tv_message);
		
		llDownloading = (LinearLayout) vInit.get(R.id.layout_downloading); 
		
        // Inflate background 
        inflateBackground();
        
        // Start the spinning loader
        startLoader();
	}
	
	public void setMessage(String message){
		// tvMessage is null until onCreateView has run, so an earlier call is ignored rather than
		// failing.
		if(tvMessage != null){
			tvMessage.setText(message);
		}
	}
	
	private void inflateBackground(){
        Log.i(TAG + "inflateBackground()");
        LayoutInflater inflater = (LayoutInflater) 
                     getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, the inflated background is added straight into
        // flBackground.
        inflater.inflate(R.layout.background, flBackground , true);
	}
	
	private void startLoader(){
		// The value is the literal true, so the loader is started on every screen type, not only
		// on the connecting one.
		boolean startLoading = true;
		showLoader(getActivity().getApplicationContext(), startLoading, ivSpinningLoader);
	}

	private void startLoaderAnimation(Context appContext, ImageView loader){
		final Animation animation = AnimationUtils.loadAnimation(appContext, R.anim.action_bar_loader_one_circle); // create the animation
		animation.setInterpolator(new LinearInterpolator());
		// One cycle of the animation lasts 3000 ms and restarts from its beginning without end;
		// the linear interpolator keeps its pace even.
		animation.setDuration(3000);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.RESTART);
		loader.startAnimation(animation);
	}
	
	private void showLoader(Context appContext, boolean isLoading, ImageView loader){
		// Passing false stops the loader by clearing its animation.
		if(isLoading){
			startLoaderAnimation(appContext, loader);
		}
		else{
			loader.clearAnimation();
		}
	}
	
	private void setStuff(){
		// One layout is made visible per fragment. For example, screenType 2 shows llDownloading
		// and leaves the other two as the layout defines them.
		switch(screenType){
		case 0:
			showNoConnectionScreen();
			break;
		case 1:
			showConnectingScreen();
			break;
		case 2:
			showDownloadingScreen();
		break;
		default:
			log.e("setStuff() - Error, screenType value:\"" + screenType + "\" didnt enter the switch.");
			break;
		}
	}
	
	private void showNoConnectionScreen() {
		Log.i(TAG + "showNoConnectionScreen()");
		llNoConnection.setVisibility(View.VISIBLE);	
	}
	
	private void showConnectingScreen() {
		Log.i(TAG + "showConnectingScreen()");
		llConnecting.setVisibility(View.VISIBLE);
	}

	private void showDownloadingScreen() {
		Log.i(TAG + "showDownloadingScreen()");
		llDownloading.setVisibility(View.VISIBLE);
	}

	//************************
	// ***** LIFECYCLE METHODS
	//************************
	
	@Override
	public void onResumeFragment() {
		
	}

}
