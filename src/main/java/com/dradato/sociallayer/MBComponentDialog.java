package com.dradato.sociallayer;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dradato.baselibrary.AsyncTaskExecutor;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.baselibrary.R;
import com.dradato.customviews.CustomToast;
import com.dradato.utils.TextUtils;
import com.dradato.utils.Utils;
import com.dradato.utils.XMLUtils;

import java.io.InputStream;

/**
 * The social actions taken straight from a link, without opening the home screen: liking the
 * current book for the signed-in user. The outcome is shown as a toast. One dialog is current at a
 * time, the one for the instance id of the last mblurb link.
 */
public class MBComponentDialog {

    /**
     * Replaced by every initMBDialog, so only the latest dialog is returned.
     */
    private static MBComponentDialog currentInstance;

    private Context mContext;
    private String instanceId;

    /**
     * Returns the current dialog when it belongs to this instance id, else null.
     */
    public static MBComponentDialog getCurrentInstance(String instanceId) {
        // A null id matches a dialog opened with a null id, because initMBDialog stores null as
        // "".
        if (currentInstance != null && currentInstance.instanceId.equals(instanceId == null ? "" : instanceId))
            return currentInstance;
        return null;
    }

    /**
     * Makes this the current dialog for the instance id, with null stored as "".
     */
    public void initMBDialog(Context context, String instanceId, String title) {
        mContext = context;
        this.instanceId = instanceId == null ? "" : instanceId;
        currentInstance = this;
    }

    /**
     * Likes the current book (PapyrusConst.CURRENT_BOOK_ID) for the signed-in user. The server
     * turns a like on and off, so a book the user already likes is left as it is: a user's like is
     * counted once.
     */
    public void createLike() {
        if (!Utils.checkNetworkStatus(mContext)) {
            CustomToast.makeText(mContext, mContext.getString(R.string.str_no_network_msg), Toast.LENGTH_SHORT).show();
            return;
        }
        // The book id is read when the like is asked for, so a later change of the current book
        // does not move the like.
        AsyncTaskExecutor.executeConcurrently(new CreateLikeAsynch(PapyrusConst.CURRENT_BOOK_ID));
    }

    /**
     * Turns the user's like or love (MBParams.TYPE_LIKE or TYPE_LOVE) of a book on or off and, on
     * success, stores the new count and the user's action in MBConst. Returns the reply's
     * StatusCode ("1" on success), Message, Count and UserAction.
     */
    static String[] postUserAction(String actionType, String bookId) {
        String accessToken = MBlurbUtils.getAccessTokenIfEmpty(MBConst.ACCESS_TOKEN);
        InputStream reply = new SocialLayer().postUserAction(actionType, accessToken, bookId);
        String[] values = XMLUtils.getDocNodeValue(reply, new String[]{"StatusCode", "Message", "Count", "UserAction"},
                false);
        // Only a StatusCode of "1" changes MBConst. Count must then be an integer, or parseInt
        // throws.
        if (values[0].equals("1")) {
            // Any type other than TYPE_LIKE is stored as a love.
            if (actionType.equals(MBParams.TYPE_LIKE)) {
                MBConst.tot_like_count = Integer.parseInt(values[2]);
                MBConst.IS_LIKE_USER_ACTIVE = Boolean.parseBoolean(values[3]);
            } else {
                MBConst.tot_love_count = Integer.parseInt(values[2]);
                MBConst.IS_LOVE_USER_ACTIVE = Boolean.parseBoolean(values[3]);
            }
        }
        return values;
    }

    /**
     * Makes the title's details page fetch its details, and so its counts, again when it is next
     * shown: it does so on resume when the "fromRating" flag (Utils.getlastMbratingbarvalue) is
     * set.
     */
    static void setDetailsChanged(Context context) {
        // Uses the same file and key that Utils.getlastMbratingbarvalue reads. apply() writes in
        // the background.
        context.getSharedPreferences("lastMbratingbar", Context.MODE_PRIVATE).edit()
                .putBoolean("fromRating", true).apply();
    }

    /**
     * An inner class: it reads the dialog's mContext as it runs, so a later initMBDialog changes
     * the context it uses.
     */
    private class CreateLikeAsynch extends AsyncTask<Void, Void, Boolean> {
        private final String bookId;
        private String message;

        CreateLikeAsynch(String bookId) {
            this.bookId = bookId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String accessToken = MBlurbUtils.getAccessTokenIfEmpty(MBConst.ACCESS_TOKEN);
            String userName = TextUtils.getUserNameOrPassWord(MBConst.MB_USERNAME_PASSWORD, 0);
            // Checked before posting because the server toggles a like, and a second post would
            // remove it.
            if (MBlurbUtils.getTotalLikeCount(userName, accessToken)) {
                message = mContext.getString(R.string.mb_already_liked);
                return false;
            }
            String[] values = postUserAction(MBParams.TYPE_LIKE, bookId);
            if (values[0].equals("1")) {
                message = mContext.getString(R.string.mb_liked);
                return true;
            }
            // An empty Message falls back to the generic error text.
            message = values[1].equals("") ? mContext.getString(R.string.str_some_error_occurred_msg) : values[1];
            return false;
        }

        @Override
        protected void onPostExecute(Boolean liked) {
            super.onPostExecute(liked);
            // Only a new like marks the details page for a refresh. The toast is shown either way.
            if (liked)
                setDetailsChanged(mContext);
            CustomToast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        }
    }
}
