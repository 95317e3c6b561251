/*
 * Shows a sign-in screen that checks an email and password, signs the user in on a background
 * task, and then finishes or opens a follow-up activity. onCreate reads the intent extras, then
 * runs extractBundleVal, init, updateView, initListener, configUI and checkScreenVisivility in
 * that order, because later steps use the fields and views that earlier ones set. Button clicks go
 * through one listener, keyed by the custom ids assigned in init. Submit and forgot-password both
 * validate the email, check the network, show the shared progress dialog and start an AsyncTask
 * whose onPostExecute hides it again.
 */
package com.dradato.sociallayer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.dradato.baselibrary.BookShelfTheme;
import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.baselibrary.R;
import com.dradato.customviews.CustomSelector;
import com.dradato.customviews.PTextView;
import com.dradato.utils.ColorUtils;
import com.dradato.utils.DisplayUtils;
import com.dradato.utils.SharedPref;
import com.dradato.utils.Utils;
import com.dradato.utils.XMLUtils;

public class BookShelfRegister extends PapyrusBaseLibraryActivity implements ViewSwitcher.ViewFactory {
	/**
	 * Key of the nested extras bundle that extractBundleVal reads; the three keys below are looked
	 * up inside that bundle.
	 */
	public static final String BUNDLE_EXTRA_KEY = "bundleExtras";
	public static final String SIGN_IN_USERNAME = "signInUserName";
	public static final String ACTION_TYPE = "actionType";
	public static final String DISPLAY_NAME_KEY = "displayName";

	// Do any action after sign in is success
	public static final String DO_ACTION_AFTER_SIGN_KEY = "doAction";

	// This constant is used to send the type to which login page is to be
	// loaded
	public static final String SIGN_UP_TYPE_KEY = "loginType";

	/**
	 * Looked up in the separate "BundleExtra" bundle, not the BUNDLE_EXTRA_KEY one, and holds the
	 * class name to start after a successful sign-in.
	 */
	public static final String START_ACTIVITY_ON_SUCCESS = "startActivityOnSuccess";

	/**
	 * Custom view ids given to the buttons in init so the shared click listener can switch on
	 * them; SIGN_IN is also the screen id passed to showScreen.
	 */
	private static final int SUBMIT_SIGN_IN = 16711684;
	private static final int SIGN_IN = 16711681;

	/**
	 * Id given to the password field so onDoneClicked reacts only to that field.
	 */
	private static final int BTN_SIGN_IN_PASSWORD = 1;
	private PTextView tvForgotPassword;
	private static final int FORGOT_PASSWORD = 0x00FF0007;

	// Screen related variables

	private Context mContext;

	/**
	 * -1 means no login type; extractBundleVal maps a missing or zero value to it, and
	 * storeLoginType saves whatever value it holds after a successful sign-in.
	 */
	private int currLoginType = -1;
	private ProgressDialog pdDialog;

	private LinearLayout llMain;

	private PTextView btnSignIn, btnSubmitSignIn;
	private EditText etSignInEmail;

	private EditText etSignInPassword;

	private RelativeLayout rlParent;

	private String classToStartAfterSuccess = null;
	String actionToBePerformed = null;
	String userName, displayName;

	/**
	 * Screen last shown by showScreen; it starts at -1 so the first showScreen call is not
	 * skipped.
	 */
	private int currentShowingScreen = -1;

	ProgressBar progressBar;
	boolean closeSignUpData = true;

	private FrameLayout fltopbar;
	private ImageView ivImage;


