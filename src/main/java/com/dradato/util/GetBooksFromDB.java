/*
 * Reads book rows from LibraryDB on a background task, turns each into a TitleObject and returns
 * the list to a BooksDbResponse callback on the UI thread. The book_type given to the constructor
 * picks the query. 1 loads titles with the sample zip status, oldest download first; 0 loads all
 * other titles in BookOrder; any other value yields an empty list. Both queries share
 * getTitleObjects for the row conversion, and work starts by creating an outer instance and
 * running its inner GetBooksFromDBAsync.
 */
package com.dradato.util;

import android.content.Context;
import android.os.AsyncTask;

import com.dradato.baselibrary.DBProcessor;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.baselibrary.librarydb.Books;
import com.dradato.baselibrary.librarydb.LibraryDB;
import com.dradato.bookshelfparser.TitleObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetBooksFromDB {

    private Context mContext;
    private int book_type = 0;
    private int titleCount = 0;
    private ArrayList<TitleObject> arrAllSampleTitles = new ArrayList<>();
    private DBProcessor dbProcessor = null;

    /*Parse titles For LocalBooks or SampleBooks*/
    public GetBooksFromDB(Context mContext, int book_type, int titleCount) {
        this.mContext = mContext;
        this.book_type = book_type;
        this.titleCount = titleCount;
    }

    private void initDB() {
        dbProcessor = new DBProcessor(mContext, 0);
    }

    /**
     * Clears the sample list first, so a null query result leaves it empty rather than holding
     * titles from an earlier call.
     */
    private void getSampleBooksFromDB(HashMap<String, String> issampleExist) throws UnsupportedEncodingException {

            arrAllSampleTitles.clear();

            List<Books> samplesBooks =   LibraryDB.getLibraryDB(mContext).getBooksDao().getBooksSampleZipStatus(PapyrusConst.SAMPLE_VERSION_ZIP_STATUS,"DownloadedDateTime ASC",Integer.MAX_VALUE, 0);
            if (samplesBooks != null) {
                ArrayList<TitleObject> finalTitleObjects = getTitleObjects(samplesBooks, issampleExist);
                arrAllSampleTitles = new ArrayList<TitleObject>(finalTitleObjects);
            }

    }

    /**
     * Returns null, not an empty list, when the query yields null; the caller checks for this.
     */
    private ArrayList<TitleObject> getBooksFromDB(HashMap<String, String> issampleExist) {

        List<Books> libraryBooks = LibraryDB.getLibraryDB(mContext).getBooksDao().getWhereZipNotEquals(PapyrusConst.SAMPLE_VERSION_ZIP_STATUS,"BookOrder");
        if (libraryBooks != null) {
            ArrayList<TitleObject> finalTitleObjects = getTitleObjects(libraryBooks, issampleExist);
            return new ArrayList<TitleObject>(finalTitleObjects);
        }

        return null;
    }

    private ArrayList<TitleObject> getTitleObjects(List<Books> books, HashMap<String, String> issampleExist) {
        ArrayList<TitleObject> finalTitleObjects = new ArrayList<>();
        for (Books book : books) {

            int pk = book.getPk();
            String titleID = book.getBookID();
            String bookName = book.getBookName();

            try {
                // Names are stored URL-encoded, so "My+Book%21" decodes to "My Book!". If decoding
                // throws, the raw name is kept.
                bookName = URLDecoder.decode(bookName, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String imgUrl = book.getImgUrl();
            String cdnURL = book.getCdnUrl();
            String zipUrl = book.getZipUrl();
            String bookCheckSum = book.getDownloadedChecksum();
            String bookImagecheckSum = book.getBookImageCheckSum();
            int downloadStatus = book.getDownloadStatus();
            String titlePrice = book.getTitlePrice();
            int zipStatus = book.getZipStatus();
            int isUserPurchased = book.getTitlePurchaseStatus();
            int titleType = book.getTitleType();
            String bookVersion = book.getBookVersion();


            // The sample flag comes from the map by book ID. When it is absent, a title with the
            // sample zip status and download status 2 is marked "true", and any other stays null.
            String issimpleDownloaded = issampleExist.get(book.getBookID());
            if (issimpleDownloaded == null) {
                if (zipStatus == PapyrusConst.SAMPLE_VERSION_ZIP_STATUS) {
                    if (downloadStatus == 2) {
                        issimpleDownloaded = "true";
                    }
                }
            }

            TitleObject titleObject = new TitleObject(pk, titleID, bookName, imgUrl, null, bookCheckSum, bookImagecheckSum, null, zipUrl,
                    downloadStatus, titlePrice, isUserPurchased, issimpleDownloaded, cdnURL, bookVersion);
            titleObject.setTitleType(titleType);
            titleObject.setZipStatus(zipStatus);
            titleObject.setOrder(book.getBookOrder());
            // This static is overwritten for each row, so after the loop it holds the last book's
            // checksum.
            PapyrusConst.CURRENT_BOOK_CHECKSUM = bookCheckSum;

            finalTitleObjects.add(titleObject);

        }
        return finalTitleObjects;
    }

    /**
     * An inner class, so it reads book_type and the sample list of the instance that created it.
     */
    public class GetBooksFromDBAsync extends AsyncTask<Void, String, Void> {
        public ArrayList<TitleObject> arrTitles = new ArrayList<>();
        public BooksDbResponse delegate = null;
        private HashMap<String, String> issampleExist = new HashMap<>();

        public GetBooksFromDBAsync(BooksDbResponse delegate) {
            this.delegate = delegate;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ArrayList<TitleObject> arrTemp = null;
            arrTitles.clear();
            arrTitles = new ArrayList<TitleObject>();
            if (book_type == 1) {

                try {
                    getSampleBooksFromDB(issampleExist);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Copies from the outer list, which getSampleBooksFromDB cleared first, so an
                // exception there yields an empty result.
                arrTitles.addAll(arrAllSampleTitles);
            } else if (book_type == 0) {
                arrTemp = getBooksFromDB(issampleExist);
                if (arrTemp != null) {
                    arrTitles.addAll(arrTemp);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread; the delegate must be non-null.
            delegate.processFinish(arrTitles);
        }
    }

    public interface BooksDbResponse {
        void processFinish(ArrayList<TitleObject> arrtitletemp);
    }


}
