/*
 * Stand-in for Google Tag Manager's Container (com.google.android.gms.tagmanager), whose contents
 * are published on Google's servers. The app reads no values from it, so it holds only its id.
 */
package com.google.android.gms.tagmanager;

public class Container {

    private final String mContainerId;

    Container(String containerId) {
        mContainerId = containerId;
    }

    @Override
    public String toString() {
        return "Container{" + mContainerId + "}";
    }
}
