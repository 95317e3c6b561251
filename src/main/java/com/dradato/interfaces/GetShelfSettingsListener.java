package com.dradato.interfaces;

/**
 * Told on the UI thread when the shelf settings refresh has finished.
 */
public interface GetShelfSettingsListener {

    /**
     * Called when the refresh ends; isResponseValid tells whether its response was valid.
     */
    void onShelfSettingsRetrieved(boolean isResponseValid);
}