	/**
	 * Read from the launching intent; when true, configUI fills the email field with enteredEmail.
	 */
	private boolean fromContinueUser;
	private String enteredEmail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// State restore is not supported, so the restored activity is closed
			finish();
			return;
		} else {
			overridePendingTransition(R.animator.slide_up, R.animator.slide_down);
			setContentView(R.layout.bookshelf_register);
			DisplayUtils.setScreenConfiguration(this);
			Utils.setHardWareFlags(getWindow());

			MBConst.MB_DISPLAY_NAME = "";
			// Records this activity's class name under "lastActivityName".
			Utils.saveDetails(getApplicationContext(), "lastActivityName", "" + this.getClass().getName());

			Bundle bundle = getIntent().getBundleExtra("BundleExtra");
			if (bundle != null) {
				if (bundle.containsKey(START_ACTIVITY_ON_SUCCESS)) {
					classToStartAfterSuccess = bundle.getString(START_ACTIVITY_ON_SUCCESS);
				}
			}



			// getBoolean gives false for a missing key and getString gives null, but getExtras()
			// itself is used directly, so the launching intent is expected to carry extras.
			fromContinueUser = getIntent().getExtras().getBoolean("fromContinueUser");
			enteredEmail = getIntent().getExtras().getString("enteredEmailId");

			if (PapyrusConst.IS_STATUSBAR_VISIBLE) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().setStatusBarColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}

			// Order matters: extractBundleVal sets userName before updateView copies it into the
			// email field, init finds the views that the later steps use, and configUI runs after
			// updateView, so a continued user's email replaces userName.
			extractBundleVal();
			init();
			updateView();
			initListener();
			configUI();
			checkScreenVisivility();
		}
	}

	/**
	 * Runs only while the saved notch flag is unset. After the first layout it compares the root's
	 * measured height with the stored screen height: a shorter root shows the status bar and saves
	 * the flag as true, otherwise the flag is saved as false.
	 */
	private void checkScreenVisivility() {
		if (!SharedPref.isNotchPresent(SharedPref.BookShelfSharedPrefKeys.IS_NOTCH_PRESENT)) {
			rlParent.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							int parentHeight = rlParent.getMeasuredHeight();
							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
								// The listener removes itself, so the check runs once per creation
								// and not on every layout pass.
								rlParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							} else {
								//noinspection deprecation
								rlParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							}

							// For example, a measured root of 1800 px against a stored screen
							// height of 1920 px takes this branch.
							if (parentHeight < PapyrusConst.SCREEN_HEIGHT) {
								getWindow().clearFlags(
										WindowManager.LayoutParams.FLAG_FULLSCREEN);
								PapyrusConst.IS_STATUSBAR_VISIBLE = true;
								SharedPref.setValueBookShelf(
										BookShelfRegister.this.mContext,
										SharedPref.BookShelfSharedPrefKeys.IS_NOTCH_PRESENT,
										true);
								setStatusbarVisible();

							} else {
								PapyrusConst.IS_STATUSBAR_VISIBLE = false;

								SharedPref.setValueBookShelf(
										BookShelfRegister.this.mContext,
										SharedPref.BookShelfSharedPrefKeys.IS_NOTCH_PRESENT,
										false);
							}
						}
					});
		}
	}

	private void setStatusbarVisible() {
		// Guarded to Lollipop and later because setStatusBarColor exists only from that level.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().setStatusBarColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// reinitializing intent
		Bundle bundle = getIntent().getBundleExtra("BundleExtra");
		classToStartAfterSuccess = null;
		if (bundle != null) {
			if (bundle.containsKey(START_ACTIVITY_ON_SUCCESS)) {
				classToStartAfterSuccess = bundle.getString(START_ACTIVITY_ON_SUCCESS);
			}
		}
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		// Stores the new intent so that the following onResume sees its extras.
		setIntent(newIntent);
	}

	/**
	 * Initialize class wide variables
	 */
	private void init() {
		// Must be set first, because the progress dialog built below and every later helper use
		// mContext.
		mContext = this;

		fltopbar = (FrameLayout) findViewById(R.id.flTopBar);
		tvForgotPassword = (PTextView) findViewById(R.id.tvForgotPassword);
        // Underlines the label by wrapping it in HTML markup.
        tvForgotPassword.setText(Html.fromHtml("<u>"+"Forgot Password?"));
		pdDialog = new ProgressDialog(mContext);

		// Not cancelable, so it stays up while a request runs until hideDialog dismisses it.
		pdDialog.setCancelable(false);
		pdDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        llMain = (LinearLayout) findViewById(R.id.llMain);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

        etSignInEmail = (EditText) findViewById(R.id.etSignInEmail);
        llSignInContent = (LinearLayout) findViewById(R.id.llSignInContent);
        etSignInPassword = (EditText) findViewById(R.id.etSignInPassword);

        btnSignIn = (PTextView) findViewById(R.id.btnSignIn);
        btnSubmitSignIn = (PTextView) findViewById(R.id.btnSubmitSignIn);


        rlParent = (RelativeLayout) findViewById(R.id.rlParent);


        // Replaces the layout ids with the constants the click listener switches on.
        btnSignIn.setId(SIGN_IN);
        tvForgotPassword.setId(FORGOT_PASSWORD);
        btnSubmitSignIn.setId(SUBMIT_SIGN_IN);

        if(fromContinueUser)
        {
            showScreen(SIGN_IN);
        }else{
            showScreen(SIGN_IN);
        }


	}

	/**
	 * Reads the optional extras bundle; when it is absent, every field keeps its default (null
	 * names, login type -1).
	 */
	private void extractBundleVal() {
		Bundle activityExtras = getIntent().getBundleExtra(BUNDLE_EXTRA_KEY);

		if (activityExtras != null) {

			actionToBePerformed = activityExtras.getString(ACTION_TYPE);



			// getInt returns 0 for a missing key, so 0 is treated as "no type" and mapped to -1.
			currLoginType = activityExtras.getInt(SIGN_UP_TYPE_KEY);

			if (currLoginType == 0) {
				currLoginType = -1;

			}



			displayName = activityExtras.getString(DISPLAY_NAME_KEY);



			userName = activityExtras.getString(SIGN_IN_USERNAME);

		}


	}

	private void updateView() {
		progressBar.setVisibility(View.GONE);
		llMain.setVisibility(View.VISIBLE);

		btnSignIn.setTextColor(Color.WHITE);
		btnSignIn.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);



		// A null userName becomes an empty field, not the text "null".
		etSignInEmail.setText(userName == null ? "" : userName);
	}

	private void initListener() {

		btnSignIn.setOnClickListener(onClickListener);
		btnSubmitSignIn.setOnClickListener(onClickListener);
		tvForgotPassword.setOnClickListener(onClickListener);
        btnSubmitSignIn.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);



		etSignInPassword.setId(BTN_SIGN_IN_PASSWORD);
		// Only the keyboard's Done action on this field submits the form.
		etSignInPassword.setOnEditorActionListener(onDoneClicked);

		// Normal state uses the full theme colour; pressed state uses the string from
		// getintColorWithOpacity with 99 and the theme colour, parsed back into a colour.
		CustomSelector.setSelector(btnSubmitSignIn, BookShelfTheme.BOOKSHELF_THEME_COLOUR, Color.parseColor(ColorUtils.getintColorWithOpacity(99, BookShelfTheme.BOOKSHELF_THEME_COLOUR)), 0);




	}

	private TextView.OnEditorActionListener onDoneClicked = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				if (v.getId() == BTN_SIGN_IN_PASSWORD) {
					onSubmitSignIn();
				}
			}
			// Returning false leaves the action unconsumed, so the system's default handling for
			// Done still runs.
			return false;
		}
	};

	private void configUI() {
		fltopbar.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();


		ImageView ivImage = (ImageView) findViewById(R.id.img_header_bg);
		ImageView ivImageInnerView = (ImageView) findViewById(R.id.ivHeaderInnerView);

		// The inner header is the top bar height minus 3 dp; for example, a 168 px bar at density
		// 3.0 gives 168 - 9 = 159 px after the cast truncates.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (PapyrusConst.layoutHeights.getTopBarHeight() - 3 * PapyrusConst.DISPLAY_DENSITY));
		ivImageInnerView.setLayoutParams(lp);

		BookShelfTheme.SetHeader(ivImage, ivImageInnerView);



		if(fromContinueUser)
        {
            // init has already shown SIGN_IN, so this call returns early inside showScreen; only
            // the email prefill changes anything.
            showScreen(SIGN_IN);
            etSignInEmail.setText(enteredEmail);
        }else{
            showScreen(SIGN_IN);
        }
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Dispatches on the ids set in init; any other id falls through with no action.
			switch (v.getId()) {

			case SIGN_IN:
				// The keyboard is hidden first; showScreen then returns early if the sign-in
				// screen is already showing.
				hideSoftKeyboard();
				showScreen(SIGN_IN);


				break;
			case SUBMIT_SIGN_IN:

				onSubmitSignIn();

				break;
			case FORGOT_PASSWORD:

				onForgotPassword();
				break;



			}
		}
	};
	private LinearLayout llSignInContent;


	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Applies the slide-down exit animation to the finish that super.onBackPressed started.
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
	}

	/**
	 * Hides the keyboard for the root layout's focused child, makes that child unfocusable and
	 * hides the cursor in text fields; it does nothing when no child has focus, and any exception
	 * is only logged.
	 */
	private void hideSoftKeyboard() {
		try {
			View focusedView = rlParent.getFocusedChild();
			if (focusedView != null) {
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
						focusedView.getWindowToken(), 0);
				focusedView.setFocusable(false);
				if (focusedView instanceof EditText) {
					((EditText) focusedView).setCursorVisible(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}




	/**
	 * Returns true and marks the field only when its text is exactly empty, so text made only of
	 * spaces passes this check.
	 */
	private boolean isEmpty(EditText etText) {
		if (etText.getText().toString().equals("")) {
			etText.setError("Empty field!");
			return true;
		} else
			return false;
	}

	/**
	 * The empty check runs first; otherwise an empty message from Utils.loginValidation means
	 * valid, and any other message is shown on the field.
	 */
	private boolean validEmail(EditText etEmail) {
		String emailString = etEmail.getText().toString().trim();
		String emailErrorMessage = Utils.loginValidation(emailString);
		if (isEmpty(etEmail))
			return false;
		else if (emailErrorMessage.equals(""))
			return true;
		else {
			etEmail.setError(emailErrorMessage);

			return false;
		}

	}

	/**
	 * Email of the latest submit or forgot-password attempt; both background tasks read this field
	 * instead of receiving it as a parameter.
	 */
	private String currentSignInEmail = "";
	private String pwd;

	private void onSubmitSignIn() {
		// Forms validation
		currentSignInEmail = etSignInEmail.getText().toString().trim();
		// Both values are trimmed, so a password of only spaces counts as empty.
		String signInPassword = etSignInPassword.getText().toString().trim();

		String emailErrorMessage = Utils.loginValidation(currentSignInEmail);
		// This flag is true when the password is not empty; sign-in goes ahead only if it is true
		// and the email passes validation.
		boolean isPasswordGiven = true;

		if (signInPassword.equals("")) {
			etSignInPassword.setError("Password cannot be empty");
			isPasswordGiven = false;
		}
		// Both checks mark their fields, so both errors can show at once; for example, a valid
		// email with an empty password shows only the password error and does not sign in.
		if (!emailErrorMessage.equals(""))
			etSignInEmail.setError(emailErrorMessage);
		else if (isPasswordGiven)
			processSignIn(signInPassword);

	}

	/**
	 * Only the email is checked; a valid address starts the reset request for it.
	 */
	private void onForgotPassword() {
		// Forms validation
		currentSignInEmail = etSignInEmail.getText().toString().trim();

		String emailErrorMessage = Utils.loginValidation(currentSignInEmail);
		if (!emailErrorMessage.equals("")) {
			etSignInEmail.setError(emailErrorMessage);

		} else {
			processForgotPassword(currentSignInEmail);
		}

	}

	/**
	 * Shows a toast and stops when offline. Otherwise it shows the progress dialog and, from
	 * Honeycomb on, runs the task on the thread pool so it does not queue behind other AsyncTasks.
	 */
	private void processForgotPassword(String forgotEmail) {
		// If no network available show a message and return
		if (Utils.checkNetworkStatus(mContext) == false) {
			showToast(mContext.getResources().getString(R.string.str_no_network_msg));
			return;
		}

		showDialog("Processing..", "");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new ProcessForgotPasswordAsynch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new String[] { forgotEmail });
		} else
			new ProcessForgotPasswordAsynch().execute(new String[] { forgotEmail });

	}

	/**
	 * Same flow as processForgotPassword; the password is the task's only parameter, and the email
	 * comes from currentSignInEmail.
	 */
	private void processSignIn(String signInPassword) {

		// If no network available show a message and return
		if (Utils.checkNetworkStatus(mContext) == false) {
			showToast(mContext.getResources().getString(R.string.str_no_network_msg));
			return;
		}

		showDialog("Signing In", "");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new ProcessSignInAsynch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { signInPassword });
		} else
			new ProcessSignInAsynch().execute(new String[] { signInPassword });

	}

	/**
	 * Signs in off the main thread and returns whether the login was accepted; loginResponseError
	 * passes the server's message on to onPostExecute.
	 */
	private class ProcessSignInAsynch extends AsyncTask<String, Void, Boolean> {

		private String loginResponseError = "";

		@Override
		protected Boolean doInBackground(String... params) {

			Object[] loginStatus = null;

			try {

				// The result is read as a Boolean success flag at index 0 and a message string at
				// index 1; an exception leaves it null.
				loginStatus = MBlurbUtils.bookshelfloginMerge(mContext, currentSignInEmail,params[0]);

			} catch (Exception e) {
				e.printStackTrace();

			}

			// A null result counts as failure with an empty message, which onPostExecute replaces
			// with a generic text.
			if (loginStatus == null) {
				loginResponseError = "";
				return false;
			} else {
				loginResponseError = (String) loginStatus[1];
				// Compares the global MBConst.MB_USERNAME_PASSWORD with the value saved under
				// "Previous_user_details" (empty if none); clearing happens only on success, only
				// when they differ, and only when MBComponent.baseLibraryActivity is set.
				boolean istheSameUser=MBConst.MB_USERNAME_PASSWORD.equals(Utils.getDetails(mContext,"Previous_user_details",""));
				// Clear the previous user's data when a different user signs in
				if (((Boolean) loginStatus[0]).booleanValue()==true) {
					if (MBComponent.baseLibraryActivity!=null&&!istheSameUser)
						Utils.clearPrevUserData(MBComponent.baseLibraryActivity);

				}

				return ((Boolean) loginStatus[0]).booleanValue();
			}

		}

		@Override
		protected void onPostExecute(Boolean loginAuthenticated) {
			super.onPostExecute(loginAuthenticated);

			// Runs on the main thread; the dialog is dismissed before any navigation or alert.
			hideDialog();

			if (loginAuthenticated) {
                // On success, stores the display name for this email, sets the global login flag
                // and saves the login type before leaving.
                MBlurbUtils.storeUserDisplayname(mContext, currentSignInEmail);

				MBConst.IS_LOGGED_IN = true;
				storeLoginType();
				if (classToStartAfterSuccess != null) {
					// This assumes the "BundleExtra" bundle is still present;
					// classToStartAfterSuccess is set only when it was, and onResume reads it
					// again from a new intent.
					Bundle bundle = getIntent().getBundleExtra("BundleExtra");

					// The started activity receives the same bundle with FROM_LOGIN set to true.
					bundle.putBoolean("FROM_LOGIN", true);
					PapyrusBaseLibraryActivity.startActivityWithClassName(mContext, classToStartAfterSuccess, bundle);

					finish();

				} else {
					finish();
				}

			} else {
				MBConst.IS_LOGGED_IN = false;
				// A message containing "Email is invalid" shows as a toast; any other message, or
				// the generic text when the message is empty, shows in an alert.
				if (loginResponseError.contains("Email is invalid")) {
					Utils.showToast(mContext, loginResponseError);
				} else {
					if (loginResponseError.equalsIgnoreCase(""))
						loginResponseError = "Unable to login.Please try again!";

					showAlertMessage(loginResponseError);
				}

			}

		}
	}

	/**
	 * Requests a password reset for currentSignInEmail and returns the server's message to show in
	 * an alert.
	 */
	private class ProcessForgotPasswordAsynch extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			// Names of the XML nodes to read; the result is read by the same positions, so index 0
			// is StatusCode and index 3 is Message.
			String[] forgotPasswordResponse = { "StatusCode", "Status", "Value", "Message" };

			forgotPasswordResponse = XMLUtils.getDocNodeValue(SocialLayer.getForgotPassword(currentSignInEmail),
					forgotPasswordResponse, false);

			// An empty StatusCode returns null, which showAlertMessage shows as an alert with no
			// message; a null StatusCode still returns the Message value.
			if (forgotPasswordResponse[0] != null && forgotPasswordResponse[0].equals("")) {
				return null;
			} else {
				return forgotPasswordResponse[3];
			}

		}

		@Override
		protected void onPostExecute(String loginResponse) {
			super.onPostExecute(loginResponse);

			hideDialog();

			showAlertMessage(loginResponse);
		}
	}

	/**
	 * Sets title and message on the one shared dialog and shows it; exceptions are only logged.
	 */
	private void showDialog(String message, String title) {
		try {
			pdDialog.setTitle(title);

			pdDialog.setMessage(message);
			pdDialog.show();
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	private void hideDialog() {
		pdDialog.dismiss();
	}


	private void showScreen(int screen) {

		// Skips repeat requests for the screen already showing, so the fade-in does not replay;
		// only SIGN_IN has any effect.
		if (currentShowingScreen == screen) {
			// Already current screen is displayed hence return
			return;
		}
		currentShowingScreen = screen;



		if (screen == SIGN_IN) {
			progressBar.setVisibility(View.GONE);
			llMain.setVisibility(View.VISIBLE);

			llSignInContent.setVisibility(View.VISIBLE);

			Animation animFadeIn = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
			llSignInContent.startAnimation(animFadeIn);

			btnSignIn.setTextColor(Color.WHITE);
			btnSignIn.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);


		}
	}


	private void showAlertMessage(String msg) {
		// Returns once the activity is destroyed, so no dialog is built for a dead window; a null
		// or empty message shows only the Ok button.
		if (isDestroyed())
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if (!(msg == null || msg.equalsIgnoreCase(""))) {
			builder.setMessage(msg);
		}

		// Ok only closes the dialog.
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.show();
	}

	private void showToast(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
	}


	private void storeLoginType() {
		// Saves currLoginType, which is -1 when no type was supplied.
		MBlurbUtils.storeLoginType(mContext, currLoginType);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Dismisses the dialog so it does not outlive the activity's window.
		if (pdDialog != null)
			pdDialog.dismiss();
	}





	/**
	 * ViewSwitcher.ViewFactory callback that builds a white, 40 sp, top-centred MBTextView for a
	 * switcher.
	 */
	@Override
	public View makeView() {
		MBTextView t = new MBTextView(this);
		t.setTextColor(Color.WHITE);
		t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		t.setTextSize(40);

		return t;
	}

	/**
	 * Public exit that opens the follow-up activity as a successful sign-in does, then hides the
	 * dialog and finishes; like onPostExecute, it needs the "BundleExtra" bundle whenever
	 * classToStartAfterSuccess is set.
	 */
	public void finishActivity() {
		if (classToStartAfterSuccess != null) {
			Bundle bundle = getIntent().getBundleExtra("BundleExtra");
			bundle.putBoolean("FROM_LOGIN", true);
			PapyrusBaseLibraryActivity.startActivityWithClassName(mContext, classToStartAfterSuccess, bundle);

		}
		hideDialog();
		finish();
	}

}
