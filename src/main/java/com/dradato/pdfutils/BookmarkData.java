package com.dradato.pdfutils;

/**
 * One PDF bookmark as DBBookmark stores it: the file, its name, the zero-based page, a mark name
 * and the time it was added (milliseconds, as text).
 */
public class BookmarkData {

    /**
     * With page, this identifies a bookmark row in DBBookmark's table.
     */
    public String filePath;
    public String bookName;
    public int page;
    public String markName;
    public String addTime;
}
