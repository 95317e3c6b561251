/*
 * Lays out a horizontal row of BookView tiles from an ordered id-to-title map and reports the
 * row's total width and tile height to a listener. All instances share static state: a multimap
 * from title id to BookViews, the last constructed view's context, and one progress timer. While
 * the timer runs, it posts every 500 ms to a handler that copies download percentages from
 * NotificationHelper.mapProgress into the matching views on the UI thread. The static onResume
 * starts the timer, onPause stops it, and onDestroy drops the context and the shared views.
 */
package com.dradato.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.bookshelfparser.TitleObject;
import com.dradato.interfaces.SetWidthListener;
import com.dradato.util.DownloadService;
import com.dradato.util.NotificationHelper;
import com.dradato.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class HorizontalBookSlideView extends LinearLayout {

    /**
     * Shared by every instance and keyed by title id; a title shown in several rows has several
     * views. onDestroy and clearPreviousBooks empty it.
     */
    public static MultiMap<String, BookView> mapBookViews = new MultiMap<>();
    /**
     * Overwritten by each constructor; the handler casts it to Activity and onResume casts it to
     * PapyrusBaseLibraryActivity, so it must be such an activity.
     */
    private static Context staticContext;
    private static Timer timerProgress;
    /**
     * Left padding for each tile, five density units, e.g. 15 px at density 3.
     */
    private final static int BOOKVIEW_LEFT_SPACE = (int) (PapyrusConst.DISPLAY_DENSITY * 5.0f);
    private static final String TAG = "HorizontalBookSlideView adapter";
    public static boolean isActive = false;
    private static ArrayList<HashMap<String, String>> arrBooks;
    private Context mContext;
    private String groupName, newGroupName;
    private LinkedHashMap<String, TitleObject> mapTitles = new LinkedHashMap<>();
    private int width = 0, height = 0;
    SetWidthListener setWidthListener = null;
    /**
     * Does nothing once onDestroy has cleared the context; otherwise it runs the update on the UI
     * thread, because the timer thread must not touch views.
     */
    private static Handler updateHandler = new Handler() {
        public void handleMessage(Message msg) {

            if (staticContext == null)
                return;
            ((Activity) staticContext).runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    Iterator<Map.Entry<String, Integer>> iterator;

                    for (iterator = NotificationHelper.mapProgress.entrySet().iterator(); iterator.hasNext(); ) {

                        Map.Entry<String, Integer> entry = iterator.next();

                        List<BookView> bw = mapBookViews.get(entry.getKey());

                        // Ids that have progress but no registered view are skipped.
                        if (bw == null)
                            continue;
                        for (BookView b : bw) {
                            if (b != null)
                                b.setProgress(entry.getValue());
                        }
                    }
                }
            });
        }
    };


    public HorizontalBookSlideView(Context context, LinkedHashMap<String, TitleObject> mapTitles, SetWidthListener setWidthListener) {
        super(context);
        this.mContext = context;
        staticContext = context;
        this.mapTitles = mapTitles;
        this.setWidthListener = setWidthListener;
        isActive = true;
        loadItems();
    }

    /**
     * For each non-null title, reuses a view already registered for its id only when newGroupName
     * is set and equals groupName; otherwise it adds a new BookView. Either way, the view is
     * registered, bound to the title and sized.
     */
    private void loadItems() {

        List<BookView> bw;
        BookView bookView = null;
        TitleObject titleObject;
        for (Map.Entry<String, TitleObject> entry : mapTitles.entrySet()) {

            bookView = null;
            titleObject = entry.getValue();

            if (titleObject == null) {
                continue;
            }

            bw = mapBookViews.get(titleObject.getTitleID());
            if (bw != null && newGroupName != null && newGroupName.equals(groupName)) {
                for (int j = 0; j < bw.size(); j++) {
                    if (bw.get(j).getTitleObject().getTitleID()
                            .equals(titleObject.getTitleID())) {
                        bookView = bw.get(j);
                        break;
                    }
                }
            }

            if (bookView == null) {
                bookView = new BookView(mContext, false);
                bookView.setPadding(0, 10, 0, 0);
                HorizontalBookSlideView.this.addView(bookView);
            }

            if (titleObject != null) {
                mapBookViews.put(titleObject.getTitleID(), bookView);
                bookView.setTitleObject(titleObject);
                bookView.showDownloadButton(true);
                bookView.setBookDetails(titleObject, true, false);
                bookView.updateUI(titleObject.getDownloadStatus(), false, true);
            }

            if (bookView != null) {

                bookView.setPadding(BOOKVIEW_LEFT_SPACE, 0, 0, 0);
                bookView.getLayoutParams().width = BookView.getIconWidth();
                // The width grows by one icon width per tile, e.g. eight tiles of 120 px give 960.
                // The height is reassigned on each pass, so the listener gets the last tile's
                // height.
                width += BookView.getIconWidth();


                // Taller tiles on the densest screens: an icon height of 100 gives 190 at density
                // 4 or more, and 175 otherwise.
                if (mContext.getResources().getDisplayMetrics().density >= 4.0f) {
                    bookView.getLayoutParams().height = (int) (BookView.getIconHeight() * 1.9);
                    height = (int) (BookView.getIconHeight() * 1.9);

                } else {
                    bookView.getLayoutParams().height = (int) (BookView.getIconHeight() * 1.75);
                    height = (int) (BookView.getIconHeight() * 1.75);
                }
            }
        }
        if (setWidthListener != null)
            setWidthListener.setDimensions(width, height);
    }


    /**
     * Cancels and purges the timer and nulls the field, so startProgressTimer can create a new
     * one.
     */
    public static void stopProgressTimer() {
        if (timerProgress != null) {

            timerProgress.cancel();
            timerProgress.purge();
            timerProgress = null;
        }
    }

    /**
     * Stops any running timer first so repeated resumes never leave two timers posting; the new
     * task starts at once and repeats every 500 ms.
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

    public static void clearPreviousBooks(Context context) {
        if (mapBookViews != null)
            mapBookViews.clear();
    }

    public static void onPause() {
        isActive = false;
        Utils.Logd(TAG, "HorizontalBookSlideView adapteron pause");
        DownloadService.setIsActivityActive(false);
        stopProgressTimer();
    }


    /**
     * Refreshes each view's download status from the books database, using slot 0 of the per-book
     * array, before restarting the timer; a missing book yields status 0.
     */
    public static void onResume() {
        isActive = true;
        Utils.Logd(TAG, "HorizontalBookSlideView adapteron resume books length :" + mapBookViews.size());
        DownloadService.setIsActivityActive(true);
        for (BookView mb : mapBookViews.values()) {
            mb.getTitleObject().setDownloadStatus(Integer.parseInt( // update download status
                    CustomBookShelfUtils.getDownloadedBooksStatus((PapyrusBaseLibraryActivity) staticContext, mb.getTitleObject().getTitleID())[0])
            );
            mb.updateUI(false, true);
        }
        startProgressTimer();
    }

    /**
     * Drops the context so later handler messages do nothing, and empties the shared views and the
     * book list.
     */
    public static void onDestroy() {
        staticContext = null;
        if (mapBookViews != null)
            mapBookViews.clear();
        if (arrBooks != null)
            arrBooks.clear();
    }
}
