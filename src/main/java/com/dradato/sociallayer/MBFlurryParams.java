package com.dradato.sociallayer;

/**
 * Events of the social screens, sent through {@link MBlurbUtils#TrackEvent} to Flurry, Tag Manager
 * and Google Analytics under their event names.
 */
public enum MBFlurryParams {

    POST_PG_CANCEL("PostPage_Cancel"),
    POST_PG_POST("PostPage_Post");

    /**
     * This is the name the trackers record. Changing it makes them count the event as a new one.
     */
    private final String eventName;

    MBFlurryParams(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }
}
