/*
 * Settings screen that shows the logged-in user's display name and email and lets the user rename
 * themselves, sign out or reveal a custom-log panel. Names and session data live in static MBConst
 * fields shared with the rest of the app. configUI reads them and fetches the profile in the
 * background when no display name is cached; sign-out and renaming write them back. Tapping the
 * name opens an edit dialog built once by showAlert, and its Done button runs
 * UpdateDisplayNameAsynch. A successful rename updates the view and sets nameUpdated, so
 * onBackPressed reports RESULT_OK; sign-out clears the session fields and returns RESULT_OK at
 * once.
 */
package com.dradato.sociallayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.dradato.baselibrary.AsyncTaskExecutor;
import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.baselibrary.R;
import com.dradato.customviews.PTextView;
import com.dradato.glide.GlideLib;
import com.dradato.glide.GlideListener;
import com.dradato.utils.DisplayUtils;
import com.dradato.utils.TextUtils;
import com.dradato.utils.Utils;
import com.dradato.utils.XMLUtils;

import java.io.InputStream;

public class SocialNetworkSettings extends Activity implements GlideListener{

	/**
	 * Intent extra key that init reads into autoLogin, defaulting to 0 when absent.
	 */
	public static String AUTO_LOGIN_TO = "auto_login_to_";

	//==============================
	//	Mem Var
	//==============================

	///	toggle custom log
	private ToggleButton toggleCustomLog;

	// Sign out button
	private PTextView tvDisplayName;
	private PTextView tvSettingsEmail;
	private PTextView tvSignOut;
	/**
	 * Small view ids assigned with setId so the shared click listeners can switch on them;
	 * BTN_CANCEL and BTN_DONE below do the same for the edit dialog's buttons.
	 */
	private final int BTN_SIGN_OUT = 2;
	private final int BTN_CUSTOM_LOG = 3;
	private ProgressBar pdloader;
	private LinearLayout llCustomLog = null;

	private Bundle imgExtra = new Bundle();
	/**
	 * Shared by the sign-out view and the display-name view. The name view keeps its layout id,
	 * which matches neither constant, so it falls to default and opens the edit dialog.
	 */
	private View.OnClickListener onDisplayNameClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case BTN_SIGN_OUT:
					// Sign-out requires network even though it only resets local state; offline it
					// shows a toast and leaves the session intact.
					if (!Utils.checkNetworkStatus(mContext)) {
						showToast(mContext.getResources().getString(R.string.str_no_network_msg));
						return;
					}

					// refresh all static variables
					PapyrusConst.CURRENT_BOOK_ID			= "";
					MBConst.IS_LOGGED_IN						= false;
					MBConst.ACCESS_TOKEN						= "-1";
					MBConst.IS_STATS_ACCESS_TOKEN			= true;
					MBConst.MB_USERNAME_PASSWORD 			= "";

