/*
 * Opens a book from a link: it normalises the id, looks the book up in the local library database,
 * and either opens it directly when its download status is 2 or shows its title description
 * through CustomWebClient. Opening directly sets global current-book fields in PapyrusConst, loads
 * the book's XML from a folder named by the checksum, sets the EPUB flag and starts the home
 * component. getDownloadedBooksZipStatus also sets CURRENT_BOOK_CHECKSUM, which the XML paths
 * depend on, so it has to run before those paths are built.
 */
package com.dradato.utils;

import android.content.Context;
import android.net.Uri;

import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.baselibrary.librarydb.Books;
import com.dradato.baselibrary.librarydb.LibraryDB;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.xpath.XPathExpressionException;

public class NavigateToBook {

    private Context mContext;
    private String bookID;
    private String Url;

    private int downldStatus;
    private HashMap<String, Object> extras;

    public NavigateToBook(Context context, String bookID, String Url){
        this.mContext = context;
        this.bookID = bookID;
        this.Url = Url;
        // A new object's extras field is always null here, so this always assigns an empty map.
        if(extras == null)
            extras = new HashMap<>();
    }

    /**
     * Returns true for any non-empty id, whether or not the book is found, and false only for null
     * or "".
     */
    public boolean goToBook(){

        if(bookID!=null && !bookID.equals("")){
            bookID = Utils.getBookIDWithISBN(this.bookID);
            bookID = Utils.getISBNBookId(bookID);
             Books book = LibraryDB.getLibraryDB(mContext).getBooksDao().getBookById(bookID);

             if(book!=null){
                 downldStatus = book.getDownloadStatus();
                 String bookName = book.getBookName();
                 // Only status 2 opens the book directly; any other status, like a missing book,
                 // falls back to the title description with the link url.
                 if(downldStatus == 2){
                     processHolderApp(bookName);
                 } else{
                     CustomWebClient.getInstance().setContext(mContext).gotoTitleDescription(bookID, "titledescription", Url);
                 }
             } else{
                 CustomWebClient.getInstance().setContext(mContext).gotoTitleDescription(bookID, "titledescription", Url);
             }

             return true;

        } else{
            return false;
        }

    }

    private void processHolderApp(String bookName){
        PapyrusConst.CURRENT_BOOK_ID = bookID;
        PapyrusConst.CURRENT_BOOK_NAME = Uri.decode(bookName);
        PapyrusConst.APP_NAME = bookName;

        // The cast means the context has to be a PapyrusBaseLibraryActivity, or a
        // ClassCastException is thrown.
        String zipStatus = getDownloadedBooksZipStatus((PapyrusBaseLibraryActivity)mContext,bookID);

        PapyrusBaseLibraryActivity.createBaseDirectory(mContext);

        // Zip status "1" selects sampleapp.xml; any other value, including "" when the book is
        // missing or the lookup fails, selects app.xml.
        if (zipStatus.equals("1")) {
            PapyrusBaseLibraryActivity.CreateXMLDoc(PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + bookID + File.separator + PapyrusConst.CURRENT_BOOK_CHECKSUM + "/sampleapp.xml");

        } else {
            PapyrusBaseLibraryActivity.CreateXMLDoc(PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + bookID + File.separator + PapyrusConst.CURRENT_BOOK_CHECKSUM + "/app.xml");
        }
        PapyrusConst.CURRENT_OPEN_BOOK_CHECKSUM = PapyrusConst.CURRENT_BOOK_CHECKSUM;
        ArrayList<HashMap<String, String>> homeComponentList = null;
        try {
            homeComponentList = PapyrusBaseLibraryActivity.getHomeComponentProperties(mContext);
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }

        try {
            String startingComp = PapyrusBaseLibraryActivity.getStartingComponent(mContext);
            // The EPUB flag is set when the starting component equals "FF05" ignoring case; if the
            // XPath query throws, the flag keeps its previous value.
            if ((startingComp != null) && (!startingComp.equals(""))
                    && (startingComp.equalsIgnoreCase("FF05"))) {
                PapyrusConst.IS_EPUB_BOOK = true;
            } else {
                PapyrusConst.IS_EPUB_BOOK = false;
            }
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }
        if (zipStatus.equals("1")) {
            PapyrusBaseLibraryActivity.CreateXMLDoc(PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + bookID + File.separator + PapyrusConst.CURRENT_BOOK_CHECKSUM + "/sampleapp.xml");

        } else {
            PapyrusBaseLibraryActivity.CreateXMLDoc(PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + bookID + File.separator + PapyrusConst.CURRENT_BOOK_CHECKSUM + "/app.xml");
        }
        PapyrusConst.CURRENT_OPEN_BOOK_CHECKSUM = PapyrusConst.CURRENT_BOOK_CHECKSUM;


        try {

            homeComponentList = PapyrusBaseLibraryActivity.getHomeComponentProperties(mContext);

        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }
        // Starts with the list from the second read, which stays null if both reads threw.
        PapyrusBaseLibraryActivity.startHomeComponent(mContext, homeComponentList);
    }

    /**
     * Returns the zip status as a string, or "" when the book is missing or any exception occurs;
     * the checksum is set only when the book is found, and otherwise keeps its earlier value.
     */
    public static String getDownloadedBooksZipStatus(PapyrusBaseLibraryActivity mContext, String bookID){
        String zipStatus = "";

        try {
            Books book = mContext.booksViewModel.getBookById(bookID);
            if(book!=null){
                zipStatus = String.valueOf(book.getZipStatus());
                PapyrusConst.CURRENT_BOOK_CHECKSUM = book.getDownloadedChecksum();
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        return zipStatus;
    }
}
