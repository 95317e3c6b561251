package com.dradato.bookshelf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.bookshelfparser.TitleObject;
import com.dradato.mmrbookshelf.R;
import com.dradato.util.DownloadService;
import com.dradato.util.NotificationHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Grid of BookViews for the library screens (LibraryActivity in both modes). Each cell is the
 * library_adapter layout holding one BookView; cells are padded on the right and top by the
 * padding the screen computed, so that with the list's own left padding the columns are evenly
 * spaced. The BookViews are kept by title id in the static mapBookViews, which DownloadService
 * updates and the progress timer fills with download progress.
 */
public class LibraryAdapter extends RecyclerView.Adapter<LibraryAdapter.LibraryViewHolder> {

    /**
     * Static, so it is shared by every screen's adapter. put replaces, so a title id names only
     * the BookView bound last for it.
     */
    public static HashMap<String, BookView> mapBookViews = new HashMap<String, BookView>();

    private Context mContext;
    private ArrayList<TitleObject> arrTitles;
    private boolean isLibrary;
    private int padding;
    private OnLoadMoreListener onLoadMoreListener;
    private Timer timerProgress;

    /**
     * @param isLibrary      true in library mode: cells are library BookViews (no price) and
     *                       onResume drops titles that no longer belong to the open tab
     * @param categoriesBook taken as the screen passes it; the grid is the same either way
     * @param recyclerView   the list that shows it; the adapter listens to its scrolling and runs
     *                       its progress timer while attached to it
     * @param padding        the gap between columns, in pixels
     */
    public LibraryAdapter(Context context, ArrayList<TitleObject> arrTitles, boolean isLibrary, boolean categoriesBook,
                          RecyclerView recyclerView, int padding) {
        mContext = context;
        this.isLibrary = isLibrary;
        this.padding = padding;
        // A new adapter for the same screen first drops the BookViews that screen registered
        // before.
        removeBookViews();
        setArrTitles(arrTitles);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(onScrollListener);
        // startProgressTimer stops any running timer first, so attaching and then onResume never
        // leaves two timers.
        startProgressTimer();
    }

