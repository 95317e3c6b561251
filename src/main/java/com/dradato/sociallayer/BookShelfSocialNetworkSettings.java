/*
 * Provides an account settings screen that shows the signed-in user's display name and email and
 * lets the user rename, sign out, delete the account, open the terms or privacy pages, switch
 * analytics tracking, and collect a diagnostic log report. onCreate runs init, which binds views
 * and gives clickable views small custom ids, then initListener, then starts
 * GetProfileDetailsAsynch to fill the name and email. The background tasks and click handlers
 * share state through static MBConst fields such as ACCESS_TOKEN, MB_DISPLAY_NAME and MB_EMAIL_ID,
 * and through instance fields such as editedDisplayName and dialog. Network work runs in
 * AsyncTasks, and their results are applied on the UI thread. The log report is zipped with a
 * database export and handed to a send intent.
 */
package com.dradato.sociallayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.dradato.analytics.GoogleAnalyticsTracking;
import com.dradato.analytics.GoogleTagManager;
import com.dradato.baselibrary.AsyncTaskExecutor;
import com.dradato.baselibrary.BookShelfTheme;
import com.dradato.baselibrary.DatabaseHelper;
import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.baselibrary.R;
import com.dradato.customviews.CustomToast;
import com.dradato.customviews.PTextView;
import com.dradato.glide.GlideLib;
import com.dradato.glide.GlideListener;
import com.dradato.utils.CustomLog;
import com.dradato.utils.DisplayUtils;
import com.dradato.utils.FileUtils;
import com.dradato.utils.Utils;
import com.dradato.utils.XMLUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Implements GlideListener only so it can be passed to GlideLib.loadImageInto; all three callbacks
 * are empty, so a failed background load leaves the view as it was.
 */
public class BookShelfSocialNetworkSettings extends Activity implements GlideListener {

    /**
     * Both fields are replaced on each showDeleteAlert call. submitDelete reads the password from
     * deleteEditText, and SubmitDelete dismisses dialog when the server reports failure.
     */
    public EditText deleteEditText;
    public Dialog dialog;
    private AlertDialog.Builder alert_box;
    private PTextView btnCancel;
    private Button btnClearReport;
    private PTextView btnDone;

    private Button btnSendReport;
    private Button btndeleteAccount;
    private EditText etEditeddisplayname;
    private FrameLayout fltopbar;
    private GlideLib glideLib;
    private ImageButton ibBack;
    private ImageView ivBackground;
    private ImageView ivHeaderBg;
    private ImageView ivInnerheaderImageview;
    private ImageView ivLogo;
    private LinearLayout llGoogleAnalytics;
    private LinearLayout llLogo;
    private Context mContext;
    private ProgressDialog pdDialog;
    private ProgressBar pdloader;
    private ScrollView svbg;
    private ToggleButton toggleAnalytics;
    private ToggleButton toggleCustomLog;
    private PTextView tvDisplayName;
    private PTextView tvSettingsEmail;
    private PTextView tvSignOut;
    private PTextView tvTitle;
    private PTextView tvprivacypolicy;
    private PTextView tvtermsncondtns;
    private Drawable defaultImage;
    /**
     * Read from the launching intent under the key SocialNetworkSettings.AUTO_LOGIN_TO, defaulting
     * to 0 when the extra is absent.
     */
    private int autoLogin;
    public static String AUTO_LOGIN_TO = "auto_login_to_";
    /**
     * These ids replace the layout ids in init so that onClickListener can switch on plain small
     * integers. Any clickable view left with its layout id reaches the default branch.
     */
    private final int BTN_SIGN_OUT = 2;
    private final int BTN_TERMS_AND_CONDITIONS = 3;
    private final int BTN_PRIVACY_POLICY = 4;
    private final int BTN_SEND_REPORT = 5;
    private final int BTN_CLEAR_REPORT = 6;
    private final int ID_GOOGLE_ANALYTICS = 8;
    private final int BTN_DELETE_ACCOUNT = 9;
    /**
     * These ids are used only inside the edit-name dialog and are handled by
     * onalertButtonsClicked, not by onClickListener.
     */
    private final int BTN_CANCEL = 0x00FF0011;
    private final int BTN_DONE = 0x00FF0022;
    /**
     * Starts at 2 and is reset to 2 in onCreate, when the report is cleared, and when logging is
     * switched off. dispatchKeyEvent lowers it on volume key events but never below 0.
     */
    private int count = 2;
    private Animation fadeInAnimation = null;
    private LinearLayout llCustomLog = null;
    private Bundle imgExtra = new Bundle();
    private AlertDialog alert = null;
    /**
     * Written on the UI thread just before UpdateDisplayNameAsynch starts, then read by that task
     * in the background and again when it finishes.
     */
    private String editedDisplayName = "";
    private PTextView txtloginHeader;
    /**
     * Set only after the server accepts a new name; onBackPressed then returns RESULT_OK so the
     * caller can refresh.
     */
    private boolean nameUpdated = false;

