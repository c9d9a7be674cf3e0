/*
 * Runs the login screen. onCreate picks a phone or tablet layout, binds the views, reads the
 * intent extras, and either keeps the user here or sends a stored user on to pack choice or pack
 * loading. A login goes through AuthManager.connect, whose token is saved and passed to an authz
 * request. As the RequestableForString listener, the activity then reacts to each task id in
 * onDownloadStart, onDownloadedData and onDownloadError. After a successful authz or login
 * response, it reads current_token from settings and requests user data, then checks the user's
 * packs, requests the state (the demo account skips this) and registers the device before opening
 * ChoosePackActivity. settingsHelper is opened in initializeStuff, closed in onDestroy, and shared
 * by the response handlers in between.
 */
package pt.pelbelix.exames.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

import org.jboss.aerogear.android.core.Callback;
import org.json.JSONException;
import org.json.JSONObject;
import org.keyczar.Encrypter;
import org.keyczar.exceptions.KeyczarException;

import pt.pelbelix.exames.AuthManager;
import pt.pelbelix.exames.PEApp;
import pt.pelbelix.exames.R;
import pt.pelbelix.exames.adapters.SliderTutorialPagerAdapter;
import pt.pelbelix.exames.analytics.UtilAnalytics;
import pt.pelbelix.exames.datahelper.sqlitehelper.PackSQLiteHelper;
import pt.pelbelix.exames.datahelper.sqlitehelper.SettingSQLiteHelper;
import pt.pelbelix.exames.datahelper.sqlitehelper.UserSH;
import pt.pelbelix.exames.models.Pack;
import pt.pelbelix.exames.models.User;
import pt.pelbelix.exames.models.utils.CurrentUserPack;
import pt.pelbelix.exames.utils.CrashLog;
import pt.pelbelix.exames.utils.Utils;
import pt.pelbelix.exames.utils.keyczar.AndroidKeyczarReader;
import pt.pelbelix.exames.webservice.JacksonResult;
import pt.pelbelix.exames.webservice.RequestTaskJackson;
import pt.pelbelix.exames.webservice.Requests;
import pt.taltero.lib.util.UtilScreenSizes;
import pt.taltero.lib.util.UtilViews;
import pt.taltero.lib.views.FontTextView;
import pt.taltero.mvlib.util.ActivityUtil;
import pt.taltero.mvtracking.MVTracking;

public class LoginActivity extends Activity implements RequestTaskJackson.RequestableForString {
	private static final String TAG = "LoginActivity";
	private static final String CONTACTS_URL = "http://www.support-portal.example/Apoio-ao-Cliente/apoioaocliente.html";
	private CrashLog log = CrashLog.build(LoginActivity.class.getSimpleName());

	public static final String EXTRA_FROM_LOGOUT = "FROM_LOGOUT";
	public static final String EXTRA_FROM_INSIDE = "FROM_INSIDE";
	/**
	 * recoverPasswordBtnClicked flips this and a successful recover response resets it; while it
	 * is true the password field is hidden and the enter button reads "Recuperar password".
	 */
	boolean is_recover_mode = false;
	/**
	 * Both come from the intent extras, but setStuff shows the dialog only when no user is stored.
	 */
	boolean showLogoutDialog = false;
	String logoutMsg;
	/**
	 * When true, onCreate sends the user to LogoutActivity with a cleared back stack and finishes
	 * this screen.
	 */
	boolean fromLogout = false;
	/**
	 * When true, an ACTION_VIEW launch does not start the Keycloak login on its own.
	 */
	boolean fromInside = false;
	/**
	 * username and encryptedPassword go into the user data request. token is read from settings by
	 * the authz and login handlers and reused for the state and device requests.
	 */
	private String encryptedPassword;
	private String username;
	private String token;
	@InjectView(R.id.progressBar)
	ProgressBar progressBar;
	@InjectView(R.id.et_password)
	EditText etPassword;
	@InjectView(R.id.tv_login_error_message)
	TextView tvLoginErrorMessage;
	@InjectView(R.id.btn_enter)
	TextView btnEnter;
	@InjectView(R.id.btn_recover_password)
	TextView tvRecoverPassword;

	@InjectView(R.id.actv_username)
	AutoCompleteTextView actvUsername;

