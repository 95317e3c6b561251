/*
 * Activity that lets a logged-in user type a comment and post it in the background through
 * SocialLayer. onCreate reads the target ids and any prefilled text from the launching intent. A
 * logged-out user is sent to BookShelfRegister with those extras, so the form can be rebuilt after
 * login. Save runs PostAsynchronouse, which hands the text to SocialLayer with this activity as
 * its listener. onCommentPosted then closes the progress dialog and either returns RESULT_OK or
 * keeps the text for another try. Cancel and back return RESULT_CANCELED, and each exit goes
 * through finishActivity for the slide animation.
 */
package com.dradato.sociallayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.dradato.baselibrary.BookShelfTheme;
import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.baselibrary.R;
import com.dradato.customviews.PTextView;
import com.dradato.utils.DisplayUtils;
import com.dradato.utils.Utils;

public class PostComment extends Activity implements SocialLayer.SocialLayerListener {
    // layout elements
    private EditText etBookmarkDescription;
    private PTextView btnCancel;
    private PTextView btnSave;
    // mem variables
    private final int BTN_CANCEL = 0;
    private final int BTN_SAVE = 1;
    public static final String MBLURB_USER_ACTION_TEXT = "userActionText";
    private static final int REGISTER_ACTIVITY = 0xff0000;
    private Context mContext;
    private String instanceId;
    /**
     * Text used to prefill the editor; it is also forwarded to the register screen, so a draft
     * survives the login detour.
     */
    private String userActionText;
    private ProgressDialog pdLoader;
    /**
     * commentId, instanceParentId and contextName are passed unchanged to SocialLayer.postComment
     * when posting.
     */
    private String commentId;

    private String instanceParentId;
    private String contextName;

