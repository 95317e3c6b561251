package com.dradato.bookshelf;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.bookshelfparser.TitleObject;
import com.dradato.mmrbookshelf.R;
import com.dradato.util.DownloadFileAsync;
import com.dradato.util.DownloadService;
import com.dradato.util.NotificationHelper;
import com.dradato.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/*********
 * <p>
 * The SearchAdapter is the adapter class for the recycler view
 * that would be used in displaying the book covers.
 */

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.LibraryViewHolder> {

    private Context mContext;
    private ArrayList<TitleObject> arrTitles;
    private static PapyrusBaseLibraryActivity baseLibrary;
    public static HashMap<String, BookView> mapBookViews = new HashMap<String, BookView>();
    private LayoutInflater inflator;
    private OnLoadMoreListener onLoadMoreListener;
    private RecyclerView recyclerView;
    private int lastVisibleItem, totalItemCount;
    public static boolean isActive = false;
    final int totalCount;

    public SearchAdapter(Context context, ArrayList<TitleObject> arrTitles, int totalCount, RecyclerView recyclerView) {
        isActive = true;
        mContext = context;
        baseLibrary = (PapyrusBaseLibraryActivity) mContext;
        this.recyclerView = recyclerView;
        this.totalCount = totalCount;
        setArrTitles(arrTitles);
        inflator = LayoutInflater.from(mContext);

        startTimer();
        onLoad();
    }

    protected void onLoad() {//LoadMoreListener must be onScrolled
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = linearLayoutManager.getItemCount();//set totalCount
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                if (totalItemCount < totalCount && lastVisibleItem > 0 && PapyrusConst.IS_LOAD_MORE) {//if extra items in set
                    if (totalItemCount == (lastVisibleItem + 1)) {//by user defined, if reached to end => triggerLoading
                        if (onLoadMoreListener != null) {//if event is listened, rise
                            onLoadMoreListener.onLoadMore();//activity will response load more items
                        }
                        PapyrusConst.IS_LOAD_MORE = false;
                        PapyrusConst.IS_ALL_TITLES_LOADING = true;
                    }
                }
            }
        });
    }

    @Override
    public LibraryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.library_adapter, parent, false);
        return new LibraryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(LibraryViewHolder holder, int position) {

        BookView mBookView = null;
        if (holder.itemView.getTag() != arrTitles.get(position)) { // Reset current view
            TitleObject titleObject = arrTitles.get(position);
            mBookView = new BookView(mContext, true, true);
            //animate
            mBookView.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.up_from_bottom));
            mBookView.setImageBitmap(null);
            if (titleObject != null) {
                mapBookViews.put(titleObject.getTitleID(), mBookView);
                mBookView.setTitleObject(titleObject);
                mBookView.setBookDetails(titleObject, false);

                mBookView.updateUI(titleObject.getDownloadStatus(), false, true);
                mBookView.setProgress(titleObject.getProgress());
            }
            holder.rlLibraryAdapterMain.removeAllViews();
            holder.rlLibraryAdapterMain.addView(mBookView);
            holder.rlLibraryAdapterMain.setPadding(0, 0, 0, 0);

            if (holder.rlLibraryAdapterMain.getLayoutParams() != null) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.rlLibraryAdapterMain.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
            }
        }
        holder.itemView.setTag(arrTitles.get(position));
    }

    //define interface
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public void setLoaded() {
        PapyrusConst.IS_ALL_TITLES_LOADING = false;
        PapyrusConst.IS_LOAD_MORE = true;
    }

    @Override
    public int getItemCount() {
        return arrTitles.size();
    }

    public class LibraryViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rlLibraryAdapterMain;

        public LibraryViewHolder(View itemView) {
            super(itemView);
            rlLibraryAdapterMain = itemView.findViewById(R.id.rlLibraryAdapterMain);
        }
    }

    private Timer timerProgress;// progress timer
    private static Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            baseLibrary.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (Map.Entry<String, DownloadFileAsync> entry : DownloadService.getDownloadingFiles().entrySet()) {
                        DownloadFileAsync downloadFileAsync = entry.getValue();
                        TitleObject currentDownloadingTitle = downloadFileAsync.getFileDownloadListener().getCurrentFileObject();
                        if (NotificationHelper.mapProgress.containsKey(currentDownloadingTitle.getTitleID())) {
                            BookView bv = mapBookViews.get(currentDownloadingTitle.getTitleID());
                            if (bv != null) {
                                bv.setProgress(NotificationHelper.mapProgress.get(currentDownloadingTitle.getTitleID()));
                            }
                        }
                    }
                }
            });
        }
    };

    void stopProgressTimer() {
        if (timerProgress != null) {
            timerProgress.cancel();
            timerProgress.purge();
            timerProgress = null;
        }
    }

    private void startTimer() {
        stopProgressTimer();
        timerProgress = new Timer();
        timerProgress.schedule(new TimerTask() {
            @Override
            public void run() {
                updateHandler.sendEmptyMessage(0);
            }
        }, 0, 500);
    }

    public void onResume() {
        isActive = true;
        DownloadService.setIsActivityActive(true);
        for (Map.Entry<String, DownloadFileAsync> entry : DownloadService.getDownloadingFiles().entrySet()) {
            DownloadFileAsync downloadFileAsync = entry.getValue();
            TitleObject currentDownloadingTitle = downloadFileAsync.getFileDownloadListener().getCurrentFileObject();
            if (NotificationHelper.mapProgress.containsKey(currentDownloadingTitle.getTitleID())) {
                BookView bv = mapBookViews.get(currentDownloadingTitle.getTitleID());
                if (bv != null) {
                    bv.getTitleObject().setDownloadStatus(Integer.parseInt(CustomBookShelfUtils.getDownloadedBooksStatus((PapyrusBaseLibraryActivity) mContext, bv.getTitleObject().getTitleID())[0]));
                    bv.updateUI(true, true);
                }
            }
        }

        try {
            for (String removedTitleId : DownloadService.getRemovedBooks()) {
                BookView bView = mapBookViews.get(removedTitleId);
                if (bView != null) {
                    bView.getTitleObject().setDownloadStatus(Integer.parseInt(CustomBookShelfUtils.getDownloadedBooksStatus((PapyrusBaseLibraryActivity) mContext, bView.getTitleObject().getTitleID())[0]));
                    bView.updateUI(true, true);
                    DownloadService.removeFromRemovedBooks(removedTitleId);
                }
            }
        } catch (Exception e) {
            Utils.Loge("NIDHIN", "ITERATOR LOG :- " + e.getMessage());
        }
        notifyDataSetChanged();
        startTimer();
    }

    /**
     * Set the book titles.
     *
     * @param arrTitles ArrayList, the arraylist of books to be displayed in the view.
     */
    public void setArrTitles(ArrayList<TitleObject> arrTitles) {
        this.arrTitles = arrTitles;
        this.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