	@InjectView(R.id.slider_tutorial)
	ViewPager sliderTutorial;
	@InjectView(R.id.slider_tutorial_indicator)
	CirclePageIndicator sliderTutIndicator;
	/**
	 * Built in initializeCrypter from the "keys" resources; if reading them fails it stays null,
	 * and encryptPassword then lands in its catch and returns "".
	 */
	Encrypter mCrypter;
	SettingSQLiteHelper settingsHelper;
	SliderTutorialPagerAdapter sliderTutAdapter;
	TextView btnTry;
	LinearLayout llCreateAccount;
	LinearLayout llEditTexts;
	/**
	 * MODE_MAIN shows only the try button; MODE_LOGIN shows the form and the create-account block.
	 * onBackPressed reads it to decide whether back leaves the screen.
	 */
	int mode = MODE_MAIN;
	private static final int MODE_MAIN = 1;
	private static final int MODE_LOGIN = 2;
	/**
	 * Set once in onCreate. Besides choosing the layout, it decides whether cleanErrors hides the
	 * error text with GONE or INVISIBLE.
	 */
	boolean isPhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//set layout as phone or tablet
		isPhone = !UtilScreenSizes.isTablet(getApplicationContext());
		if (isPhone) {
			setContentView(R.layout.activity_login_phone);
		} else  {
			setContentView(R.layout.activity_login);
		}
		ButterKnife.inject(this);

		log.i("onCreate()");

		Utils.startCrashlytics(this);
		CurrentUserPack cup = Utils.getCurrentUserPack(this);
		// getCurrentUserPack may return null here, so the crash report keys are set only when a
		// pack record exists.
		if (cup != null) {
			Crashlytics.setString("current_pack", cup.packId);
			Crashlytics.setString("user_id", cup.userId);
		}

		MVTracking.getInstance(getApplicationContext()).register_user(getApplicationContext(),PEApp.getMVTrackingRegister());

		//get extras from the calling component, e.g. to show a "you were logged out" dialog
		Bundle extras = getIntent().getExtras();
        if (extras != null) {
            showLogoutDialog = extras.getBoolean("showLogoutDialog");
            log.i("onCreate() - showLogoutDialog: " + showLogoutDialog);
            logoutMsg = extras.getString("logoutMsg");
            log.i("onCreate() - logoutMsg: " + logoutMsg);
			fromLogout = extras.getBoolean(EXTRA_FROM_LOGOUT, false);
			fromInside = extras.getBoolean(EXTRA_FROM_INSIDE, false);
        }

		//initialize objects
		initializeStuff();
		setStuff();