    private int autoLogin;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Non-OK results return early and skip even super.onActivityResult; only RESULT_OK with
        // REGISTER_ACTIVITY closes this screen and passes RESULT_OK on.
        if(resultCode != RESULT_OK) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REGISTER_ACTIVITY) {
            setResult(RESULT_OK);
            finishActivity();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.postcomment);
        // When the system recreates this screen from saved state, it closes at once instead of
        // rebuilding the form.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        if (PapyrusConst.IS_STATUSBAR_VISIBLE)
            setStatusbarVisible();
        DisplayUtils.setScreenConfiguration(this);
        // Sets the slide-up opening animation; finishActivity applies the matching closing one.
        overridePendingTransition(R.animator.slide_up, R.animator.slide_down);
        mContext = this;
        if (PapyrusConst.IS_STATUSBAR_VISIBLE) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getWindow().setStatusBarColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // The soft-input mode is set before the views are read, so the editor opens with the
        // keyboard shown.
        this.showKeyboard();
        // init must run before initListener, which uses the buttons it finds, and before the login
        // check, which forwards the fields it reads.
        init();
        initListener();

        // Check if user is logged in or not
        if (!MBlurbUtils.isLoggedInWithEmail(mContext)) {
            // Not logged in: hands the same instance, parent, context and text extras to the
            // register screen, which starts this screen again with them once signed in.
            Intent myIntent = new Intent(mContext, BookShelfRegister.class);
            Bundle bundle = new Bundle();
            bundle.putString(BookShelfRegister.START_ACTIVITY_ON_SUCCESS, PostComment.class.getName());
            bundle.putInt("doAction", 2);
            bundle.putString("instnaceId", instanceId);
            bundle.putString("instanceParentId", instanceParentId);
            bundle.putString("contextName", contextName);
            bundle.putString("commentId", commentId);
            bundle.putString(MBLURB_USER_ACTION_TEXT, userActionText);
            myIntent.putExtra("BundleExtra", bundle);

            // Started with startActivity, not for a result, so onActivityResult never sees
            // REGISTER_ACTIVITY from here; onResume closes this screen, and the register screen
            // opens a new one after login.
            mContext.startActivity(myIntent);
            return;
        }
    }

    private void setStatusbarVisible() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
        }
    }

    private void init() {
        if (PapyrusConst.IS_STATUSBAR_VISIBLE)
            findViewById(R.id.llMain).setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
        // Started again by the register screen after login, the extras come in its "BundleExtra".
        if (getIntent().getBundleExtra("BundleExtra") != null)
            getIntent().putExtras(getIntent().getBundleExtra("BundleExtra"));
        // These keys match the ones onCreate writes for the register screen, so a direct start and
        // a restart after login read the same names.
        instanceId = getIntent().getStringExtra("instnaceId");
        userActionText = getIntent().getStringExtra(MBLURB_USER_ACTION_TEXT);
        commentId = getIntent().getStringExtra("commentId");

        instanceParentId = getIntent().getStringExtra("instanceParentId");
        contextName = getIntent().getStringExtra("contextName");
        // A null context name becomes "" before it reaches postComment; the other ids may stay
        // null, and a null instanceId later makes Save do nothing.
        if (contextName == null)
            contextName = "";

        if (PapyrusConst.IS_STATUSBAR_VISIBLE)
            findViewById(R.id.llMain).setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
        etBookmarkDescription = ((EditText) findViewById(R.id.etBookmarkDescription));
        if (userActionText != null)
            etBookmarkDescription.setText(userActionText);
        btnCancel = (PTextView) findViewById(R.id.btnCancel);
        btnSave = (PTextView) findViewById(R.id.btnSave);
        btnSave.setTypeFace(10);
        btnCancel.setTypeFace(5);

        // The user cannot cancel the loader; it stays up until onCommentPosted cancels it or the
        // task's onPostExecute dismisses it.
        pdLoader = new ProgressDialog(this);
        pdLoader.setTitle("");
        pdLoader.setMessage(mContext.getResources().getString(R.string.str_loader_posting_msg));
        pdLoader.setIndeterminate(true);
        pdLoader.setCancelable(false);
    }

    @Override
    protected void onResume(){
        super.onResume();

        // This check runs on every return to the foreground, so a session that ended while the
        // screen was hidden closes it rather than letting it post without login.
        if (!MBlurbUtils.isLoggedInWithEmail(mContext)) {
            finish();
            return;
        }
    }

    private void initListener() {
        // Setting ids 0 and 1 overwrites the layout ids, so findViewById with R.id.btnCancel or
        // R.id.btnSave no longer finds these views after this call.
        btnCancel.setId(BTN_CANCEL);
        btnSave.setId(BTN_SAVE);
        btnSave.setOnClickListener(onBtnClicked);
        btnCancel.setOnClickListener(onBtnClicked);
    }


    private void showKeyboard() {
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    private View.OnClickListener onBtnClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each click is logged to analytics with the instance id before the action runs; ids
            // other than 0 and 1 are ignored.
            switch (v.getId()) {
                case BTN_CANCEL:
                    MBlurbUtils.TrackEvent(MBFlurryParams.POST_PG_CANCEL, instanceId, mContext);
                    onCancelClicked();
                    break;
                case BTN_SAVE:
                    MBlurbUtils.TrackEvent(MBFlurryParams.POST_PG_POST, instanceId, mContext);
                    onSaveClicked();
                    break;
            }
        }
    };

    private void onCancelClicked() {
        setResult(RESULT_CANCELED);
        finishActivity();
    }

    private void onSaveClicked() {
        // check the network connection
        if (!Utils.checkNetworkStatus(mContext)) {
            showToast(mContext.getResources()
                    .getString(R.string.str_no_network_msg));
            return;
        }
        if (instanceId == null)
            return;

        String data = etBookmarkDescription.getText().toString().trim();

        if (data.length() > 0) {
            // The loader is shown before the task starts; the trimmed text becomes params[0] in
            // doInBackground.
            pdLoader.show();
            PostAsynchronouse postAsynchronouseObj = new PostAsynchronouse();
            postAsynchronouseObj.execute(data);
        }
    }

    private void showToast(final String msg) {
        // Posting through runOnUiThread lets a caller on the AsyncTask worker thread raise a
        // toast; on the UI thread it runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onCommentPosted(final boolean status) {
        Utils.Logd("Status " + status, "logcomment");
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                pdLoader.cancel();
                if (status) {
                    showToast(mContext.getResources().getString(R.string.str_comment_posted));
                    setResult(RESULT_OK);
                    finishActivity();
                } else {
                    showToast(mContext.getResources().getString(R.string.str_some_error_occurred_msg));
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing the loader here avoids a leaked-window error if the screen is destroyed while
        // it is showing.
        if (pdLoader != null)
            pdLoader.dismiss();
    }

    @Override
    public void onBackPressed() {
        // Back does not call super; it returns RESULT_CANCELED and uses finishActivity, so the
        // closing animation matches Cancel.
        setResult(RESULT_CANCELED);
        finishActivity();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The Flurry session opened here is closed in onStop, pairing one session with each
        // visible period.
        PapyrusBaseLibraryActivity.startFlurrySession(this, PapyrusConst.FLURRY_KEY);
    }

    @Override
    protected void onStop() {
        super.onStop();
        PapyrusBaseLibraryActivity.endFlurrySession(this);
    }

    private void finishActivity() {
        // overridePendingTransition must follow finish directly to replace the default exit
        // animation with the slide-down.
        finish();
        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
    }

    // motto: async task for processing stuff in background thread
    private class PostAsynchronouse extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            // When canDoAction refuses action 2 the failure is shown through onCommentPosted and
            // the task returns false.
            if (MBlurbUtils.canDoAction(mContext, 2)) {
                SocialLayer socialLayerObj = new SocialLayer(PostComment.this);
                // The session token and current book id are read from static state at post time,
                // not captured when the screen opened.
                socialLayerObj.postComment(MBlurbUtils.getInstaceId(instanceId), params[0], MBConst.ACCESS_TOKEN, contextName, PapyrusConst.CURRENT_BOOK_ID, instanceParentId, commentId);
            } else {
                onCommentPosted(false);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Dismisses the loader whatever the result; onCommentPosted may already have cancelled
            // it, and dismissing a closed dialog does nothing.
            pdLoader.dismiss();
        }
    }
}
