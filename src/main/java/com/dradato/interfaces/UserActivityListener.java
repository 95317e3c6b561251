package com.dradato.interfaces;

import com.dradato.bookshelfparser.TitleObject;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Told on the UI thread when the user's recent activity has been fetched.
 */
public interface UserActivityListener {

    /**
     * mapTitles is a LinkedHashMap, so its iteration order is the order its entries were put in.
     */
    void onUserActivitiesFetched(LinkedHashMap<String, TitleObject> mapTitles,
            HashMap<String, String> titleList, Boolean isSampleExist);
}