    /**
     * Static, so it keeps its value across instances. It is set to true after a successful account
     * deletion, and finishActivity then relaunches the store activity instead of clearing the
     * session.
     */
    public static boolean RESTART_ACTIVITY;
    private BookShelfChangePassword dialogChangePassword = null;

    /**
     * Handles the Done and Cancel buttons of the edit-name dialog built in showAlert. That dialog
     * must exist before BTN_DONE can read etEditeddisplayname.
     */
    private View.OnClickListener onalertButtonsClicked = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {

            switch (view.getId()) {

                case BTN_CANCEL:
                    cancelDialog();
                    break;

                case BTN_DONE:
                    // The comparison ignores case, so changing only the capitals counts as no
                    // change. For example, "reader" edited to "Reader" just closes the dialog and
                    // sends no request.
                    String userDisplayName = tvDisplayName.getText().toString();
                    editedDisplayName = etEditeddisplayname.getText().toString().trim();
                    if (userDisplayName.equalsIgnoreCase(editedDisplayName)) {
                        cancelDialog();
                    } else if (!editedDisplayName.equals("") && Utils.checkNetworkStatus(mContext)) {
                        showDialog("Updating...");

                        // The task reads editedDisplayName, which was set a few lines above, so
                        // that assignment must come before this call.
                        AsyncTaskExecutor.executeConcurrently(new UpdateDisplayNameAsynch());
                    }
                    break;
            }
        }
    };
    /**
     * Routes clicks by the custom ids assigned in init. The display name label is registered here
     * without a custom id, so its clicks reach the default branch and open the edit dialog.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case BTN_SIGN_OUT: {
                    // Sign-out only goes ahead when the network check passes; otherwise a
                    // no-network toast is shown and the session stays intact.
                    if (!Utils.checkNetworkStatus(mContext)) {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.str_no_network_msg), Toast.LENGTH_LONG).show();
                    } else {
                        // Clears the same session globals as the non-restart branch of
                        // finishActivity. The token is reset to "-1" and the stored user is
                        // blanked before the shared token is refreshed.
                        PapyrusConst.CURRENT_BOOK_ID = "";
                        MBConst.IS_LOGGED_IN = false;
                        MBConst.ACCESS_TOKEN = "-1";
                        MBConst.IS_STATS_ACCESS_TOKEN = true;
                        MBConst.MB_USERNAME_PASSWORD = "";
                        MBlurbUtils.updateUserSharedpref(mContext, "");
                        MBlurbUtils.updateAccessToken();
                        // RESULT_OK tells the caller that the session changed before this screen
                        // closes.
                        setResult(RESULT_OK);
                        finish();
                    }
                }
                break;
                case BTN_TERMS_AND_CONDITIONS:
                    showAboutPage(2);
                    break;
                case BTN_PRIVACY_POLICY:
                    showAboutPage(3);
                    break;
                case BTN_DELETE_ACCOUNT:
                    showDeleteAlert();
                    break;
                case BTN_SEND_REPORT:
                    sendLogAsEmail();
                    break;
                case BTN_CLEAR_REPORT:
                    // Clearing the report does more than switching logging off: it also deletes
                    // the other log files, unchecks the toggle, and disables the send button.
                    count = 2;
                    llCustomLog.setVisibility(View.GONE);
                    CustomLog.deleteCustomLogFile(mContext);
                    CustomLog.deleteLogFiles();
                    toggleCustomLog.setChecked(false);
                    btnSendReport.setEnabled(false);

                    break;
                default:
                    showAlert();
                    break;
            }
        }
    };

    /**
     * Each call inflates a fresh layout and Dialog with a transparent window background, so only
     * the layout's own drawing shows. The close image dismisses the dialog, and the delete button
     * hands off to submitDelete.
     */
    private void showDeleteAlert() {
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        final View v = inflater.inflate(R.layout.custom_delete_account, null, false);
        ImageView closeImage = (ImageView) v.findViewById(R.id.close_image);
        Button btndelete = (Button) v.findViewById(R.id.btnDelete);
        deleteEditText = (EditText) v.findViewById(R.id.etPassword);
        dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(v);
        dialog.show();
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        btndelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitDelete();
            }
        });
    }

    /**
     * Runs its body through runOnUiThread, which on the UI thread runs at once. It reads the
     * trimmed password, or an empty string if no field exists, and starts SubmitDelete only when
     * the network check passes.
     */
    private void submitDelete() {
        BookShelfSocialNetworkSettings.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String password = "";
                if (deleteEditText != null) {
                    password = deleteEditText.getText().toString().trim();
                }
                if (!Utils.checkNetworkStatus(mContext)) {
                    showToast(mContext.getResources().getString(R.string.str_no_network_msg));
                } else {
                    SubmitDelete delAsynch = new SubmitDelete(mContext, password);
                    // Utils.doExecuteOnExecutor chooses between the shared thread pool and
                    // AsyncTask's default execute.
                    if (Utils.doExecuteOnExecutor()) {
                        delAsynch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        delAsynch.execute();
                    }
                }
            }
        });

    }


    /**
     * Resets the two newsletter flags in the "<package>.newsletter" preferences file. It then
     * either relaunches the store activity by class name when RESTART_ACTIVITY is set, or clears
     * the session globals and finishes with RESULT_OK and an exit animation.
     */
    private void finishActivity() {
        SharedPreferences prefnewsletter = mContext.getSharedPreferences(mContext.getPackageName() + ".newsletter", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefnewsletter.edit();
        editor.putBoolean("News_Letter_SignedUp", false);
        editor.putBoolean("ALREADY_SHOWN_NEWSLETTER", false);
        // commit writes synchronously, so the flags are stored before the activity is relaunched
        // or finished.
        editor.commit();
        if (RESTART_ACTIVITY) {
            PapyrusBaseLibraryActivity.startActivityWithClassName(mContext.getApplicationContext(), "com.dradato.bookshelf.BookStoreActivity", null);
        } else {
            PapyrusConst.CURRENT_BOOK_ID = "";
            MBConst.IS_LOGGED_IN = false;
            MBConst.ACCESS_TOKEN = "-1";
            MBConst.IS_STATS_ACCESS_TOKEN = true;
            MBConst.MB_USERNAME_PASSWORD = "";
            MBlurbUtils.updateUserSharedpref(mContext, "");
            MBlurbUtils.updateAccessToken();
            setResult(RESULT_OK);
            finish();
            overridePendingTransition(R.animator.next_activity_in_2, R.animator.current_activity_out_2);
        }
    }

    /**
     * Deletes the account in the background. The result array is read as [0] status code, [1]
     * status word and [2] message shown to the user, so the helper must return at least three
     * elements.
     */
    private class SubmitDelete extends AsyncTask<String, Void, String[]> {
        private String password;
        private Context mContext;

        public SubmitDelete(Context mContext, String password) {
            this.mContext = mContext;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread, so the progress dialog can be shown directly
            // here.
            showDialog("Deleting..");
        }

        @Override
        protected String[] doInBackground(String... params) {
            return MBlurbUtils.deleteAccount(mContext, MBConst.ACCESS_TOKEN, MBConst.MB_EMAIL_ID, password);
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            // Success needs both a code of "1" and a status of "success", compared without case.
            if (result[0].equalsIgnoreCase("1") && result[1].equalsIgnoreCase("success")) {
                CustomToast.makeText(mContext, result[2].toString(),
                        Toast.LENGTH_SHORT).show();
                String username = MBConst.MB_USERNAME_PASSWORD;
                String previous_username = Utils.getDetails(mContext, "Previous_user_details", "");
                // Compares the current stored credentials with the saved previous-user details.
                // Previous-user data is cleared only when they differ and the base library
                // activity is available.
                boolean isPreviousUser = username.equals(previous_username);
                try {
                    // Removes the whole base directory, and with it the downloaded books, before
                    // the logout step.
                    File startDir = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY);
                    if (startDir.exists()) {
                        FileUtils.deleteDirectory(startDir);//delete downloaded books of the deleted account
                    }
                    if (MBComponent.baseLibraryActivity != null && !isPreviousUser) {
                        Utils.clearPrevUserData(MBComponent.baseLibraryActivity);
                    }

                    // The logout helper is found by name at runtime. If the class or method cannot
                    // be found or called, the exception is printed and finishActivity is never
                    // reached, so the screen stays open after the account is gone.
                    Class<?> c = Class.forName("com.dradato.bookshelf.CustomBookShelfUtils");
                    Method m = c.getDeclaredMethod("logoutUser", Context.class);
                    m.invoke(null, mContext);

                    RESTART_ACTIVITY = true;
                    finishActivity();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
            // A code of "0" closes the password dialog and shows the server's message. Any other
            // code besides a full success changes nothing except hiding the progress dialog.
            if (result[0].equalsIgnoreCase("0")) {
                dialog.dismiss();
                CustomToast.makeText(mContext, result[2].toString(),
                        Toast.LENGTH_LONG).show();
            }
            hideDialog();
        }
    }


    @Override
    public void onLoadingStarted() {


    }

    @Override
    public void onLoadingComplete(Bitmap loadedImage, int width, int height) {


    }

    @Override
    public void onLoadingFailed(GlideException failReason, Object model, Target target, boolean isFirstResource, ImageView imageView) {


    }

    /**
     * If savedInstanceState is non-null, meaning the activity was recreated, it finishes at once
     * instead of rebuilding its UI and reloading the profile.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.overridePendingTransition(com.dradato.baselibrary.R.animator.next_activity_in_1, com.dradato.baselibrary.R.animator.current_activity_out_1);
        setContentView(R.layout.social_network_setting);

        if (savedInstanceState != null) {
            finish();
        } else {
            // With a visible status bar, the fullscreen flag is cleared and the bar is made
            // translucent. On Lollipop and later the bar also gets the theme colour.
            if (PapyrusConst.IS_STATUSBAR_VISIBLE) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    getWindow().setStatusBarColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
                }
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            Utils.setHardWareFlags(getWindow());
            DisplayUtils.setScreenConfiguration(this);
            count = 2;
            init();
            initListener();
            // The profile fetch starts only after init and initListener, because its onPostExecute
            // writes to views that init binds.
            AsyncTaskExecutor.executeConcurrently(new GetProfileDetailsAsynch());
        }
    }

    /**
     * mContext must be assigned first because later steps use it for animations, preferences and
     * dialogs. The method also assigns the custom ids that onClickListener relies on.
     */
    private void init() {
        mContext = this;
        if (PapyrusConst.IS_STATUSBAR_VISIBLE) {
            findViewById(com.dradato.baselibrary.R.id.llMain).setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
        }
        ibBack = (ImageButton) findViewById(R.id.ibBack);
        if (BookShelfTheme.BTN_BACK != 0) {
            ibBack.setImageDrawable(getResources().getDrawable(BookShelfTheme.BTN_BACK));
        }

        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        autoLogin = getIntent().getIntExtra(SocialNetworkSettings.AUTO_LOGIN_TO, 0);
        defaultImage = getResources().getDrawable(R.drawable.user);
        txtloginHeader = (PTextView) findViewById(R.id.txtloginHeader);
        txtloginHeader.setTextColor(BookShelfTheme.HEADER_TEXT_COLOR);
        alert_box = new AlertDialog.Builder(this);
        ivHeaderBg = (ImageView) findViewById(R.id.img_header_bg);
        ivLogo = ((ImageView) findViewById(R.id.ivLogo));
        tvtermsncondtns = ((PTextView) findViewById(R.id.tvtermsncondnts));
        // The labels are set from HTML so they appear underlined like links; &amp; becomes a
        // single ampersand.
        tvtermsncondtns.setText(Html.fromHtml("<u>Terms &amp; Conditions</u>"));
        tvprivacypolicy = ((PTextView) findViewById(R.id.tvprivacypolicy));
        tvprivacypolicy.setText(Html.fromHtml("<u>Privacy Policy</u>"));
        pdloader = (ProgressBar) findViewById(R.id.pdloader);
        toggleCustomLog = (ToggleButton) findViewById(R.id.toggleCustomLog);
        toggleAnalytics = (ToggleButton) findViewById(R.id.toggleAnalytics);
        btndeleteAccount = (Button) findViewById(R.id.deleteBtn);
        llGoogleAnalytics = ((LinearLayout) findViewById(R.id.llGoogleAnalytics));
        tvDisplayName = (PTextView) findViewById(R.id.tvSettingsDisplayName);
        tvSettingsEmail = (PTextView) findViewById(R.id.tvSettingsEmail);
        tvSignOut = (PTextView) findViewById(R.id.tvSignOut);
        fltopbar = (FrameLayout) findViewById(R.id.flTopBar);
        llLogo = ((LinearLayout) findViewById(R.id.llLogo));
        svbg = ((ScrollView) findViewById(R.id.svbg));
        ivBackground = (ImageView) findViewById(R.id.ivBackground);
        llCustomLog = (LinearLayout) findViewById(R.id.reportLayout);
        btnSendReport = (Button) findViewById(R.id.btnSendReport);
        btnClearReport = (Button) findViewById(R.id.btnClearReport);

        // When analytics is enabled, the stored tracking choice is loaded into the global flag and
        // reflected in the toggle. Otherwise the whole row is hidden.
        if (PapyrusConst.ENABLE_GOOGLE_ANALYTICS) {
            llGoogleAnalytics.setVisibility(View.VISIBLE);
            PapyrusConst.GOOGLE_SET_USER_TRACKING = Utils.getGoogleTrackingStatus(mContext);
            if (PapyrusConst.GOOGLE_SET_USER_TRACKING) {
                toggleAnalytics.setChecked(true);
            } else {
                toggleAnalytics.setChecked(false);
            }
        } else {
            llGoogleAnalytics.setVisibility(View.GONE);
        }
        // The logging toggle state comes from whether this cache file exists; sendLogAsEmail reads
        // the same path.
        File file = new File(mContext.getCacheDir() + File.separator + "TrellLog.txt");
        if (file.exists()) {
            toggleCustomLog.setChecked(true);
            btnSendReport.setEnabled(true);
            CustomLog.writeCustomLog("***** LOG STARTS ******");
        } else {
            toggleCustomLog.setChecked(false);
            llCustomLog.setVisibility(View.GONE);
        }
        if (fadeInAnimation == null) {
            fadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
        }
        // A value starting with "#" is parsed as a colour, for example "#FFFFFF" gives white. Any
        // other non-empty value is a file name under the bookshelf base directory, loaded with
        // Glide. The view is shown and faded in whenever the value is non-null, even when it is
        // empty.
        if (BookShelfTheme.LOGIN_SCREEN_BACKGROUND_iMAGE != null) {
            if (BookShelfTheme.LOGIN_SCREEN_BACKGROUND_iMAGE.startsWith("#")) {
                ivBackground.setBackgroundColor(Color.parseColor(BookShelfTheme.LOGIN_SCREEN_BACKGROUND_iMAGE));
            } else if (!BookShelfTheme.LOGIN_SCREEN_BACKGROUND_iMAGE.equals("")) {
                glideLib = new GlideLib(mContext);
                glideLib.setTitleImgUrl(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator
                        + BookShelfTheme.LOGIN_SCREEN_BACKGROUND_iMAGE);
                glideLib.loadImageInto(ivBackground, this);
            }

            ivBackground.setVisibility(View.VISIBLE);
            ivBackground.startAnimation(fadeInAnimation);
        }

        ivInnerheaderImageview = (ImageView) findViewById(R.id.ivHeaderInnerView);
        FrameLayout.LayoutParams paramsHeader = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (PapyrusConst.layoutHeights.getTopBarHeight()
                        - (PapyrusConst.DISPLAY_DENSITY * 3.0F)));
        BookShelfTheme.SetHeader(ivHeaderBg, ivInnerheaderImageview);

        // INVISIBLE keeps the sign-out label's layout space. It still gets an id and a listener,
        // but hidden views receive no clicks.
        tvSignOut.setVisibility(View.INVISIBLE);
        tvSignOut.setId(BTN_SIGN_OUT);
        tvtermsncondtns.setId(BTN_TERMS_AND_CONDITIONS);
        tvprivacypolicy.setId(BTN_PRIVACY_POLICY);
        btndeleteAccount.setId(BTN_DELETE_ACCOUNT);
        btnSendReport.setId(BTN_SEND_REPORT);
        btnClearReport.setId(BTN_CLEAR_REPORT);

        // A non-cancelable progress dialog keeps the user from dismissing it while a rename or
        // deletion is running; hideDialog is its only dismissal path apart from onDestroy.
        pdDialog = new ProgressDialog(mContext);
        pdDialog.setCancelable(false);
        fltopbar.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();
        // On tablets the container margins are set in raw pixels and are not scaled by display
        // density.
        if (PapyrusConst.IS_TABLET) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((LinearLayout) findViewById(R.id.llayoutcontainer)).getLayoutParams();
            params.setMargins(10, 50, 10, 10);
        }
        tvDisplayName.setTextColor(Color.parseColor("#6D41D1"));
        llLogo.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
    }

    /**
     * Copies the global profile values into the name and email labels. After a failed fetch both
     * show "-1".
     */
    private void configUI() {
        tvDisplayName.setText(MBConst.MB_DISPLAY_NAME);
        tvSettingsEmail.setText(MBConst.MB_EMAIL_ID);
    }

    private void initListener() {
        tvSignOut.setOnClickListener(onClickListener);
        tvDisplayName.setOnClickListener(onClickListener);
        tvtermsncondtns.setOnClickListener(onClickListener);
        btndeleteAccount.setOnClickListener(onClickListener);
        tvprivacypolicy.setOnClickListener(onClickListener);
        btnSendReport.setOnClickListener(onClickListener);
        btnClearReport.setOnClickListener(onClickListener);
    }



    /**
     * The "nodeValue" extra selects the page: 2 for terms and conditions, 3 for the privacy
     * policy.
     */
    private void showAboutPage(int value) {
        Intent about = new Intent(mContext, AboutActivity.class);
        about.putExtra("nodeValue", value);
        startActivity(about);

    }

    private void showDialog(final String msg) {
        pdDialog.setMessage(msg);
        pdDialog.show();
    }

    /**
     * Posts the dismissal to the UI thread, so it can be called from any thread.
     */
    private final void hideDialog() {
        BookShelfSocialNetworkSettings.this.runOnUiThread(new Runnable() {
            public void run() {
                pdDialog.dismiss();
            }
        });
    }

    /**
     * The dialog and its view fields are built only on the first call and then reused. Each call
     * refills the edit box with the label's current text before showing it.
     */
    private void showAlert() {
        if (alert == null) {


            DisplayMetrics metrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int height,width;
            if (!PapyrusConst.IS_TABLET) {
                height = metrics.heightPixels / 2;
            }
            width = metrics.widthPixels / 2;


            //Get Layout Inflater from Context
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);

            //Inflate the edit display name view
            View layout = inflater.inflate(R.layout.editdisplayname, null);
            // Hides the dialog's message line, leaving only the title, the edit box and the two
            // buttons.
            layout.findViewById(R.id.txtMessage).setVisibility(View.GONE);
            tvTitle = (PTextView) layout.findViewById(R.id.txtTitle);
            etEditeddisplayname = (EditText) layout.findViewById(R.id.etDisplayName);
            btnDone = (PTextView) layout.findViewById(R.id.btnDone);
            btnCancel = (PTextView) layout.findViewById(R.id.btnCancel);

            btnDone.setTypeFace(10);
            btnCancel.setTypeFace(5);
            tvTitle.setTypeFace(10);

            // These ids must match the BTN_DONE and BTN_CANCEL cases in onalertButtonsClicked.
            btnDone.setId(BTN_DONE);
            btnCancel.setId(BTN_CANCEL);

            btnDone.setOnClickListener(onalertButtonsClicked);
            btnCancel.setOnClickListener(onalertButtonsClicked);


            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setView(layout);
            alert = builder.create();
        }
        etEditeddisplayname.setText(tvDisplayName.getText()
                .toString());

        alert.show();

    }

    /**
     * cancel is skipped if the dialog was never built, so Done and Cancel are safe to call before
     * showAlert has run.
     */
    private void cancelDialog() {
        if (alert != null) {
            alert.cancel();
        }
    }

    /**
     * Returns the literal "true" on success, or else a message to show as a toast. onPostExecute
     * tells the two apart by that exact string.
     */
    private class UpdateDisplayNameAsynch extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            InputStream input = SocialLayer.updateDisplayName(editedDisplayName, MBConst.ACCESS_TOKEN);
            // A null stream from the service becomes a generic error message instead of a parse
            // attempt.
            if (input == null) {
                return "Some error occured!";
            }
            String values[] = XMLUtils.getDocNodeValue(input,
                    new String[]{"StatusCode", "Status", "Message"}, false);
            // Success needs a non-empty StatusCode that is not "failed". For example, an empty
            // StatusCode returns the Message node's text, which becomes the toast.
            if (!values[0].equals("") && !values[0].equals("failed")) {
                return "true";
            } else {
                return values[2];
            }
        }

        @Override
        protected void onPostExecute(String status) {
            super.onPostExecute(status);
            hideDialog();
            if (status.equals("true")) {
                MBConst.MB_DISPLAY_NAME = editedDisplayName;
                tvDisplayName.setText(editedDisplayName);
                cancelDialog();
                nameUpdated = true;
            } else {
                // On failure the global display name is blanked, but the label keeps its old text.
                MBConst.MB_DISPLAY_NAME = "";
                showToast(status);
            }
        }

    }

    /**
     * Fetches the profile as XML and stores DisplayName and UserName in the globals. onPostExecute
     * then shows them and hides the loading spinner.
     */
    private class GetProfileDetailsAsynch extends AsyncTask<String, Void, Void> {


        @Override
        protected Void doInBackground(String... params) {
            // The globals are preset to "-1", so if the request returns nothing, parsing fails, or
            // a node is missing, "-1" is what appears on screen.
            MBConst.MB_DISPLAY_NAME = "-1";
            MBConst.MB_EMAIL_ID = "-1";
            InputStream input = SocialLayer.getUserProfileDetails(MBConst.ACCESS_TOKEN);
            if (input != null) {
                SAXReader reader = new SAXReader();
                // never resolve external entities from the server response
                reader.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) {
                        return new InputSource(new StringReader(""));
                    }
                });
                try {
                    Document doc = reader.read(input);
                    if (doc != null) {
                        // "//" matches the element at any depth in the response.
                        Node dispnode = doc.selectSingleNode("//DisplayName");
                        if (dispnode != null) {
                            MBConst.MB_DISPLAY_NAME = doc.selectSingleNode("//DisplayName").getText();
                        }
                        Node usernamenode = doc.selectSingleNode("//UserName");
                        if (usernamenode != null) {
                            MBConst.MB_EMAIL_ID = doc.selectSingleNode("//UserName").getText();
                        }
                    }
                } catch (DocumentException e) {
                    e.printStackTrace();
                }
                // The stream is closed even when parsing threw, because the close sits outside the
                // parse try block.
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // configUI writes the same name again and also the email, so the name is set twice
            // here.
            tvDisplayName.setText(MBConst.MB_DISPLAY_NAME);
            configUI();
            pdloader.setVisibility(View.GONE);
        }

    }

    /**
     * When offline, it flips the toggle back to its previous state, shows a no-network toast, and
     * returns false. Otherwise it returns true and changes nothing.
     */
    private boolean processToggleChange(ToggleButton curr) {
        if (!Utils.checkNetworkStatus(mContext)) {
            curr.setChecked(!curr.isChecked());
            showToast(mContext.getResources()
                    .getString(R.string.str_no_network_msg));
            return false;
        } else {
            return true;
        }

    }

    /**
     * Loads the image at imgUrl into imgView through a new GlideLib, with this activity as the
     * listener.
     */
    private void setImage(final ImageView imgView, String imgUrl,
                          boolean isLocal, String mnuId) {

        GlideLib glideLib = new GlideLib(mContext);
        glideLib.setTitleImgUrl(imgUrl);
        glideLib.loadImageInto(imgView, this);


    }

    /**
     * A null bitmap falls back to the default user drawable. A recycled bitmap is ignored, so the
     * view keeps its current image.
     */
    private void setProfileBitmap(Bitmap bitmap, ImageView imgView) {
        if (bitmap == null) {
            setDefaultProfileImage(imgView);
        } else if (bitmap != null && !bitmap.isRecycled()) {
            imgView.setImageBitmap(bitmap);
        }
    }

    private void setDefaultProfileImage(ImageView imgView) {
        imgView.setImageDrawable(defaultImage);
    }

    private void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }

    // back button handler
    public void onBackPressed(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {

        // setResult must come before super.onBackPressed, because super finishes the activity and
        // the result is sent as it finishes.
        if (nameUpdated) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
        this.overridePendingTransition(R.animator.next_activity_in_2, R.animator.current_activity_out_2);
    }

    /**
     * Dismisses any open progress or edit dialog so that no window is left attached to the
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
        if (pdDialog != null) {
            pdDialog.dismiss();
        }
        if (alert != null) {
            alert.dismiss();
        }
        System.gc();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the analytics session through the base library activity with the configured key;
        // onStop ends it, so sessions follow the visible lifetime.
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

    /**
     * Called from the layout. It sets the global tracking flag to match the toggle, sends an
     * enable or disable event to both the analytics tracker and the tag manager, and then persists
     * the setting. The persist call comes after the flag is updated.
     */
    public void onToggleAnalytics(View view) {
        boolean isChecked = ((ToggleButton) view).isChecked();
        GoogleAnalyticsTracking gTracking = new GoogleAnalyticsTracking(mContext);
        GoogleTagManager gTagManager = new GoogleTagManager(mContext);
        if (isChecked) {
            toggleAnalytics.setChecked(true);
            PapyrusConst.GOOGLE_SET_USER_TRACKING = true;
            gTracking.setAnalyticsParameters("UserSetting", "USER_TRACKING",
                    "ENABLED_GOOGLE USER TRACKING", MBConst.ACCESS_TOKEN);
            gTagManager.pushEvent("ENABLED GOOGLE USER TRACKING");
        } else {
            toggleAnalytics.setChecked(false);
            PapyrusConst.GOOGLE_SET_USER_TRACKING = false;
            gTracking.setAnalyticsParameters("UserSetting", "USER_TRACKING",
                    "DISABLED_GOOGLE USER TRACKING", MBConst.ACCESS_TOKEN);
            gTagManager.pushEvent("DISABLED GOOGLE USER TRACKING");
        }
        Utils.setGoogleTrackingStatusPreferences(mContext);
    }

    /**
     * Turning logging on creates the log file, writes a start marker, starts file listing, enables
     * sending, and shows the report panel. Turning it off deletes only the custom log file and
     * hides the panel; unlike Clear, it leaves the other log files and the send button state
     * unchanged.
     */
    public void onToggleClicked(View view) {
        // Is the toggle on?
        boolean on = ((ToggleButton) view).isChecked();

        if (on) {
            CustomLog.createCustomLogFile(mContext);
            btnSendReport.setEnabled(true);
            CustomLog.writeCustomLog("***** LOG STARTS ******");
            CustomLog.startListingFiles(mContext);
            llCustomLog.setVisibility(View.VISIBLE);
        } else {
            count = 2;
            llCustomLog.setVisibility(View.GONE);
            CustomLog.deleteCustomLogFile(mContext);
        }
    }

    /**
     * Works on a new background thread. If the cache log file exists and is readable, it exports
     * the database, zips the log together with the backup if one exists, attaches the zip, and
     * starts the send intent. If there is no log, nothing happens.
     */
    public void sendLogAsEmail() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                ArrayList<String> arrayFilePaths = new ArrayList<String>();

                // The subject takes the form "Report <shelf name> - <manufacturer> - <model>"; the
                // body lists device build details and the RAM and storage figures from Utils.
                final String subject = "Report " + PapyrusConst.BOOK_SHELF_NAME + " - " + Build.MANUFACTURER + " - " + Build.MODEL;
                final String deviceInfo = "\n\n Manufacturer :" + Build.MANUFACTURER + "\n\n Device Model : " + Build.MODEL + "\n\n ID : "
                        + Build.ID + "\n\n Display : " + Build.DISPLAY + "\n\n Build.VERSION.SDK_INT : " + Build.VERSION.SDK_INT
                        + "\n\n Build.VERSION.RELEASE : " + Build.VERSION.RELEASE + "\n\n Build.VERSION.INCREMENTAL : " + Build.VERSION.INCREMENTAL
                        + "\n\n Build.VERSION.HOST : " + Build.HOST + "\n\n Build.VERSION.BRAND : " + Build.BRAND + "\n\n Total Device Ram : " + Utils.getTotalRam(mContext)
                        + "\n\n Total Internal Storage : " + Utils.getTotalInternalMemorySize() + "\n\n Available Internal Storage : " + Utils.getAvailableInternalMemorySize()
                        + "\n\n Total External Storage : " + Utils.getTotalExternalMemorySize() + "\n\n Available External Storage : " + Utils.getAvailableExternalMemorySize()
                        + "\n\n Build.VERSION.HOST : " + Build.HOST;
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@bookshelf.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                // The zip MIME type matches the single archive attached as EXTRA_STREAM.
                emailIntent.setType("application/zip");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, deviceInfo);

                File file = new File(mContext.getCacheDir() + File.separator + "TrellLog.txt");
                if (file.exists() && file.canRead()) {
                    // The database is exported before its backup path is checked, so a successful
                    // export can be included in the same report.
                    BookShelfSocialNetworkSettings.this.exportDbToSdCard();
                    arrayFilePaths.add(mContext.getCacheDir() + File.separator + "TrellLog.txt");
                    File dbFile = new File(FileUtils.getSDCardPathWithoutChecksumOf("PapyrusDb_backup.db"));
                    if (dbFile.exists()) {
                        arrayFilePaths.add(FileUtils.getSDCardPathWithoutChecksumOf("PapyrusDb_backup.db"));
                    }

                    zipContents(arrayFilePaths, mContext.getCacheDir() + "/TrellLog.zip");//zip the log and database backup into one archive
                    emailIntent.putExtra(Intent.EXTRA_STREAM, Utils.getFileUri(mContext, mContext.getCacheDir() + File.separator + "TrellLog.zip")); //attach the zipped report
                    startActivity(emailIntent);
                }

            }
        }).start();

    }

    private void exportDbToSdCard() {
        DatabaseHelper.exportDbToPath(mContext);
    }


    /**
     * Writes each path as one entry named after its last "/" segment; for example,
     * ".../cache/TrellLog.txt" becomes "TrellLog.txt". Any exception is printed and ends the
     * method, so a file that cannot be opened stops the files after it from being added.
     */
    private void zipContents(ArrayList<String> files, String zipFileName) {
        try {
            FileOutputStream dest = new FileOutputStream(zipFileName);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[2048];
            for (int i = 0; i < files.size(); i++) {
                FileInputStream fi = new FileInputStream(files.get(i));
                BufferedInputStream origin = new BufferedInputStream(fi, 2048);
                ZipEntry entry = new ZipEntry(files.get(i).substring(files.get(i).lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;
                // Copies in chunks of up to 2048 bytes until read returns -1, writing only the
                // count actually read each time.
                while ((count = origin.read(data, 0, 2048)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
            // Closing the stream finishes the last entry and writes the archive's directory;
            // before that the zip is not complete.
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Consumes both volume keys by returning true, so the system volume does not change on this
     * screen. Volume up counts on key release and volume down on key press; for example, from 2,
     * one press of each brings count to 0. Other keys get the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        final int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_UP) {
                    if (count > 0) {
                        count--;
                    }
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    if (count > 0) {
                        count--;
                    }
                }
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }
}
