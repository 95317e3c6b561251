/*
 * Sends Google Analytics events through one shared tracker held in PapyrusConst.GOOGLE_TRACKER.
 * The first instance built with a non-null context while that static is null reads the
 * user-tracking preference and creates the tracker; later instances reuse it.
 * setAnalyticsParameters stores the screen, category, action and user id, then calls
 * sendUserEvents. sendUserEvents sets the screen name, builds the event, sends it and clears the
 * screen name again. The event carries custom dimension 1 holding the user id only when user
 * tracking is on.
 */
package com.dradato.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.baselibrary.R;
import com.dradato.sociallayer.MBConst;
import com.dradato.utils.Utils;

import java.util.HashMap;

public class GoogleAnalyticsTracking {

    private String userId;
    private String analyticsCategory = "";
    private String analyticsScreenName = "";
    private String analyticsAction = "";
    public static  int GENERAL_TRACKER =0;
    private Context mContext;
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER
    }


    /**
     * Per-instance cache keyed by TrackerName; this class only ever requests APP_TRACKER.
     */
    public HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * mContext is set only when initialization runs, so on instances created after the tracker
     * exists it stays null and getTracker needs it.
     */
    public GoogleAnalyticsTracking(Context context) {
        if (PapyrusConst.GOOGLE_TRACKER==null&&context !=null) {

                this.mContext =context;
                initGoogleAnalytics();
        }

    }

    private void initGoogleAnalytics() {
        setGoogleTrackingSharedPrefernce();
        PapyrusConst.GOOGLE_TRACKER=getTracker(TrackerName.APP_TRACKER);
    }

    private void setGoogleTrackingSharedPrefernce()
    {
       PapyrusConst.GOOGLE_SET_USER_TRACKING=Utils.getGoogleTrackingStatus(mContext);
    }

    /**
     * This method is used to set the google analytics parameter
     */
    public void setAnalyticsParameters(String screenName, String category, String action, String accessToken) {

        this.analyticsScreenName = screenName;
        this.analyticsCategory = category;
        this.analyticsAction = action;
        this.userId = accessToken;

        if (MBConst.USER_ID != null && !MBConst.USER_ID.equalsIgnoreCase("")) {
            String trackingUserId = MBConst.USER_ID;
        } else {
            String trackingUserId = MBConst.ACCESS_TOKEN;
        }

        // Events are dropped when no tracker exists, for example when every instance was built
        // with a null context.
        if (PapyrusConst.GOOGLE_TRACKER != null)
            sendUserEvents();

    }

    /** This is used to send the google analytics **/
    private void sendUserEvents() {

        PapyrusConst.GOOGLE_TRACKER.setScreenName(analyticsScreenName);
        HitBuilders.EventBuilder event;

        // With user tracking off, only category and action are sent and the access token is not
        // attached.
        if (PapyrusConst.GOOGLE_SET_USER_TRACKING) {
            event = new HitBuilders.EventBuilder().setCategory(analyticsCategory).setAction(analyticsAction)
                    .setCustomDimension(1, userId);
        } else {
            event = new HitBuilders.EventBuilder().setCategory(analyticsCategory).setAction(analyticsAction);
        }
        if(PapyrusConst.GOOGLE_TRACKER != null)
        PapyrusConst.GOOGLE_TRACKER.send(event.build());
        PapyrusConst.GOOGLE_TRACKER.setScreenName(null);
        Utils.Logd("GoogleAnanytics","ScreeName :-"+analyticsScreenName
                +" "+"UserAction :- "+analyticsAction+" "+"Analytics Category :- "+analyticsCategory);
    }

    /**
     * Creates a tracker from the google_analytics_key string resource on the first request for an
     * id and returns the cached one afterwards.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            Tracker tracker = GoogleAnalytics.getInstance(mContext).newTracker(mContext.getResources().
                    getString(R.string.google_analytics_key));
            mTrackers.put(trackerId,tracker);
        }
        return mTrackers.get(trackerId);
    }

}