					MBlurbUtils.updateUserSharedpref(mContext, "");
					MBlurbUtils.updateAccessToken();
					// Sign-out returns RESULT_OK, the same code that back returns after a
					// successful rename.
					setResult(RESULT_OK);
					finish();
					break;
				case BTN_CUSTOM_LOG:
					llCustomLog.setVisibility(View.VISIBLE);
					break;
				default:
					showAlert();
			}
		}
	};

	// Alert layout elements
	private EditText etEditeddisplayname;
	private ProgressDialog pdDialog;
	private AlertDialog.Builder alert_box;
	private Drawable defaultImage;
	private Context mContext;


	private final int BTN_CANCEL = 0xff0011;
	private final int BTN_DONE = 0xff0022;
	private MBButton btnDone;
	private MBButton btnCancel;
	private AlertDialog alert = null;
	/**
	 * Trimmed dialog text, written on the UI thread before UpdateDisplayNameAsynch starts and read
	 * by both its worker and its onPostExecute.
	 */
	private String editedDisplayName = "";
	private int autoLogin;

	private View.OnClickListener onalertButtonsClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId())
			{
				case BTN_CANCEL:
					cancelDialog();
					break;
				case BTN_DONE:
					String displayName = tvDisplayName.getText().toString();
					editedDisplayName = etEditeddisplayname.getText().toString().trim();
					// The comparison ignores case, so changing "alice" to "Alice" counts as no
					// change: the dialog closes and nothing is sent.
					if(displayName.equalsIgnoreCase(editedDisplayName)) {
						cancelDialog();
						return;
					}
					// Blank or offline input returns without closing the dialog or showing a
					// message, leaving the text in place for correction.
					if (editedDisplayName.equals("")) { // check if the name is blank return without do anything
						return;
					}

					// check the network connection
					if (!Utils.checkNetworkStatus(mContext)) {
						return;
					}
					showDialog(mContext.getResources().getString(R.string.str_loader_updating_msg));
					// The progress dialog shown just before is hidden by the task's onPostExecute
					// through hideDialog.
					AsyncTaskExecutor.executeConcurrently(new UpdateDisplayNameAsynch(), new Void[0]);
					break;
			}
		}
	};

	/**
	 * Set only after a successful rename; onBackPressed turns it into RESULT_OK.
	 */
	private boolean nameUpdated = false;
	private int currToggleId = -1;
	private GlideLib glideLib;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.social_network_setting);

		// When the system recreates this screen from saved state, it closes at once instead of
		// rebuilding.
		if (savedInstanceState != null) {
			finish();
			return;
		}

		Utils.setHardWareFlags(getWindow());
		DisplayUtils.setScreenConfiguration(this);
		// init must come first, because configUI and initListener use the views it finds and the
		// ids it sets.
		init();
		configUI();
		initListener();
		pdloader.setVisibility(View.GONE);
	}

	private void init() {
		mContext = this;
		autoLogin = getIntent().getIntExtra(AUTO_LOGIN_TO, 0);

		defaultImage = getResources().getDrawable(R.drawable.user);
		alert_box = new AlertDialog.Builder(this);

		toggleCustomLog		 	= ((ToggleButton) findViewById(R.id.toggleCustomLog));
		tvDisplayName 			= ((PTextView) findViewById(R.id.tvSettingsDisplayName));
		tvSettingsEmail 		= ((PTextView) findViewById(R.id.tvSettingsEmail));
		tvSignOut 				= ((PTextView) findViewById(R.id.tvSignOut));
		pdloader 				= ((ProgressBar)findViewById(R.id.pdloader));
		llCustomLog 			= (LinearLayout)findViewById(R.id.reportLayout);
		tvSignOut.setVisibility(View.INVISIBLE);

		tvSignOut.setId(BTN_SIGN_OUT);

		// The new id matches the BTN_CUSTOM_LOG case in onDisplayNameClicked.
		toggleCustomLog.setId(BTN_CUSTOM_LOG);

		// initiate progress dialog
		pdDialog = new ProgressDialog(mContext);
		pdDialog.setCancelable(false);
	}

	private void configUI() {
		if (PapyrusConst.IS_TABLET) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((LinearLayout) findViewById(R.id.llayoutcontainer)).getLayoutParams();
			// setMargins takes pixels, so on tablets the container gets 10, 50, 10 and 10 px
			// whatever the screen density.
			params.setMargins(10, 50, 10, 10);
		}
		tvDisplayName.setTextColor(Color.parseColor("#6D41D1"));

		toggleCustomLog.setChecked(false);

		// The email line comes from MBConst.MB_USERNAME_PASSWORD through getUserNameOrPassWord
		// with index 0; the same value is the key for the profile fetch.
		String userEmail = TextUtils.getUserNameOrPassWord(MBConst.MB_USERNAME_PASSWORD, 0);
		// A cached non-empty name is shown at once; null or "" starts GetProfileDetailsAsynch,
		// whose onPostExecute sets the view later.
		if (MBConst.MB_DISPLAY_NAME != null && !MBConst.MB_DISPLAY_NAME.equals(""))
			tvDisplayName.setText(MBConst.MB_DISPLAY_NAME);
		else
		{
			AsyncTaskExecutor.executeConcurrently(new GetProfileDetailsAsynch() , new String[]{userEmail});
		}
		tvSettingsEmail.setText(userEmail);
	}


	@Override
	public void onLoadingFailed(GlideException failReason, Object model, Target target, boolean isFirstResource, ImageView imageView) {
		setDefaultProfileImage(imageView);
	}


	@Override
	public void onLoadingStarted() {
	}

	private class GetProfileDetailsAsynch extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			// On the worker thread this fetches the profile for the email in params[0] and passes
			// the stream to MBComponent.getDocNodeValue; onPostExecute then shows whatever
			// MBConst.MB_DISPLAY_NAME holds afterwards.
			InputStream is = SocialLayer.getProfileDetails(params[0]);

			MBComponent.getDocNodeValue(is);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			tvDisplayName.setText(MBConst.MB_DISPLAY_NAME);
		}
	}

	private void initListener() {
		tvSignOut.setOnClickListener(onDisplayNameClicked);
		tvDisplayName.setOnClickListener(onDisplayNameClicked);
	}

	private void showDialog(final String msg) {
		pdDialog.setMessage(msg);
		pdDialog.show();
	}

	private final void hideDialog() {
		// Posts the dismiss to the UI thread, so the method can be called from any thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				pdDialog.dismiss();
			}
		});

	}

	private void showAlert() {
		int width, height ;
		// The dialog, its views and its listeners are built only on first use and then reused;
		// later calls only refill the text and show it.
		if(alert == null)
		{
			// create alert dialog
			Display display = getWindowManager().getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			// For example, on a 1080 by 1920 phone the view's minimum size is 540 by 960 px; on a
			// tablet the height is fixed at 450 px and the width is still halved.
			width = metrics.widthPixels ;

			if (PapyrusConst.IS_TABLET)
				height = 450 ;
			else
				height = metrics.heightPixels / 2;

			width = width / 2;

			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.editdisplayname, null);
			view.setMinimumHeight(height);
			view.setMinimumWidth(width);

			etEditeddisplayname = ((EditText)view.findViewById(R.id.etDisplayName));
			btnDone = ((MBButton)view.findViewById(R.id.btnDone));
			btnCancel = ((MBButton)view.findViewById(R.id.btnCancel));

			btnDone.setId(BTN_DONE);
			btnCancel.setId(BTN_CANCEL);

			btnDone.setOnClickListener(onalertButtonsClicked);
			btnCancel.setOnClickListener(onalertButtonsClicked);

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setView(view);
			alert = builder.create();
		}
		// The edit field is reset to the shown name on every open, discarding any text left from a
		// cancelled edit.
		etEditeddisplayname.setText(tvDisplayName.getText().toString());

		alert.show();
	}

	private void cancelDialog()
	{
		if(alert != null)
		{
			alert.cancel();
		}
	}

	// motto: check the network connection
	private boolean processToggleChange(
			final ToggleButton toggleCustomLog) {
		// Offline, the toggle is flipped back (checked becomes unchecked and the reverse), a toast
		// is shown and false is returned; online it returns true without touching the toggle.
		boolean isChecked = true;
		if (!Utils.checkNetworkStatus(mContext)) {
			isChecked = !toggleCustomLog.isChecked();
			toggleCustomLog.setChecked(isChecked);

			showToast(mContext.getResources().getString(R.string.str_no_network_msg));
			return false;
		}
		return true;
	}

	//==============================
	//	Utils
	//==============================
	private void setDefaultProfileImage(ImageView ivProfilePic) {
		ivProfilePic.setImageDrawable(defaultImage);
	}


	private void showToast(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
	}

	// Motto: Asynchronous task for updating the name to the sever
	private class UpdateDisplayNameAsynch extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			InputStream inputStream;

			inputStream = SocialLayer.updateDisplayName(editedDisplayName, MBConst.ACCESS_TOKEN);
			// A null stream yields the generic error string, which onPostExecute shows as a toast.
			if(inputStream == null)
			{
				return mContext.getResources().getString(R.string.str_some_error_occurred_msg);
			}

			// values[i] holds the node named at index i. An empty or "failed" StatusCode returns
			// the server's Message; anything else returns "true".
			String[] docValuesArray = {"StatusCode", "Status", "Message"};
			String[] values = XMLUtils.getDocNodeValue(inputStream, docValuesArray, false);

			if(values[0].equals("") || values[0].equals("failed"))
				return values[2];

			return "true";
		}


		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			hideDialog();
			// Only the exact string "true" counts as success; any other value is treated as a
			// message to toast.
			if (result.equals("true")) {
				MBConst.MB_DISPLAY_NAME = editedDisplayName;
				tvDisplayName.setText(editedDisplayName);
				cancelDialog();
				nameUpdated = true;
			} else {
				// Failure clears the cached name to "", so the next configUI finds it empty and
				// fetches the profile again; the dialog stays open with the edited text.
				MBConst.MB_DISPLAY_NAME = "";
				showToast(result);
			}
		}

	}



	/**
	 * The View parameter lets this be bound as a click handler; it delegates to onBackPressed, so
	 * the RESULT_OK rule still applies.
	 */
	public void onBackPressed(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// The result is set before super finishes the activity; without a rename no result is set.
		if (nameUpdated)
			setResult(RESULT_OK);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing both dialogs here avoids leaked-window errors if the screen closes while
		// either one is showing.
		if (pdDialog != null)
			pdDialog.dismiss() ;
		if(alert != null)
			alert.dismiss();
		System.gc();
	}

	@Override
	protected void onStart() {
		super.onStart();
		PapyrusBaseLibraryActivity.startFlurrySession(this, PapyrusConst.FLURRY_KEY);
	}

	@Override
	protected void onStop() {
		super.onStop();
		PapyrusBaseLibraryActivity.endFlurrySession(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (!PapyrusConst.ALLOW_SCREEN_ROTATION) {

		}
	}

	public void onToggleClicked(View view) {
		// The panel follows the toggle's new checked state: checked shows reportLayout, and
		// unchecked removes it from the layout with GONE.
		ToggleButton toggleButton = (ToggleButton) view;
		boolean checked = toggleButton.isChecked();
		if(checked)
		{
			llCustomLog.setVisibility(View.VISIBLE);
		}
		else
		{
			llCustomLog.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoadingComplete(Bitmap loadedImage, int width, int height) {
	}


}
