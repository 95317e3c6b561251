/*
 * Forwards each call unchanged to the BooksDao of the single LibraryDB instance and adds no
 * caching, threading or checks of its own, so each method's results, and what it does on a missing
 * id or an empty table, are exactly the DAO's.
 */
package com.dradato.baselibrary.librarydb;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import java.util.List;

/**
 * The activities' access to the Books table (PapyrusBaseLibraryActivity.booksViewModel). Every call
 * runs at once on the caller's thread and returns its result.
 */
public class BooksViewModel extends AndroidViewModel {

    /**
     * This is the same DAO that every other caller of LibraryDB.getLibraryDB gets, since that
     * method builds the database only once per process.
     */
    private final BooksDao booksDao;

    public BooksViewModel(@NonNull Application application) {
        super(application);
        // getLibraryDB builds the database from the application's context, so the view model keeps
        // no reference to the calling activity.
        booksDao = LibraryDB.getLibraryDB(application).getBooksDao();
    }

    public Books getBookById(String bookId) {
        return booksDao.getBookById(bookId);
    }

    public List<Books> getBooksByStatus(int status) {
        return booksDao.getBooksByStatus(status);
    }

    public List<String> getBookIdByStatus(int status) {
        return booksDao.getBookIdByStatus(status);
    }

    public int getCountDownloadedBookExists(int zipStatus) {
        return booksDao.getCountDownloadedBookExists(zipStatus);
    }

    public List<Books> getDownloadedBooks(int zipStatus, String orderBy, int limit, int offset) {
        return booksDao.getDownloadedBooks(zipStatus, orderBy, limit, offset);
    }

    public List<Books> getBooksByOrder(String orderBy, int limit, int offset) {
        return booksDao.getBooksByOrder(orderBy, limit, offset);
    }

    /**
     * This runs the same DAO query as getBooksByOrder, so both return the same rows for the same
     * arguments.
     */
    public List<Books> getBooksListByOrder(String orderBy, int limit, int offset) {
        return booksDao.getBooksByOrder(orderBy, limit, offset);
    }

    public List<Books> getBooksSampleZipStatus(int zipStatus, String orderBy, int limit, int offset) {
        return booksDao.getBooksSampleZipStatus(zipStatus, orderBy, limit, offset);
    }

    public void insertBook(Books book, boolean updateIfExists) {
        booksDao.insertBook(book, updateIfExists);
    }

    public int updateBook(Books book) {
        return booksDao.updateBook(book);
    }

    public void updateDownloadStatus(int status, String bookId) {
        booksDao.updateDownloadStatus(status, bookId);
    }

    public void deleteByID(String bookId) {
        booksDao.deleteByID(bookId);
    }

    public void cancelInterruptedDownloads() {
        booksDao.cancelInterruptedDownloads();
    }
}
