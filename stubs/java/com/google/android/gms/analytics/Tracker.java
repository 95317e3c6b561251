/*
 * Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics), which sends hits to
 * Google's servers. This one keeps each hit it is sent in memory, with its tracking id ("&tid") and
 * the screen name set at the time ("&cd"), so a run or a test can read them, and logs it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final String TAG = "GoogleAnalytics";

    private final String mTrackingId;
    private String mScreenName;
    private final List<Map<String, String>> mSentHits = new ArrayList<Map<String, String>>();

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public synchronized void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    /**
     * Only &tid and &cd are added here; the real Tracker adds more, such as the client id (&cid).
     */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("&tid", mTrackingId);
        if (mScreenName != null) {
            hit.put("&cd", mScreenName);
        }
        mSentHits.add(hit);
        Log.d(TAG, "hit " + hit);
    }

    /** Read by runs and tests: the hits sent so far. */
    public synchronized List<Map<String, String>> getSentHits() {
        return Collections.unmodifiableList(new ArrayList<Map<String, String>>(mSentHits));
    }
}
