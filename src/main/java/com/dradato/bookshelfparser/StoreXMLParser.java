package com.dradato.bookshelfparser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Reads a page of titles (the server's library page):
 *
 * <pre>
 * &lt;Titles&gt;
 *   &lt;StatusCode/&gt; &lt;Status/&gt; &lt;Message/&gt; &lt;ShelfId/&gt; &lt;PageNo/&gt; &lt;PageSize/&gt; &lt;TotalCount/&gt;
 *   &lt;FilterTags&gt;&lt;Tag&gt;Audio&lt;/Tag&gt;&lt;Tag&gt;Poetry&lt;/Tag&gt;...&lt;/FilterTags&gt;
 *   &lt;Title&gt;
 *     &lt;TitleId/&gt; &lt;TitleName/&gt; &lt;TitleImage/&gt; &lt;TitleImageCDN/&gt; ... &lt;TitleVersion/&gt;
 *     &lt;Tags&gt;&lt;Name&gt;Poetry&lt;/Name&gt;...&lt;/Tags&gt;
 *   &lt;/Title&gt;
 *   ...
 * &lt;/Titles&gt;
 * </pre>
 *
 * Each Title becomes a TitleObject through TitleXmlHandler, which names the title's elements.
 * The store's reply (&lt;Store&gt;) has its titles in groups, after its banners:
 *
 * <pre>
 * &lt;Store&gt;
 *   &lt;Banners&gt;&lt;Banner&gt;&lt;BannerType/&gt; &lt;BackgroundImage/&gt; ... &lt;PromotionUrl/&gt;&lt;/Banner&gt;...&lt;/Banners&gt;
 *   &lt;Groups&gt;&lt;Group&gt;&lt;GroupId/&gt; &lt;GroupName/&gt; &lt;Titles&gt;&lt;Title&gt;...&lt;/Title&gt;...&lt;/Titles&gt;&lt;/Group&gt;...&lt;/Groups&gt;
 *   &lt;FilterTags&gt;...&lt;/FilterTags&gt;
 * &lt;/Store&gt;
 * </pre>
 */
public class StoreXMLParser {

    /**
     * Read to the end and closed by getTitles, so one parser serves one call.
     */
    private InputStream inputStream;
    /**
     * Empty until getTitles runs.
     */
    private ArrayList<String> filterTags = new ArrayList<>();
    private ArrayList<HashMap<String, String>> banners = new ArrayList<>();
    private LinkedHashMap<String, ArrayList<HashMap<String, String>>> groups = new LinkedHashMap<>();

    public StoreXMLParser(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * Parses the stream, with the download state of each title taken from mapBooksFromDB (see
     * CustomBookShelfUtils.getDownloadedBooksStatus). A stream that cannot be read or parsed gives
     * an empty map.
     */
    public LinkedHashMap<String, TitleObject> getTitles(HashMap<String, String> mapBooksFromDB) {
        TitleListHandler handler = TitleListHandler.parse(inputStream, mapBooksFromDB);
        // The handler's lists are taken as they are. Each getTitles replaces them, so lists
        // returned earlier stay as they were.
        filterTags = handler.filterTags;
        banners = handler.banners;
        groups = handler.groups;
        return handler.getTitles();
    }

    public ArrayList<String> getFilterTags() {
        return filterTags;
    }

    /**
     * The store's banners, in order, each as its elements by name (BannerType, BackgroundImage,
     * ForegroundImage, Background, PromotionUrl, ...), after getTitles.
     */
    public ArrayList<HashMap<String, String>> getBanners() {
        return banners;
    }

    /**
     * The store's groups by GroupName, in order, each a list of rows with the TitleId of each of
     * its titles, after getTitles.
     */
    public LinkedHashMap<String, ArrayList<HashMap<String, String>>> getGroups() {
        return groups;
    }
}
