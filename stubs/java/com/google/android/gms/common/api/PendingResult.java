/*
 * Stand-in for Google Play services' PendingResult (com.google.android.gms.common.api), which the
 * served play-services-basement lacks: a result that is delivered later to a callback. Result,
 * ResultCallback and Status come from play-services-basement.
 */
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult<R extends Result> {

    /**
     * Delivers the result to the callback on the main thread; if it isn't ready within the given
     * time the callback gets a result with a timeout status.
     */
    public abstract void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit units);
}
