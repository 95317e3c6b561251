package com.dradato.analytics;

import com.google.android.gms.tagmanager.ContainerHolder;

/**
 * Keeps the Tag Manager container holder that the application and the base activity load, for
 * the whole process.
 */
public class ContainerHolderSingleton {

    private static ContainerHolder containerHolder;

    /**
     * Only static members, so it is never instantiated.
     */
    private ContainerHolderSingleton() {
    }

    /**
     * A later call replaces the holder, and null clears it.
     */
    public static void setContainerHolder(ContainerHolder holder) {
        containerHolder = holder;
    }
}