		// These views are looked up by hand rather than injected, and they must be assigned before
		// changeMode below touches their visibility.
		llCreateAccount = (LinearLayout) findViewById(R.id.layout_create_account);
		llEditTexts = (LinearLayout) findViewById(R.id.ll_form);
		btnTry = (FontTextView) findViewById(R.id.btn_try);
		btnTry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The trial request reports back through the same listener callbacks as the other
				// requests; the progress spinner replaces the enter button while it runs.
				RequestTaskJackson request = Requests.getAuthzTrialRequest(LoginActivity.this, LoginActivity.this);
				request.execute();
				enableProgress();
			}
		});
		changeMode(MODE_MAIN);

		// A connect with empty callbacks is made before moving to LogoutActivity; the cleared back
		// stack keeps the user from returning here with back.
		if (fromLogout) {
			AuthManager.connect(this, new Callback() {
				@Override
				public void onSuccess(Object o) {
				}

				@Override
				public void onFailure(Exception e) {

				}
			});
			ActivityUtil.startActivityAndClearBackStack(this, LogoutActivity.class);
			finish();
		}

		Intent intent = getIntent();
		// An ACTION_VIEW launch starts the Keycloak login straight away, unless the caller set
		// EXTRA_FROM_INSIDE.
		if (!fromInside && Intent.ACTION_VIEW.equals(intent.getAction())) {
			callKeycloakLogin();
		}
    }

	/**
	 * Each known mode sets the visibility of all three views; any other value only updates the
	 * field.
	 */
	private void changeMode(int mode) {
		this.mode = mode;
		switch (mode) {
			case MODE_MAIN:
				llEditTexts.setVisibility(View.GONE);
				btnTry.setVisibility(View.VISIBLE);
				llCreateAccount.setVisibility(View.GONE);
				break;
			case MODE_LOGIN:
				llEditTexts.setVisibility(View.VISIBLE);
				btnTry.setVisibility(View.GONE);
				llCreateAccount.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * The settings helper is created and opened before anything else reads settings, and the
	 * progress bar starts hidden.
	 */
	private void initializeStuff() {
		startSliderTutorial();
		etPassword.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean done = false;
				// Only the key-down of ENTER triggers the login, so one press runs it once rather
				// than also on key-up; returning true consumes that event.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					log.i("done button pressed!");
					enterButtonPressed(null);
					done = true;
				}
				return done;
			}
		});
		settingsHelper = new SettingSQLiteHelper(getApplicationContext());
		openHelpers();
		initializeCrypter();
		disableProgress();
	}

	/**
	 * Feeds four tour images to the pager. The dot radius is converted from a dp dimension to
	 * pixels, and 0x33FFFFFF is ARGB white at alpha 0x33, about 20% opacity, for the unselected
	 * dots.
	 */
	private void startSliderTutorial() {
		ArrayList<Integer> tutorialImages = new ArrayList<>();
		tutorialImages.add(R.drawable.img_tour_01);
		tutorialImages.add(R.drawable.img_tour_02);
		tutorialImages.add(R.drawable.img_tour_03);
		tutorialImages.add(R.drawable.img_tour_04);

		sliderTutAdapter = new SliderTutorialPagerAdapter(getApplicationContext(), tutorialImages);
		sliderTutorial.setAdapter(sliderTutAdapter);

		int tutorialIndicatorRadius = UtilViews.getPxFromDpDimens(getApplicationContext(), R.dimen.sliderTutorialNavDotsRadius);
		sliderTutIndicator.setRadius(tutorialIndicatorRadius);
		sliderTutIndicator.setPageColor(0x33FFFFFF);
		sliderTutIndicator.setStrokeWidth(0.0f);

		// The adapter is set on the pager first, because the indicator takes its pages from the
		// pager's adapter.
		sliderTutIndicator.setViewPager(sliderTutorial);
	}

	private void initializeCrypter() {
		try {
			AndroidKeyczarReader mReader = new AndroidKeyczarReader(getResources(), "keys");
			mCrypter = new Encrypter(mReader);
		} catch (KeyczarException e) {
			// A failure is only logged, which leaves mCrypter null.
			log.e("initializeCrypter() - ERROR, exception: " + e.toString());
		}
	}

	/**
	 * Bound to btn_enter, and also called with a null view from the password field's enter key. It
	 * disconnects first so that connect starts a fresh login. Both branches of the isConnected
	 * check call callKeycloakLogin, so the outcome does not depend on that check. Exceptions are
	 * logged only, and the user sees no message.
	 */
	@OnClick(R.id.btn_enter)
	public void enterButtonPressed(View v) {
		Log.d(TAG, "enterButtonPressed: Start");
		/*
			1. disconnect any existing session
			2. call keycloakLogin
			3a. call getAuthzRequest if successful
			3b. clear session if it fails and user needs to login again
		 */

		Log.d(TAG, "enterButtonPressed: AuthManager.isConnected(): " + AuthManager.isConnected());
		try {
			AuthManager.disconnect();
			if (!AuthManager.isConnected()) {
				Log.d(TAG, "enterButtonPressed: Not connected");
				try {
					callKeycloakLogin();

				} catch (Exception e) {
					Log.e(TAG, "onClick: " + e.getLocalizedMessage(), e);
				}

			} else {
				callKeycloakLogin();
			}
		} catch (Exception e) {
			Log.e(TAG, "onClick: " + e.getLocalizedMessage(), e);
		}

	}

	/**
	 * On success, the token is saved and the authz request starts; onDownloadStart's log names
	 * that task 114. On failure, the handling depends on the exception's localized message text.
	 * "not_allowed" disconnects the session, "dialog_dismissed" is ignored silently, and any other
	 * failure is sent to Crashlytics.
	 */
	private void callKeycloakLogin() {
		AuthManager.connect(LoginActivity.this, new Callback() {
			@Override
			public void onSuccess(Object o) {
				// The token from the callback is stored under "keycloak_token" before the authz
				// request goes out. settingsHelper is opened and closed around this write; the
				// database counts its opens, so the one made in onCreate stays open.
				String keyCloakToken = o.toString();
				Log.d(TAG, "onSuccess: keyCloakToken received");
				settingsHelper.open();
				settingsHelper.setSetting("keycloak_token", keyCloakToken);
				settingsHelper.close();
				RequestTaskJackson request = Requests.getAuthzRequest(LoginActivity.this, LoginActivity.this, keyCloakToken);
				request.execute();
				enableProgress();
			}

			@Override
			public void onFailure(Exception e) {
				Log.e(TAG, "onFailure: " + e.getLocalizedMessage());
				if ("not_allowed".equals(e.getLocalizedMessage())) {
					AuthManager.disconnect();
				} else if (!"dialog_dismissed".equals(e.getLocalizedMessage())) {
					Crashlytics.logException(e);
				}
			}
		});
	}

	/**
	 * Returns "" when encryption fails for any reason. The crash report carries only the password
	 * length, or the word "null", for example "password size: 3" for a three-character password,
	 * and never the password itself.
	 */
	private String encryptPassword(String password) {

		String encryptedPassword= "";
		try {
			encryptedPassword = mCrypter.encrypt(password);
		} catch (Exception e) {
			String passwordSize = "null";
			if(password!=null) {
				passwordSize = password.length() + "";
			}
			String msg = "encryptPassword() - ERROR, Exception thrown : " + e.toString() + " password size: " + passwordSize;
			Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
		}
		return encryptedPassword;
	}

	@OnClick(R.id.btn_recover_password)
	public void recoverPasswordBtnClicked(View v) {
		log.i("Pressionado o \"Recuperar password\".");
		if(!is_recover_mode) {
			etPassword.setVisibility(View.GONE);
			btnEnter.setText("Recuperar password");
			tvRecoverPassword.setText("Voltar ao login");
			UtilAnalytics.sendScreenView(this, "RecoverPassword");
			PEApp.trackScreen(getApplicationContext(), "RecoverPassword");
			is_recover_mode = true;
		} else {
			etPassword.setVisibility(View.VISIBLE);
			btnEnter.setText("Entrar");
			tvRecoverPassword.setText("Recuperar password");
			UtilAnalytics.sendScreenView(this, "Login");
			PEApp.trackScreen(getApplicationContext(), "Login");
			is_recover_mode = false;
		}
		cleanErrors();

	}

	@OnClick(R.id.btn_contact)
	public void contactBtnClicked(View v) {

		log.i("contactBtnClicked()");

		// Creates an intent to be able to open a browser to show contact info
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(CONTACTS_URL));
		startActivity(browserIntent);
	}

	/**
	 * Chooses where to go from the stored user and pack. With no user, the screen stays and may
	 * show the logout dialog. A user without a pack goes to ChoosePackActivity, and a user with a
	 * pack goes to LoadingPackActivity. This screen is not finished in either case.
	 */
	private void setStuff() {
		setAutocomplete();
		CurrentUserPack cup = Utils.getCurrentUserPack(getApplicationContext());
		if (cup.userId == null) {
			UtilAnalytics.sendScreenView(this, "Login");
			PEApp.trackScreen(getApplicationContext(), "Login");

			//no user stored: stay on the login screen, and if showLogoutDialog == true,
			//show a dialog telling the user why the past session ended
			if(showLogoutDialog) {
				Utils.showOkDialog(this, "Login noutro dispositivo",
						logoutMsg, "OK");
			}
			return;
		} else  {
			if(cup.packId == null) {
				Intent choosePackIntent = ChoosePackActivity.getIntent(this, true);
				startActivity(choosePackIntent);
				return;
			} else {
				Intent intent = LoadingPackActivity.getIntent(this, true);
				startActivity(intent);
				return;
			}
		}
	}

	private void setTestCredentials() {
		String username = "tester@app.example";
		String password = "test-password";
		actvUsername.setText(username);
		etPassword.setText(password);
	}

	private void setAutocomplete() {
		ArrayList<String> usernames = getAllUsernames();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.row_autocomplete,usernames);
		actvUsername.setAdapter(adapter);
		actvUsername.setThreshold(1); // Number of chars typed before suggestion starts
	}

	/**
	 * Returns one username per stored user, in the order getAllUsers gives them, without removing
	 * duplicates. The helper is closed before the loop because the list is already in memory.
	 */
	private ArrayList<String> getAllUsernames() {
		ArrayList<String> usernames = new ArrayList<String>();
		UserSH userHelper = new UserSH(getApplicationContext());
		userHelper.open();
		ArrayList<User> users = userHelper.getAllUsers();
		userHelper.close();
		for (User user : users) {
			usernames.add(user.getUsername());
		}
		return usernames;
	}

	@Override
	public void onDownloadStart(int asyncTaskID) {
		switch(asyncTaskID) {
			case 100:
				log.i("onDownloadStart() - starting login request...");
				enableProgress();
				break;
			case 110:
				log.i("onDownloadStart() - TASK_WWW_GET_STATE");
				break;
			case 101:
				log.i("onDownloadStart() - starting user data request...");
				enableProgress();
				break;
			case 112:
				log.i("onDownloadStart() - starting recover pw request...");
				enableProgress();
				break;
			case 109:
				log.i("onDownloadStart() - TASK_WWW_SET_DEVICE");
				break;
			case 114:
				log.i("onDownloadStart() - starting authz request...");
				enableProgress();
				break;
		}
	}

	@Override
	public void onProgressUpdate(int asyncTaskID, String str) {

	}

	@Override
	public void onDownloadedData(int taskId, JacksonResult jacksonResult) {
		switch(taskId) {
			case 100:
				treatLoginResponse(jacksonResult);
				break;
			case 110:
				treatGetStateResponse(jacksonResult);
				break;
			case 101:
				treatUserDataResponse(jacksonResult);
				break;
			case 112:
				treatRecoverResponse(jacksonResult);
				disableProgress();
				break;
			case 109:
				treatSetDeviceResponse(jacksonResult);
				break;
			case 114:
			case 116:
				treatAuthzResponse(jacksonResult);
				break;
		}
	}

	/**
	 * A non-200 status shows "Dados inválidos" with red fields. On 200, the token comes from the
	 * current_token setting, not from the result. A null or empty token ends with an error dialog,
	 * while a usable one starts the user data request and records a login event. For example, a
	 * status of 401 takes the first branch and the chain stops there.
	 */
	private void treatAuthzResponse(JacksonResult result) {
		String M = "treatAuthzResponse";
		if (result.getStatusCode() != 200) {
			Log.e(TAG, M + ": " + "receivedLoginResponse() - There was an error with the login: " + result.getStatusCode());
			showInvalidLoginMessage("Dados inválidos");
			disableProgress();
		} else {
			token = settingsHelper.getSettingValue("current_token");
			log.i("receivedLoginResponse() - token received: " + (token != null && !token.equals("")));
			//if token is not null, nor empty
			if(token!= null && !token.equals("") ) {
				//Make a User data request with the important user information
				//it gets from this login request
				RequestTaskJackson request;
				request = Requests.getUserDataRequest(this, this, token, username, encryptedPassword);
				request.execute();
				UtilAnalytics.sendEvent(this, "Auth", "login", username);
				PEApp.trackAction(getApplicationContext(), "Auth", "login", username);
			} else {
				Utils.showOkDialog(this, "",
						"Aconteceu um erro ao efetuar o login. Tenta mais tarde.",
						"Fechar");
				log.e("onDownloadedData() - ERROR, token is null or empty, will return.");
				disableProgress();
			}
		}
	}

	/**
	 * Does the same for task 100 as treatAuthzResponse does for 114 and 116: on a non-200 status
	 * it marks the fields invalid, and on 200 it reads current_token from settings and requests
	 * user data if the token is non-empty.
	 */
	private void treatLoginResponse(JacksonResult jacksonResult) {
		if (jacksonResult.getStatusCode() != 200) {
			log.i("receivedLoginResponse() - There was an error with the login.");
			showInvalidLoginMessage("Dados inválidos");
			disableProgress();
		} else {
			token = settingsHelper.getSettingValue("current_token");
			log.i("receivedLoginResponse() - token received: " + (token != null && !token.equals("")));


			//if token is not null, nor empty
			if(token!= null && !token.equals("") ) {
				//Make a User data request with the important user information
				//it gets from this login request
				RequestTaskJackson request = Requests.getUserDataRequest(this, this, token, username, encryptedPassword);
				request.execute();
				UtilAnalytics.sendEvent(this, "Auth", "login", username);
				PEApp.trackAction(getApplicationContext(), "Auth", "login", username);
			} else {
				Utils.showOkDialog(this, "",
						"Aconteceu um erro ao efetuar o login. Tenta mais tarde.",
						"Fechar");
				log.e("onDownloadedData() - ERROR, token is null or empty, will return.");
				disableProgress();
			}
		}
	}

	/**
	 * The spinner is hidden by the caller for both outcomes. On success, the login layout is
	 * restored exactly as the second branch of recoverPasswordBtnClicked does, and recover mode
	 * ends.
	 */
	private void treatRecoverResponse(JacksonResult jacksonResult) {
		if (jacksonResult.getStatusCode() != 200) {
			showInvalidLoginMessage("Erro ao recuperar a password");
		} else {
			Utils.showOkDialog(this, "Recuperar password", "Password recuperada com sucesso, consulta o teu email.", "OK");
			etPassword.setVisibility(View.VISIBLE);
			btnEnter.setText("Entrar");
			tvRecoverPassword.setText("Recuperar password");
			is_recover_mode = false;
			cleanErrors();
			UtilAnalytics.sendEvent(this, "Auth", "recover_pass", username);
			PEApp.trackAction(getApplicationContext(), "Auth", "recover_pass", username);
		}
	}

	/**
	 * Shows the message and paints both inputs with the error colour; cleanErrors reverses all
	 * three changes.
	 */
	private void showInvalidLoginMessage(String message) {
		log.i("showInvalidDataMessage()");
		tvLoginErrorMessage.setText(message);
		tvLoginErrorMessage.setVisibility(View.VISIBLE);
		int errorBg = getResources().getColor(R.color.loginInputFieldsErrorBackground);
		actvUsername.setBackgroundColor(errorBg);
		etPassword.setBackgroundColor(errorBg);
	}

	private void cleanErrors() {
		// GONE on phones lets the layout collapse the message's space. INVISIBLE on tablets keeps
		// the space, so the form does not shift when an error appears.
		if (isPhone) {
			tvLoginErrorMessage.setVisibility(View.GONE);
		} else {
			tvLoginErrorMessage.setVisibility(View.INVISIBLE);
		}

		int normalBg = getResources().getColor(R.color.loginInputFieldsBackground);
		actvUsername.setBackgroundColor(normalBg);
		etPassword.setBackgroundColor(normalBg);
	}

	/**
	 * A non-200 status shows a profile error. A user with no packs gets the no-packs dialog.
	 * Otherwise the stored state of the current user is deleted before a new state is fetched; the
	 * demo account skips the state request and goes straight to pack choice.
	 */
	private void treatUserDataResponse(JacksonResult jacksonResult) {
		if (jacksonResult.getStatusCode() != 200) {
			Utils.showOkDialog(this, "",
					"Não foi possível receber a informação do perfil. Tenta mais tarde.",
					"Fechar");
			log.i("treatUserDataResponse() - There was an error with the 'UserData' request.");
			disableProgress();
		} else {
			if (!doesUserHavePacks()) {
				showNoPacksDialog();
				disableProgress();
			}else {
				CurrentUserPack cup = Utils.getCurrentUserPack(getApplicationContext());
				PackSQLiteHelper packHelper = new PackSQLiteHelper(getApplicationContext());
				packHelper.open();
				packHelper.deleteUserState(cup.userId);
				packHelper.close();

				//if logging in for the demo user
				if ("demo@publisher.example".equals(username)) {
					//go straight to pack selection without calling getState
					goToChoosePackSkippingGetUserData();
				} else {
					RequestTaskJackson request = Requests.getState(getApplicationContext(), this, token);
					request.execute();
				}
			}
		}
	}

	/**
	 * The button wipes every setting, the saved token included, disconnects the session and closes
	 * this screen, so the next start begins with no stored user.
	 */
	private void showNoPacksDialog() {
		String title = "";
		String message = "Não tens acesso a conteúdos para esta aplicação.\n" +
				"Acede ao site da Sala Online para saberes mais.";
			String ok = "Voltar";
		DialogInterface.OnClickListener okButtonClicked =
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						//reset settings to initial stage
						SettingSQLiteHelper settingHelper = new
								SettingSQLiteHelper(getApplicationContext());
						settingHelper.open();
						settingHelper.truncateTable();
						settingHelper.close();
						AuthManager.disconnect();

						//kill screen
						finish();

					}
				};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
				.setMessage(message)
				.setPositiveButton(ok, okButtonClicked);
		builder.show();
	}

	/**
	 * Looks up the packs of the user saved under "logged_user" and returns true when at least one
	 * is stored.
	 */
	private boolean doesUserHavePacks() {
		//get user
		String loggedUser = settingsHelper.getSettingValue("logged_user");
		PackSQLiteHelper packHelper = new PackSQLiteHelper(this);
		packHelper.open();
		ArrayList<Pack> userPacks = packHelper.getUserPacks(loggedUser);
		packHelper.close();
		return !userPacks.isEmpty();
	}

	private void treatGetStateResponse(JacksonResult jacksonResult) {
		//if there is no state on the server, register the device without waiting
		//for the answer and go on; otherwise register the device and wait for it
		if ( jacksonResult.getStatusCode()!= 200) {
			Requests.setDevice(getApplicationContext(), null, token, buildSetDeviceJson())
					.execute();
			goToChoosePackSkippingGetUserData();
		} else {
			//MAKE HTTP POST REQUEST TO SERVER
			String content = buildSetDeviceJson();

			RequestTaskJackson request = Requests.setDevice(getApplicationContext(),
					this, token, content);
			request.execute();
		}
	}

	private void goToChoosePackSkippingGetUserData() {
		Intent choosePackIntent = ChoosePackActivity.getIntent(LoginActivity.this, false);
		startActivity(choosePackIntent);
	}

	/**
	 * Produces {"device": id, "name": name}, or null after a JSONException, which is then passed
	 * on as the setDevice content.
	 */
	private String buildSetDeviceJson() {
		JSONObject jsonObj = new JSONObject();

		String deviceId = Utils.getDeviceId(getApplicationContext());
		String deviceName = Utils.getDeviceName(getApplicationContext());
		try {
			jsonObj.put("device", deviceId);
			jsonObj.put("name", deviceName);
		} catch (JSONException e) {
			e.printStackTrace();
			String msg = "buildSetDeviceJson() - Exception caught. Exception: " +
					e.toString();
			Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
			return null;
		}
		return jsonObj.toString();
	}

	private void treatSetDeviceResponse(JacksonResult jacksonResult) {
		// A failed device registration is only reported; pack choice opens regardless of the
		// status.
		if(jacksonResult.getStatusCode()!=200) {
			String msg = "treatSetDeviceResponse() - ERROR, status code wasnt ok: "
					+ jacksonResult.getStatusCode();
			Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
		}
		goToChoosePackSkippingGetUserData();
	}

	@Override
	public void onDownloadError(int asyncTaskID, Throwable exThrowable) {
		// Failures of the login-type tasks 100, 114 and 116 share one message, while 101 and 112
		// have their own. Failures of 110 and 109 do not block the user, who still goes on to pack
		// choice.
		switch(asyncTaskID) {
			case 100:
				Utils.showOkDialog(this, "",
						"Aconteceu um erro ao efetuar o login. Tenta mais tarde.",
						"Fechar");
				disableProgress();
				break;
			case 110:
				log.e("onDownloadError() - TASK_WWW_GET_STATE");
				goToChoosePackSkippingGetUserData();
				break;
			case 101:
				Utils.showOkDialog(this, "",
						"Aconteceu um erro ao receber a informação do perfil. Tenta mais tarde.",
						"Fechar");
				disableProgress();
				break;
			case 114:
			case 116:
				Utils.showOkDialog(this, "",
						"Aconteceu um erro ao efetuar o login. Tenta mais tarde.",
						"Fechar");
				disableProgress();
				break;
			case 112:
				Utils.showOkDialog(this, "",
						"Aconteceu um erro ao efetuar a recuperação de password. Tenta mais tarde.",
						"Fechar");
				disableProgress();
				break;
			case 109:
				log.e("onDownloadError() - TASK_WWW_SET_DEVICE");
				goToChoosePackSkippingGetUserData();
				break;
		}
	}

	/**
	 * These two methods swap the enter button and the spinner, so neither of them shows both at
	 * once.
	 */
	private void disableProgress() {
		btnEnter.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);

	}

	private void enableProgress() {
		btnEnter.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the settings helper that initializeStuff opened.
		closeHelpers();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resets the error colours and the spinner each time the screen comes back to the front,
		// such as after returning from a later screen.
		cleanErrors();
		disableProgress();
	}

	@Override
	public void onBackPressed() {
		// In login mode with both fields empty, back returns to the main mode instead of leaving;
		// in every other case the default back behaviour runs.
		if (mode == MODE_LOGIN && actvUsername.getText().length() == 0 && etPassword.getText().length() == 0) {
			changeMode(MODE_MAIN);
		} else {
			super.onBackPressed();
		}
	}

	private void openHelpers() {
		settingsHelper.open();
	}

	private void closeHelpers() {
		settingsHelper.close();
	}
}
