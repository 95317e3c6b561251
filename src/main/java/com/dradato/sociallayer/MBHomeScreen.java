/*
 * Shows one book's likes, loves or comments and lets the user toggle a like or love or open the
 * comment screen. onResume and each tab change run LoadActivitiesAsynch, which refreshes the
 * shared MBConst counts and then fetches the tab's list. The XML reply is walked with small DOM
 * helpers into CommentListData or UserActionData rows, which ActivityListAdapter draws. The action
 * button either opens PostComment for a result or toggles through MBComponentDialog.postUserAction
 * and reloads. Counts live in MBConst static fields, written by background work and read by
 * showCounts on the UI thread.
 */
package com.dradato.sociallayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dradato.baselibrary.AsyncTaskExecutor;
import com.dradato.baselibrary.BookShelfTheme;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.baselibrary.R;
import com.dradato.customviews.PTextView;
import com.dradato.utils.TextUtils;
import com.dradato.utils.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The social home screen of the current book (opened by {@link MBComponent#startMBHomeScreen}): the
 * counts of likes, loves and comments as tabs, and the tab's list from the server: who liked, who
 * loved, or the comments with their latest reply. Likes and loves are turned on and off here;
 * comments are written, answered (a tap on another reader's comment) and changed (a tap on one's
 * own) in {@link PostComment}.
 */
public class MBHomeScreen extends Activity {

    static final String EXTRA_TAB = "tab";
    /**
     * Request code that lets onActivityResult pick out the comment screen's result.
     */
    private static final int POST_COMMENT = 0x4d42;

    private Context mContext;
    /**
     * The shown tab, one of the MBComponent TAB_ values; finished loads compare against it to drop
     * stale results.
     */
    private int tab;
    private String instanceId;
    private String contextName;
    private String bookId;

    private MBButton btnTabLikes;
    private MBButton btnTabLoves;
    private MBButton btnTabComments;
    private MBButton btnAction;
    private PTextView tvEmpty;
    private ProgressBar pbLoading;
    private ActivityListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mb_home_screen);
        mContext = this;
        // With no tab extra the screen opens on comments. The "instnaceId" key matches the
        // spelling MBComponent writes.
        tab = getIntent().getIntExtra(EXTRA_TAB, MBComponent.TAB_COMMENTS);
        instanceId = getIntent().getStringExtra("instnaceId");
        contextName = getIntent().getStringExtra("contextName");
        // The static is read once, so every list and action request of this screen targets the
        // same book even if CURRENT_BOOK_ID changes later.
        bookId = PapyrusConst.CURRENT_BOOK_ID;

        findViewById(R.id.rlMBHeader).setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
        PTextView tvTitle = (PTextView) findViewById(R.id.tvMBTitle);
        tvTitle.setText(contextName);
        tvTitle.setTypeFace(6);
        btnTabLikes = (MBButton) findViewById(R.id.btnMBTabLikes);
        btnTabLoves = (MBButton) findViewById(R.id.btnMBTabLoves);
        btnTabComments = (MBButton) findViewById(R.id.btnMBTabComments);
        btnAction = (MBButton) findViewById(R.id.btnMBAction);
        tvEmpty = (PTextView) findViewById(R.id.tvMBEmpty);
        pbLoading = (ProgressBar) findViewById(R.id.pbMBLoading);
        ListView lvActivities = (ListView) findViewById(R.id.lvMBActivities);
        adapter = new ActivityListAdapter();
        lvActivities.setAdapter(adapter);

        findViewById(R.id.btnMBClose).setOnClickListener(onBtnClicked);
        btnTabLikes.setOnClickListener(onBtnClicked);
        btnTabLoves.setOnClickListener(onBtnClicked);
        btnTabComments.setOnClickListener(onBtnClicked);
        btnAction.setOnClickListener(onBtnClicked);
        // Only comment rows react to a tap; onCommentClicked ignores like and love rows.
        lvActivities.setOnItemClickListener(onCommentClicked);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on return from the comment screen, so a new comment shows at once.
        loadActivities();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the comment screen marks the details page for refetch; the list
        // itself reloads in onResume anyway.
        if (requestCode == POST_COMMENT && resultCode == RESULT_OK)
            MBComponentDialog.setDetailsChanged(mContext);
    }

    private View.OnClickListener onBtnClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btnMBClose) {
                finish();
            } else if (v.getId() == R.id.btnMBTabLikes) {
                showTab(MBComponent.TAB_LIKES);
            } else if (v.getId() == R.id.btnMBTabLoves) {
                showTab(MBComponent.TAB_LOVES);
            } else if (v.getId() == R.id.btnMBTabComments) {
                showTab(MBComponent.TAB_COMMENTS);
            } else if (v.getId() == R.id.btnMBAction) {
                onActionClicked();
            }
        }
    };

    private AdapterView.OnItemClickListener onCommentClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object item = adapter.getItem(position);
            if (!(item instanceof CommentListData))
                return;
            CommentListData comment = (CommentListData) item;
            // The user's own comment (IsAuthor) opens for editing with its id and text; another
            // reader's opens a reply with its id as the parent.
            if (comment.isAuthorValue())
                startPostComment(comment.getCommentid(), comment.getCommentText(), null);
            else
                startPostComment(null, null, comment.getCommentid());
        }
    };

    private void showTab(int newTab) {
        tab = newTab;
        // Clearing first keeps the old tab's rows from showing under the new tab while its load
        // runs.
        adapter.setItems(new ArrayList<Object>());
        // Runs before the load so the new tab is marked and the action relabelled at once, using
        // the counts already cached.
        showCounts();
        loadActivities();
    }

    private void onActionClicked() {
        // The comments tab only opens the comment screen here, so it skips the network check that
        // the like and love toggle needs.
        if (tab == MBComponent.TAB_COMMENTS) {
            startPostComment(null, null, null);
            return;
        }
        if (!Utils.checkNetworkStatus(mContext)) {
            showToast(getString(R.string.str_no_network_msg));
            return;
        }
        // Blocks a second tap while the request runs: the server toggles, so two taps would undo
        // each other. UserActionAsynch re-enables it on success or failure.
        btnAction.setEnabled(false);
        AsyncTaskExecutor.executeConcurrently(new UserActionAsynch(),
                tab == MBComponent.TAB_LIKES ? MBParams.TYPE_LIKE : MBParams.TYPE_LOVE);
    }

    /**
     * Opens the comment screen: a new comment, a reply to instanceParentId, or a change of the
     * user's comment commentId.
     */
    private void startPostComment(String commentId, String text, String instanceParentId) {
        Intent intent = new Intent(mContext, PostComment.class);
        intent.putExtra("instnaceId", instanceId);
        intent.putExtra("contextName", contextName);
        intent.putExtra(PostComment.MBLURB_USER_ACTION_TEXT, text);
        intent.putExtra("commentId", commentId);
        intent.putExtra("instanceParentId", instanceParentId);
        // Started for a result so onActivityResult can react when a comment was posted.
        startActivityForResult(intent, POST_COMMENT);
    }

    private void loadActivities() {
        // Offline, the list and spinner are left as they are and only a toast shows.
        if (!Utils.checkNetworkStatus(mContext)) {
            showToast(getString(R.string.str_no_network_msg));
            return;
        }
        pbLoading.setVisibility(View.VISIBLE);
        tvEmpty.setVisibility(View.GONE);
        // The tab is passed by value so the result can be matched to the tab it was fetched for.
        AsyncTaskExecutor.executeConcurrently(new LoadActivitiesAsynch(tab));
    }

    /**
     * Shows the counts in MBConst on the tabs, the current tab in bold, and the action of the tab.
     */
    private void showCounts() {
        btnTabLikes.setText(getString(R.string.mb_tab_likes, MBConst.tot_like_count));
        btnTabLoves.setText(getString(R.string.mb_tab_loves, MBConst.tot_love_count));
        btnTabComments.setText(getString(R.string.mb_tab_comments, MBConst.tot_comments_count));
        btnTabLikes.setTypeFace(tab == MBComponent.TAB_LIKES ? 7 : 4);
        btnTabLoves.setTypeFace(tab == MBComponent.TAB_LOVES ? 7 : 4);
        btnTabComments.setTypeFace(tab == MBComponent.TAB_COMMENTS ? 7 : 4);
        // The label follows MBConst's user flag: with IS_LIKE_USER_ACTIVE true the likes tab
        // offers "unlike".
        if (tab == MBComponent.TAB_LIKES)
            btnAction.setText(MBConst.IS_LIKE_USER_ACTIVE ? R.string.mb_unlike : R.string.mb_like);
        else if (tab == MBComponent.TAB_LOVES)
            btnAction.setText(MBConst.IS_LOVE_USER_ACTIVE ? R.string.mb_unlove : R.string.mb_love);
        else
            btnAction.setText(R.string.mb_write_comment);
    }

    private void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Fetches the counts into MBConst and the list of one tab.
     */
    private class LoadActivitiesAsynch extends AsyncTask<Void, Void, ArrayList<Object>> {
        private final int requestTab;
        private String message = "";

        LoadActivitiesAsynch(int requestTab) {
            this.requestTab = requestTab;
        }

        @Override
        protected ArrayList<Object> doInBackground(Void... params) {
            String accessToken = MBlurbUtils.getAccessTokenIfEmpty(MBConst.ACCESS_TOKEN);
            // Its return value is ignored; the call refreshes the MBConst totals and user flags
            // before showCounts reads them in onPostExecute.
            MBlurbUtils.getAllCommentsCount(TextUtils.getUserNameOrPassWord(MBConst.MB_USERNAME_PASSWORD, 0),
                    accessToken, false);
            // Every tab other than likes and loves lists comments.
            String actionType = requestTab == MBComponent.TAB_LIKES ? MBParams.TYPE_LIKE
                    : requestTab == MBComponent.TAB_LOVES ? MBParams.TYPE_LOVE : MBParams.TYPE_COMMENT;
            Element reply = parse(new SocialLayer().getUserActionList(actionType, accessToken, bookId));
            ArrayList<Object> items = new ArrayList<Object>();
            // Three outcomes: no or unreadable reply gives the generic error; a StatusCode other
            // than "1" gives the server's Message, possibly ""; otherwise the rows are read.
            if (reply == null) {
                message = getString(R.string.str_some_error_occurred_msg);
            } else if (!getText(reply, "StatusCode").equals("1")) {
                message = getText(reply, "Message");
            } else if (requestTab == MBComponent.TAB_COMMENTS) {
                // Comments sit under Comments/Comment as direct children, so replies nested deeper
                // are not listed as top-level comments.
                for (Element comments : getChildren(reply, "Comments"))
                    for (Element comment : getChildren(comments, "Comment"))
                        items.add(readComment(comment));
            } else {
                for (Element users : getChildren(reply, "Users"))
                    for (Element user : getChildren(users, "User"))
                        items.add(new UserActionData(instanceId, instanceId, "", getText(user, "UserId"),
                                getText(user, "DisplayName"), "", contextName));
            }
            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<Object> items) {
            super.onPostExecute(items);
            // A tab changed while loading has its own load on the way.
            if (requestTab != tab)
                return;
            pbLoading.setVisibility(View.GONE);
            showCounts();
            adapter.setItems(items);
            if (items.isEmpty()) {
                // An empty message means a successful reply with no rows, or a failure with no
                // Message; both show the tab's own empty text.
                if (message.equals(""))
                    message = getString(tab == MBComponent.TAB_LIKES ? R.string.mb_empty_likes
                            : tab == MBComponent.TAB_LOVES ? R.string.mb_empty_loves : R.string.mb_empty_comments);
                tvEmpty.setText(message);
                // tvEmpty is not hidden when rows arrive, because loadActivities already hid it
                // before starting the load.
                tvEmpty.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Turns the user's like or love on or off, then shows the new counts and list.
     */
    private class UserActionAsynch extends AsyncTask<String, Void, String[]> {

        @Override
        protected String[] doInBackground(String... params) {
            // On success postUserAction also writes the new count and user flag into MBConst.
            return MBComponentDialog.postUserAction(params[0], bookId);
        }

        @Override
        protected void onPostExecute(String[] values) {
            super.onPostExecute(values);
            btnAction.setEnabled(true);
            // The reload brings in the counts and list that include the change; the details page
            // is also told to refetch its counts.
            if (values[0].equals("1")) {
                MBComponentDialog.setDetailsChanged(mContext);
                loadActivities();
            } else {
                // The server's Message when it sent one, else the generic error.
                showToast(values[1].equals("") ? getString(R.string.str_some_error_occurred_msg) : values[1]);
            }
        }
    }

    /**
     * A comment with its replies; the latest reply is the one shown under it.
     */
    private static CommentListData readComment(Element comment) {
        // Replies are read first so their count and the latest one are known. With three replies
        // the count is 3 and the third, last in reply order, is shown.
        ArrayList<SubComment> replies = readReplies(comment);
        // Boolean.parseBoolean treats anything but "true", in any case, as false, so a missing
        // IsAuthor ("") means not the author.
        CommentListData data = new CommentListData(getText(comment, "CommentId"), getText(comment, "CommentText"),
                getText(comment, "DisplayName"), getText(comment, "CreatedDate"), 0, replies.size(), replies,
                getText(comment, "ContextKey"), getText(comment, "ContextName"), "",
                getText(comment, "InstanceParentId"), Boolean.parseBoolean(getText(comment, "IsAuthor")));
        if (!replies.isEmpty())
            data.setSubComment(replies.get(replies.size() - 1));
        return data;
    }

    private static ArrayList<SubComment> readReplies(Element comment) {
        ArrayList<SubComment> replies = new ArrayList<SubComment>();
        for (Element list : getChildren(comment, "Replies")) {
            for (Element reply : getChildren(list, "Comment")) {
                // Each reply's own Replies are read the same way, recursively, to whatever depth
                // the XML nests.
                ArrayList<SubComment> subReplies = readReplies(reply);
                replies.add(new SubComment(getText(reply, "CommentId"), getText(reply, "CommentText"),
                        getText(reply, "DisplayName"), getText(reply, "CreatedDate"), 0, subReplies.size(),
                        subReplies));
            }
        }
        return replies;
    }

    /**
     * The root element of an XML reply, or null when there is no reply or it can't be read.
     */
    private static Element parse(InputStream reply) {
        if (reply == null)
            return null;
        try {
            // Any parse failure becomes null, which LoadActivitiesAsynch reports as the generic
            // error.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(reply).getDocumentElement();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static ArrayList<Element> getChildren(Element parent, String name) {
        ArrayList<Element> children = new ArrayList<Element>();
        // Only direct element children are matched, unlike getElementsByTagName, which would also
        // pick up every nested reply's Comment.
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name))
                children.add((Element) node);
        }
        return children;
    }

    /**
     * The text of the element's first child of that name, or "".
     */
    private static String getText(Element parent, String name) {
        ArrayList<Element> children = getChildren(parent, name);
        // Returns "" rather than null when the child is missing, so callers can compare strings
        // without null checks.
        return children.isEmpty() ? "" : children.get(0).getTextContent().trim();
    }

    /**
     * The server's "MM/dd/yyyy HH:mm:ss" (UTC) as "dd MMM yyyy"; anything else as it is.
     */
    private static String formatDate(String date) {
        // The server time is parsed as UTC and printed with the default time zone, so the shown
        // day can differ from the server's near midnight.
        SimpleDateFormat serverFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        serverFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(serverFormat.parse(date));
        } catch (ParseException e) {
            // Unparseable input, including "" for a missing date, is shown unchanged.
            return date;
        }
    }

    private class ActivityListAdapter extends BaseAdapter {
        private ArrayList<Object> items = new ArrayList<Object>();

        void setItems(ArrayList<Object> items) {
            // The given list is kept as is; showTab hands in a fresh empty one.
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Rows are recycled, so each branch below sets every view's visibility to clear the
            // state left by the previous row.
            if (view == null)
                view = LayoutInflater.from(mContext).inflate(R.layout.mb_activity_item, parent, false);
            PTextView tvName = (PTextView) view.findViewById(R.id.tvMBItemName);
            PTextView tvText = (PTextView) view.findViewById(R.id.tvMBItemText);
            PTextView tvReply = (PTextView) view.findViewById(R.id.tvMBItemReply);
            PTextView tvInfo = (PTextView) view.findViewById(R.id.tvMBItemInfo);
            tvName.setTypeFace(6);
            Object item = items.get(position);
            if (item instanceof CommentListData) {
                CommentListData comment = (CommentListData) item;
                tvName.setText(comment.getDisplayName());
                tvText.setText(comment.getCommentText());
                tvText.setVisibility(View.VISIBLE);
                SubComment reply = comment.getSubComment();
                if (reply != null) {
                    tvReply.setText(getString(R.string.mb_reply_from, reply.getDisplayName(), reply.getCommentText()));
                    tvReply.setVisibility(View.VISIBLE);
                } else {
                    tvReply.setVisibility(View.GONE);
                }
                String info = formatDate(comment.getCreatedDate());
                // The count is the number of direct replies that readComment stored.
                if (comment.getCommentCount() > 0)
                    info += "  -  " + getString(R.string.mb_replies, comment.getCommentCount());
                tvInfo.setText(info);
                tvInfo.setVisibility(View.VISIBLE);
            } else {
                // Anything that is not a comment is a like or love row, the only other type
                // LoadActivitiesAsynch adds.
                tvName.setText(((UserActionData) item).displayName);
                tvText.setVisibility(View.GONE);
                tvReply.setVisibility(View.GONE);
                tvInfo.setVisibility(View.GONE);
            }
            return view;
        }
    }
}
