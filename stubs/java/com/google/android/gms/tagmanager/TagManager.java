/*
 * Stand-in for Google Tag Manager's TagManager (com.google.android.gms.tagmanager), which fetches
 * containers from Google's servers. None can be fetched here, so a load falls back to the default
 * container resource: the load succeeds when that resource can be opened. The result reaches the
 * callback through the main looper.
 */
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class TagManager {

    private static final String TAG = "GoogleTagManager";

    private static TagManager sInstance;

    private final Context mContext;
    private final DataLayer mDataLayer = new DataLayer();
    private volatile boolean mVerbose;

    private TagManager(Context context) {
        mContext = context;
    }

    public static synchronized TagManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TagManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public void setVerboseLoggingEnabled(boolean enable) {
        mVerbose = enable;
        mDataLayer.verbose = enable;
    }

    public DataLayer getDataLayer() {
        return mDataLayer;
    }

    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(final String containerId,
                                                                        final int defaultContainerResourceId) {
        // Each setResultCallback call loads again and calls back; Play services' PendingResult
        // allows one callback and throws on a second.
        return new PendingResult<ContainerHolder>() {
            @Override
            public void setResultCallback(final ResultCallback<? super ContainerHolder> callback, long time,
                                          TimeUnit units) {
                // The load is local and done on the main thread, so the time limit is never reached.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(loadDefaultContainer(containerId, defaultContainerResourceId));
                    }
                });
            }
        };
    }

    private ContainerHolder loadDefaultContainer(String containerId, int resourceId) {
        Status status;
        try {
            InputStream in = mContext.getResources().openRawResource(resourceId);
            in.close();
            status = Status.RESULT_SUCCESS;
        } catch (Resources.NotFoundException e) {
            status = Status.RESULT_INTERNAL_ERROR;
        } catch (IOException e) {
            status = Status.RESULT_INTERNAL_ERROR;
        }
        if (mVerbose) {
            Log.v(TAG, "container " + containerId + " loaded from its default resource: " + status.isSuccess());
        }
        return new ContainerHolder(new Container(containerId), status);
    }
}
