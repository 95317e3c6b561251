package com.dradato.components.homescreen;

/**
 * Told when a home screen item (an app bar entry) is tapped, with the item's values; the action
 * comes first, then the caption.
 */
public interface MenuItemListener {

    /**
     * Callers pass the action before the caption, the reverse of openComponent's order.
     */
    void onItemClicked(String action, String caption, String actionParams, String internalLink, String xmlFile);
}
