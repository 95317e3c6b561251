/*
 * Receives download results from DownloadService and routes them by result code. A failed
 * completion shows a toast through a static handler, while status and progress updates go to the
 * BookView listener, held through a weak reference so it can be collected. Every result first
 * sends message 1 to the handler given to the constructor. The context sits in a static weak
 * reference, so all instances share the one set most recently.
 */
package com.dradato.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;

import com.dradato.bookshelf.BookView;
import com.dradato.mmrbookshelf.R;
import com.dradato.utils.Utils;

import java.lang.ref.WeakReference;

public class DownloadResultReceiver extends ResultReceiver {
    private Handler handler;
    private String titleID;
    private static final int SHOW_DOWNLOAD_FAILED = 1;
    private WeakReference<BookView.BookViewListener> bookViewListener;
    private static WeakReference<Context> mContext;
    public DownloadResultReceiver(Handler handler, Context context, String titleID) {
        super(handler);
        this.handler = handler;
        this.titleID = titleID;
        mContext = new WeakReference<Context>(context);
    }

    public void setBookViewListener(BookView.BookViewListener bookViewListener) {
        this.bookViewListener=new WeakReference<BookView.BookViewListener>(bookViewListener);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        if (handler != null) {
            handler.sendEmptyMessage(SHOW_DOWNLOAD_FAILED);
        }
        // For completion, a false "downloadSuccess" flag, or a missing one, which Bundle reads as
        // false, triggers the failure toast.
        if(resultCode == DownloadService.RESULT_DOWNLOAD_COMPLETE) {
            if(resultData != null && mContext != null) {
                if(!resultData.getBoolean("downloadSuccess")) {
                    updateHandler.sendEmptyMessage(SHOW_DOWNLOAD_FAILED);
                }
            }
        } else if(resultCode == DownloadService.RESULT_UPDATE_UI) {
            if(resultData != null) {
                if (bookViewListener != null && bookViewListener.get() != null) {
                    bookViewListener.get().onUpdateUI(resultData.getInt("downloadStatus"));
                }else {
                    Utils.Logd("DownloadResultReceiver","updateUI failed: dStatus: " + resultData.getInt("downloadStatus"));
                }
            }

        }else if(resultCode == DownloadService.RESULT_UPDATE_PROGRESS) {
            if (resultData != null) {
                if (bookViewListener != null && bookViewListener.get() != null) {
                    bookViewListener.get().onUpdateProgress(resultData.getInt("downloadProgress"));
                }
            }

        }
    }

    /**
     * setBookViewListener must be called first; until then the field is null.
     */
    public BookView.BookViewListener getBookViewListener() {
        return bookViewListener.get();
    }

    /**
     * A no-argument Handler binds to the looper of the thread that loads this class; it reads the
     * shared context and does nothing once that context has been collected.
     */
    private static Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            if(message.what == SHOW_DOWNLOAD_FAILED) {
                if(mContext.get() != null)
                    Utils.showToast(mContext.get(), mContext.get().getResources().getString(R.string.bs_util_download_failed));
            }
        }
    };
}