    /**
     * The screen takes the adapter off the list when it opens another tab.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerView.removeOnScrollListener(onScrollListener);
        stopProgressTimer();
    }

    /**
     * Asks for more when the last cell is shown, once until setLoaded().
     */
    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            super.onScrolled(rv, dx, dy);
            // The list needs a LinearLayoutManager or a subclass such as GridLayoutManager, or
            // this cast fails.
            LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
            int totalItemCount = layoutManager.getItemCount();
            int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            // With 0 items the last visible position is -1, which equals 0 - 1, so the count check
            // keeps an empty list from asking.
            if (totalItemCount > 0 && lastVisibleItem == totalItemCount - 1 && PapyrusConst.IS_LOAD_MORE) {
                // The flag is static, so clearing it before the call stops every list that reads
                // it from asking again until setLoaded.
                PapyrusConst.IS_LOAD_MORE = false;
                PapyrusConst.IS_ALL_TITLES_LOADING = true;
                if (onLoadMoreListener != null) {
                    onLoadMoreListener.onLoadMore();
                }
            }
        }
    };

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * The page asked for has been shown: the end of the list may ask again.
     */
    public void setLoaded() {
        PapyrusConst.IS_ALL_TITLES_LOADING = false;
        PapyrusConst.IS_LOAD_MORE = true;
    }

    public void setArrTitles(ArrayList<TitleObject> arrTitles) {
        this.arrTitles = arrTitles;
        notifyDataSetChanged();
    }

    @Override
    public LibraryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_adapter, parent, false);
        return new LibraryViewHolder(v);
    }

    /**
     * A cell showing another title gets a new BookView, since a BookView loads its cover once.
     */
    @Override
    public void onBindViewHolder(LibraryViewHolder holder, int position) {
        TitleObject titleObject = arrTitles.get(position);
        // The tag is compared by identity: a new but equal TitleObject, as after setArrTitles,
        // also gets a new BookView.
        if (holder.itemView.getTag() != titleObject) {
            BookView bookView = new BookView(mContext, isLibrary);
            // A null title gets an empty BookView that is not registered.
            if (titleObject != null) {
                mapBookViews.put(titleObject.getTitleID(), bookView);
                bookView.setTitleObject(titleObject);
                bookView.setBookDetails(titleObject, isLibrary);
                bookView.updateUI(titleObject.getDownloadStatus(), false, true);
                bookView.setProgress(titleObject.getProgress());
            }
            holder.rlLibraryAdapterMain.removeAllViews();
            holder.rlLibraryAdapterMain.addView(bookView);
            holder.itemView.setTag(titleObject);
        }
        // Set on every bind, so a padding from updateView also reaches cells whose title has not
        // changed.
        holder.rlLibraryAdapterMain.setPadding(0, padding, padding, 0);
    }

    @Override
    public int getItemCount() {
        return arrTitles != null ? arrTitles.size() : 0;
    }

    /**
     * Each position is its own view type, so a cell (and the BookView registered for its title)
     * is never reused for another position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class LibraryViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rlLibraryAdapterMain;

        public LibraryViewHolder(View itemView) {
            super(itemView);
            rlLibraryAdapterMain = itemView.findViewById(R.id.rlLibraryAdapterMain);
        }
    }

    /**
     * The list was laid out again (new columns): the gap between columns is its new left padding.
     */
    public void updateView(RecyclerView recyclerView) {
        // Example: a left padding of 20 gives every cell 20 on its right and top. Three columns
        // then read 20, cell, 20, cell, 20, cell, 20.
        padding = recyclerView.getPaddingLeft();
        notifyDataSetChanged();
    }

    /**
     * Back on screen: each title's download state is read again from the database. In library
     * mode a title that no longer belongs to the open tab (0 downloaded, 2 samples, as the tab's
     * query picks them) is dropped, such as a book deleted while away.
     */
    public void onResume(int tabPosition) {
        DownloadService.setIsActivityActive(true);
        if (arrTitles != null) {
            // An iterator, so titles can be removed while the list is walked.
            for (Iterator<TitleObject> iterator = arrTitles.iterator(); iterator.hasNext(); ) {
                TitleObject titleObject = iterator.next();
                if (titleObject == null)
                    continue;
                String[] status = CustomBookShelfUtils.getDownloadedBooksStatus((PapyrusBaseLibraryActivity) mContext,
                        titleObject.getTitleID());
                // status[0] is read as the download status and status[2] as the zip state the tab
                // checks.
                int downloadStatus = Integer.parseInt(status[0]);
                titleObject.setDownloadStatus(downloadStatus);
                if (isLibrary && !isInTab(tabPosition, downloadStatus, status[2])) {
                    // This is the list the screen passed in (it is kept, not copied), so the title
                    // also leaves the screen's list.
                    iterator.remove();
                    // The progress timer no longer reaches the dropped title's BookView.
                    mapBookViews.remove(titleObject.getTitleID());
                    continue;
                }
                BookView bookView = mapBookViews.get(titleObject.getTitleID());
                if (bookView != null) {
                    bookView.updateUI(true, true);
                }
            }
        }
        // Notified once, after all the removals.
        notifyDataSetChanged();
        startProgressTimer();
    }

    /**
     * Whether a title still belongs to the open tab. Any tab other than the downloaded and sample
     * tabs keeps every title.
     */
    private boolean isInTab(int tabPosition, int downloadStatus, String zipStatus) {
        switch (tabPosition) {
            case PapyrusConst.DOWNLOADED_BOOKS_TAB:
                return "0".equals(zipStatus) && (downloadStatus == 2 || downloadStatus == 4 || downloadStatus == 5);
            case PapyrusConst.SAMPLE_BOOKS_TAB:
                return "1".equals(zipStatus);
            default:
                return true;
        }
    }

    /**
     * Out of front: DownloadService is told, and the progress timer stops until onResume.
     */
    public void onPause() {
        DownloadService.setIsActivityActive(false);
        stopProgressTimer();
    }

    public void onDestroy() {
        stopProgressTimer();
        removeBookViews();
    }

    /**
     * Forgets the BookViews this screen registered; another screen's stay.
     */
    private void removeBookViews() {
        for (Iterator<BookView> iterator = mapBookViews.values().iterator(); iterator.hasNext(); ) {
            // Compared by identity with this screen's context; BookViews of other screens are
            // kept.
            if (iterator.next().getContext() == mContext) {
                iterator.remove();
            }
        }
    }

    /**
     * Every 500 ms, copies the progress of the running downloads into their BookViews.
     */
    private static Handler updateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            for (Map.Entry<String, Integer> entry : NotificationHelper.mapProgress.entrySet()) {
                BookView bookView = mapBookViews.get(entry.getKey());
                if (bookView != null) {
                    bookView.setProgress(entry.getValue());
                }
            }
        }
    };

    /**
     * Ticks from a Timer thread only post an empty message; the BookViews are touched on the UI
     * thread.
     */
    private void startProgressTimer() {
        stopProgressTimer();
        timerProgress = new Timer();
        timerProgress.schedule(new TimerTask() {
            @Override
            public void run() {
                updateHandler.sendEmptyMessage(0);
            }
        }, 0, 500);
    }

    private void stopProgressTimer() {
        if (timerProgress != null) {
            // A tick already running when cancelled may still post one more message.
            timerProgress.cancel();
            timerProgress.purge();
            // Set to null, so stopping again does nothing.
            timerProgress = null;
        }
    }
}
