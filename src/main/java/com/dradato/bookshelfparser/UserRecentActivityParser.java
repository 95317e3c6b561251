package com.dradato.bookshelfparser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Reads the user's recent activity reply:
 *
 * <pre>
 * &lt;RecentActivity&gt;
 *   &lt;StatusCode/&gt; &lt;Status/&gt; &lt;Message/&gt;
 *   &lt;ServerTimeStamp&gt;1714550400000&lt;/ServerTimeStamp&gt;
 *   &lt;StoreCount&gt;1&lt;/StoreCount&gt;
 *   &lt;Titles&gt;&lt;Title&gt;...&lt;/Title&gt;...&lt;/Titles&gt;
 * &lt;/RecentActivity&gt;
 * </pre>
 *
 * The titles have the same elements as in StoreXMLParser's page; the server timestamp is what the
 * next request sends back, and the store count is the number of shelves the user has titles on.
 */
public class UserRecentActivityParser {

    /**
     * Read to the end and closed by getTitles, so one parser serves one call.
     */
    private InputStream inputStream;
    private String serverTimeStamp = "";
    private int storeCount = 0;

    public UserRecentActivityParser(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * Parses the reply. A reply that cannot be read or parsed gives an empty map and leaves the
     * timestamp empty.
     */
    public LinkedHashMap<String, TitleObject> getTitles(HashMap<String, String> mapBooksFromDB) {
        TitleListHandler handler = TitleListHandler.parse(inputStream, mapBooksFromDB);
        // After a failed parse these are "" and 0, from a fresh handler; a reply without a
        // ServerTimeStamp also leaves "".
        serverTimeStamp = handler.serverTimeStamp;
        storeCount = handler.storeCount;
        return handler.getTitles();
    }

    public String getServerTimeStamp() {
        return serverTimeStamp;
    }

    public int getStoreCount() {
        return storeCount;
    }
}
