package com.dradato.sociallayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import com.dradato.baselibrary.AsyncTaskExecutor;
import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.baselibrary.R;
import com.dradato.customviews.CustomToast;
import com.dradato.utils.Utils;
import com.dradato.utils.XMLUtils;

import java.io.InputStream;
import java.util.HashMap;

/**
 * The social (mBlurb) part of a title, or of an instance inside a book: opens its home screen with
 * the likes, loves and comments, the comment screen, the newsletter sign-up, the sign-in screen and
 * the share selector. One component is current at a time, the one for the instance id of the last
 * mblurb link.
 */
public class MBComponent {

    /**
     * The library activity the social layer works with (access token refresh, the current book's
     * row, clearing a previous user's data). Set by the activity that opens a component.
     */
    public static PapyrusBaseLibraryActivity baseLibraryActivity;

    // Tabs of startMBHomeScreen
    static final int TAB_LIKES = 1;
    static final int TAB_LOVES = 2;
    static final int TAB_COMMENTS = 3;
    /**
     * This is not a home screen tab: startMBHomeScreen opens PostComment for it instead.
     */
    static final int TAB_POST_COMMENT = 4;

    /**
     * Every initMBComponent replaces this, so getCurrentInstance can only return the latest
     * component.
     */
    private static MBComponent currentInstance;

    private Context mContext;
    private String instanceId;
    private String title;

    public MBComponent(Context context, String instanceId, String title, MBParams mbParams) {
        initMBComponent(context, instanceId, title, mbParams);
    }

    /**
     * Returns the current component when it belongs to this instance id, else null.
     */
    public static MBComponent getCurrentInstance(String instanceId, MBParams mbParams) {
        // A null id matches a component opened with a null id, because initMBComponent stores null
        // as "".
        if (currentInstance != null && currentInstance.instanceId.equals(instanceId == null ? "" : instanceId))
            return currentInstance;
        return null;
    }

    /**
     * Points the component at the context that opens it, its instance and the title shown as its
     * context name, and makes it the current one. A library activity opening it becomes
     * {@link #baseLibraryActivity}.
     */
    public void initMBComponent(Context context, String instanceId, String title, MBParams mbParams) {
        mContext = context;
        // A link without an instance id belongs to the current book (MBlurbUtils.getInstaceId).
        this.instanceId = instanceId == null ? "" : instanceId;
        this.title = title == null ? "" : title;
        if (context instanceof PapyrusBaseLibraryActivity)
            MBlurbUtils.setBaseLibraryActivity((PapyrusBaseLibraryActivity) context);
        currentInstance = this;
    }

    /**
     * Opens the home screen on a tab: {@link #TAB_LIKES}, {@link #TAB_LOVES} or
     * {@link #TAB_COMMENTS}; {@link #TAB_POST_COMMENT} opens the comment screen with the text given
     * (may be null).
     */
    public void startMBHomeScreen(int tab, String text) {
        Intent intent;
        if (tab == TAB_POST_COMMENT) {
            intent = new Intent(mContext, PostComment.class);
            intent.putExtra(PostComment.MBLURB_USER_ACTION_TEXT, text);
        } else {
            intent = new Intent(mContext, MBHomeScreen.class);
            intent.putExtra(MBHomeScreen.EXTRA_TAB, tab);
        }
        // The key spelling is the one PostComment reads.
        intent.putExtra("instnaceId", instanceId);
        // MBHomeScreen and PostComment show this as the header title; it is "" when the component
        // got a null title.
        intent.putExtra("contextName", title);
        startActivity(intent);
    }

    /**
     * Signs the email ("" for the signed-in user's) up for the newsletter in the background and
     * remembers it in the newsletter preferences.
     */
    public void startNewsLetterSignUp(Context context, String email) {
        if (!Utils.checkNetworkStatus(context)) {
            Toast.makeText(context, context.getString(R.string.str_no_network_msg), Toast.LENGTH_SHORT).show();
            return;
        }
        // The task keeps only the application context, so it holds no activity while the request
        // runs.
        AsyncTaskExecutor.executeConcurrently(new NewsLetterSignUpAsynch(context.getApplicationContext()), email);
    }

    /**
     * Opens the sign-in screen. For a newsletter link, the sign-up is done by the sign-in itself
     * (PapyrusConst.SET_NEWSLETTER, read by MBlurbUtils after the access token is fetched).
     */
    public void startSignInScreen(MBParams mbParams) {
        // String.valueOf turns a missing "type" into "null", which matches nothing, so the flag
        // stays as it was.
        if (mbParams != null && mbParams.query != null
                && "newslettersignup".equalsIgnoreCase(String.valueOf(mbParams.query.get("type"))))
            PapyrusConst.SET_NEWSLETTER = true;
        Intent intent = new Intent(mContext, BookShelfRegister.class);
        Bundle bundle = new Bundle();
        bundle.putString(BookShelfRegister.SIGN_IN_USERNAME, "");
        intent.putExtra(BookShelfRegister.BUNDLE_EXTRA_KEY, bundle);
        startActivity(intent);
    }

    /**
     * Lets the user pick an app to share the link's text (query "text") and address (query "url"),
     * with the image address when the link gives one.
     */
    public void showCustomShareSelector(HashMap<String, Object> query, String imageUrl, WebView webView) {
        // Each present part is joined to the ones before it by one space. For example, text "Read
        // this" and url "U" give "Read this U", and url alone gives "U".
        StringBuilder text = new StringBuilder();
        if (query != null && query.get("text") != null)
            text.append(query.get("text").toString());
        if (query != null && query.get("url") != null)
            text.append(text.length() > 0 ? " " : "").append(query.get("url").toString());
        // Any address starting with "http" is added, so both http and https images are shared.
        if (imageUrl != null && imageUrl.startsWith("http"))
            text.append(text.length() > 0 ? " " : "").append(imageUrl);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The subject is the component's title, or "" when it was opened without one.
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        startActivity(Intent.createChooser(intent, mContext.getString(R.string.mb_share_title)));
    }

    /**
     * Reads the display name from a profile reply (node DisplayName) into MBConst.MB_DISPLAY_NAME;
     * without a reply the name is left as it was.
     */
    public static String getDocNodeValue(InputStream inputStream) {
        // A null stream leaves MB_DISPLAY_NAME unchanged, and that earlier value is returned.
        if (inputStream != null)
            MBConst.MB_DISPLAY_NAME = XMLUtils.getDocNodeValue(inputStream, "DisplayName", false, true);
        return MBConst.MB_DISPLAY_NAME;
    }

    private void startActivity(Intent intent) {
        // Android throws when an activity is started from a non-activity context, such as the
        // application, without FLAG_ACTIVITY_NEW_TASK.
        if (!(mContext instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * params[0] is the email to sign up.
     */
    private static class NewsLetterSignUpAsynch extends AsyncTask<String, Void, Void> {
        private final Context context;

        NewsLetterSignUpAsynch(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(String... params) {
            String accessToken = MBlurbUtils.getAccessTokenIfEmpty(MBConst.ACCESS_TOKEN);
            new SocialLayer().setNewsLetterSignUp(params[0], accessToken);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The file name is the package name plus ".newsletter". Anything reading the flag must
            // use the same file and key.
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".newsletter",
                    Context.MODE_PRIVATE);
            prefs.edit().putBoolean("News_Letter_SignedUp", true).commit();
            CustomToast.makeText(context, context.getString(R.string.mb_newsletter_signed_up), Toast.LENGTH_SHORT)
                    .show();
        }
    }
}
