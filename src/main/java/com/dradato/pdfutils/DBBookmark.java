/*
 * Saves, checks, lists and removes PDF bookmarks, keyed by file path and zero-based page, through
 * the DBProcessor that open() creates. Every other method reads that processor, so each one works
 * only after open(). A page counts as bookmarked when at least one row has its path and page.
 */
package com.dradato.pdfutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dradato.baselibrary.DBProcessor;

import java.util.ArrayList;

/**
 * The PDF viewer's bookmarks, kept in the book's PapertrellExtras.sqlite (DBProcessor.DB_MMR_EXTRA)
 * in the table PDFBookmark, one row per bookmarked page of a file. Use open() before the other
 * calls and close() after them.
 */
public class DBBookmark {

    private static final String TABLE_NAME = "PDFBookmark";

    private Context mContext;
    private DBProcessor dbProcessor;

    public DBBookmark(Context context) {
        mContext = context;
    }

    /**
     * Creates a new DBProcessor on each call and creates the table only the first time, so
     * reopening keeps the existing bookmarks.
     */
    public DBBookmark open() {
        dbProcessor = new DBProcessor(mContext, DBProcessor.DB_MMR_EXTRA);
        dbProcessor.executeDBManagement("CREATE TABLE IF NOT EXISTS '" + TABLE_NAME
                + "'('Id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,'FilePath' TEXT NOT NULL,'BookName' TEXT,"
                + "'Page' INTEGER NOT NULL,'MarkName' TEXT,'AddTime' TEXT)");
        return this;
    }

    public void close() {
        dbProcessor.closeDB();
    }

    /**
     * True when the query returns any row at all. The page is bound as text to match the Page
     * column.
     */
    public boolean isMarkFormPath(String path, int page) {
        Cursor cursor = dbProcessor.getDatabaseObject().rawQuery("SELECT Id FROM " + TABLE_NAME
                + " WHERE FilePath = ? AND Page = ?", new String[]{path, String.valueOf(page)});
        boolean marked = cursor.moveToFirst();
        cursor.close();
        return marked;
    }

    /**
     * Inserts without checking for an existing row, so adding the same path and page twice stores
     * two rows. The caller is expected to check isMarkFormPath first.
     */
    public void addBookmark(String path, String name, int page, String markName, String time) {
        ContentValues values = new ContentValues();
        values.put("FilePath", path);
        values.put("BookName", name);
        values.put("Page", page);
        values.put("MarkName", markName);
        values.put("AddTime", time);
        dbProcessor.insert(TABLE_NAME, null, values);
    }

    /**
     * Removes every row with this path and page, including duplicates, so a single call always
     * clears the mark.
     */
    public void deleteBookmarkFromPath(String path, int page) {
        dbProcessor.getDatabaseObject().delete(TABLE_NAME, "FilePath = ? AND Page = ?",
                new String[]{path, String.valueOf(page)});
    }

    /**
     * The bookmarks of one file, in page order.
     */
    public ArrayList<BookmarkData> getAllFormPath(String path) {
        ArrayList<BookmarkData> marks = new ArrayList<BookmarkData>();
        Cursor cursor = dbProcessor.getDatabaseObject().rawQuery("SELECT FilePath,BookName,Page,MarkName,AddTime FROM "
                + TABLE_NAME + " WHERE FilePath = ? ORDER BY Page", new String[]{path});
        // The column indexes 0 to 4 follow the order of the SELECT list, so both must change
        // together.
        while (cursor.moveToNext()) {
            BookmarkData data = new BookmarkData();
            data.filePath = cursor.getString(0);
            data.bookName = cursor.getString(1);
            data.page = cursor.getInt(2);
            data.markName = cursor.getString(3);
            data.addTime = cursor.getString(4);
            marks.add(data);
        }
        cursor.close();
        return marks;
    }
}
