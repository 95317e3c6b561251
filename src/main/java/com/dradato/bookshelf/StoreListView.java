/*
 * RecyclerView adapter that shows book rows as BookView items. It finds each row's TitleObject by
 * its "TitleId" key in BookStoreActivity.mapTitles. Every bound BookView is also stored in the
 * static mapBookViews under its title id, so the static timer and onResume can reach the views
 * without an adapter instance. onResume reloads each stored view's download status and starts a
 * 500 ms timer. The timer posts to updateHandler, which pushes NotificationHelper progress values
 * into the matching views on the UI thread; onPause stops it.
 */
package com.dradato.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.bookshelfparser.TitleObject;
import com.dradato.util.DownloadService;
import com.dradato.util.NotificationHelper;
import com.dradato.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class StoreListView extends RecyclerView.Adapter<StoreListView.StoreViewHolder> {

    private static final String TAG = "book shelf adapter";
    public static boolean isActive = false;

    /**
     * Keyed by title id and shared by every adapter instance; get returns the list of BookView
     * stored for a key, which the timer and onResume walk.
     */
    public static MultiMap<String, BookView> mapBookViews = new MultiMap<>();
    private static Timer timerProgress;
    private static final int BOOKVIEW_LEFT_SPACE = (int) (PapyrusConst.DISPLAY_DENSITY * 5.0F);
    private Context mContext;
    private ArrayList<HashMap<String, String>> arrBooks;
    private String groupName;
    private String newGroupName;
    LinkedHashMap<String,TitleObject> mapTitles = new LinkedHashMap<>();

    /**
     * Held weakly so the static handler and onResume can reach the latest Activity without keeping
     * it alive; each constructor overwrites it.
     */
    private static WeakReference<Context> staticContext;
    private boolean isRecentView = false;

    /**
     * arrBooks stays null here, so getItemCount is 0.
     */
    public StoreListView(Context context, Boolean isRecentView,LinkedHashMap<String,TitleObject> mapTitles) {
        super();
        staticContext = new WeakReference<Context>(context);
        mContext = context;
        this.mapTitles=mapTitles;
        this.isRecentView=isRecentView;
        loadRecentItemsView();
    }

    public StoreListView(Context context, List<HashMap<String, String>> alBooks,
                                    String groupName) {
        super();
        staticContext = new WeakReference<Context>(context);
        mContext = context;
        this.groupName = groupName;
        // The list is cast, so callers must pass an ArrayList or this throws ClassCastException.
        this.arrBooks = (ArrayList<HashMap<String, String>>) alBooks;
        isActive = true;
    }

    /**
     * Swaps the backing list without notifying the adapter, so the caller must do that for the
     * change to show.
     */
    public void refreshStoreList(List<HashMap<String, String>> alBooks, String newGroupName) {
        this.arrBooks = (ArrayList<HashMap<String, String>>) alBooks;
        this.newGroupName = newGroupName;
    }

    class StoreViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout storeLayout;
        private RelativeLayout rlParent;
        private BookView bookView;

        public StoreViewHolder(@NonNull View itemView) {
            super(itemView);
            bookView = (BookView) itemView;
        }

        public BookView getBookView() {
            return bookView;
        }
    }

    @NonNull
    @Override
    public StoreViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        BookView bookView = new BookView(mContext);
        bookView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return new StoreViewHolder(bookView);
    }

    @Override
    public void onBindViewHolder(@NonNull StoreViewHolder viewHolder, int position) {
        // The tag holds the row map last bound to this holder; the reference check skips reloading
        // when the same map object is bound again.
        if (viewHolder.itemView.getTag() != arrBooks.get(position)) {
            loadItems(viewHolder, position);
            viewHolder.itemView.setTag(arrBooks.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return arrBooks != null ? arrBooks.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is only ever reused for the position it
        // was made for.
        return position;
    }

    /**
     * Builds a BookView for each non-null title in mapTitles and stores it in mapBookViews; these
     * views are not handed to any holder here.
     */
    private void loadRecentItemsView() {
        for (Map.Entry<String, TitleObject> mapTitlesObject : mapTitles.entrySet()) {

            BookView bookView = null;

            TitleObject titleObject = mapTitlesObject.getValue();
            if (titleObject != null) {

                List<BookView> list = mapBookViews.get(titleObject.getTitleID());
                // newGroupName is still null while the constructor runs, so no view is reused here
                // and a new one is made.
                if (list != null && newGroupName != null && newGroupName.equals(groupName)) {
                    for (int k = 0; k < list.size(); k++) {
                        if (list.get(k).getTitleObject().getTitleID().equals(titleObject.getTitleID())) {
                            bookView = list.get(k);
                            break;
                        }
                    }

                }
                if (bookView == null)
                    bookView = new BookView(mContext);
                if (titleObject != null) {

                    mapBookViews.put(titleObject.getTitleID(), bookView);
                    bookView.setTitleObject(titleObject);
                    bookView.setBookDetails(titleObject, false);
                    bookView.updateUI(titleObject.getDownloadStatus(), false, true);
                    bookView.setPadding(BOOKVIEW_LEFT_SPACE, 0, 0, 0);

                }
                bookView.requestLayout();
                bookView.invalidate();
            }
        }
    }

    private void loadItems(StoreViewHolder viewHolder, int position) {
        HashMap<String, String> mapBook = arrBooks.get(position);

        // Null when the shared map is unset or has no entry for this TitleId; the holder then
        // keeps whatever it showed before.
        TitleObject titleObject = BookStoreActivity.mapTitles == null ?
                null : BookStoreActivity.mapTitles.get((mapBook.get("TitleId")));

        if (titleObject != null) {
            BookView bookView = viewHolder.getBookView();
            if (titleObject != null) {
                mapBookViews.put(titleObject.getTitleID(), bookView);
                bookView.setTitleObject(titleObject);
                bookView.setBookDetails(titleObject, false);
                bookView.updateUI(titleObject.getDownloadStatus(), false, true);
                bookView.setPadding(BOOKVIEW_LEFT_SPACE, 0, 0, 0);
            }
        }

    }

    private static Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Skips the update when the context has been collected or no adapter has been created
            // yet.
            if (staticContext == null || staticContext.get() == null)
                return;

            ((Activity) staticContext.get()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Progress entries are keyed by title id, and every view stored under that id
                    // gets the value.
                    for (Map.Entry<String, Integer> mapProgress : NotificationHelper.mapProgress.entrySet()) {
                        List<BookView> listBookView = StoreListView.mapBookViews.get(mapProgress.getKey());
                        if (listBookView != null) {
                            for (BookView bookView : listBookView) {
                                if (bookView != null)
                                    bookView.setProgress(mapProgress.getValue());
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Stopping first keeps a single timer running; the task fires at once, then every 500 ms, and
     * only posts an empty message.
     */
    private static void startProgressTimer() {
        stopProgressTimer();

        timerProgress = new Timer();
        timerProgress.schedule(new TimerTask() {
            @Override
            public void run() {
                updateHandler.sendEmptyMessage(0);
            }
        }, 0, 500);
    }

    public static void stopProgressTimer() {
        if (timerProgress != null) {
            timerProgress.cancel();
            // A cancelled Timer can't schedule again, so the field is cleared and
            // startProgressTimer makes a new one.
            timerProgress.purge();
            timerProgress = null;

        }
    }

    /**
     * Empties the shared view map, so progress updates reach no views until rows are bound again.
     */
    public static void clearPreviousBooks(Context mContext) {
        if (mapBookViews != null)
            mapBookViews.clear();
    }

    public static void onPause() {
        isActive = false;
        Utils.Logd(TAG, "book shelf adapteron pause");
        DownloadService.setIsActivityActive(false);
        stopProgressTimer();
    }

    public static void onResume() {
        isActive = true;
        Utils.Logd(TAG, "book shelf adapteron resume books length :" + mapBookViews.size());
        DownloadService.setIsActivityActive(true);

        // Needs staticContext to hold a PapyrusBaseLibraryActivity; status[0] is parsed as an int,
        // so a non-numeric value throws NumberFormatException.
        for (BookView bookView : mapBookViews.values()) {

            String status[] = CustomBookShelfUtils.getDownloadedBooksStatus((PapyrusBaseLibraryActivity) staticContext.get(),
                    bookView.getTitleObject().getTitleID());
            bookView.getTitleObject().setDownloadStatus(Integer.parseInt(status[0]));
            bookView.updateUI(false, true);
        }
        // The timer starts after the statuses are refreshed, so its first push sees current views.
        startProgressTimer();
    }

    /**
     * arrBooks is the caller's own list, stored without a copy, so the caller sees it emptied too.
     */
    public void onDestroy() {
        if (mapBookViews != null)
            mapBookViews.clear();
        if (arrBooks != null)
            arrBooks.clear();
    }
}
