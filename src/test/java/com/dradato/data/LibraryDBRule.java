package com.dradato.data;

import androidx.lifecycle.ViewModelProvider;

import com.dradato.baselibrary.librarydb.LibraryDB;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;

/**
 * LibraryDB is one instance per process, while Robolectric gives every test a new app data
 * folder: before and after each test the instance is closed and dropped, so each test opens its own
 * file (even when a previous test's download thread opened it again after that test ended). So is
 * the view model factory that makes the activities' BooksViewModel: it keeps the Application it was
 * first given, and a later test's app start would open LibraryDB in the first test's folder.
 */
public class LibraryDBRule extends ExternalResource {

    @Override
    protected void before() {
        after();
    }

    @Override
    protected void after() {
        try {
            Field field = LibraryDB.class.getDeclaredField("libraryDB");
            field.setAccessible(true);
            LibraryDB libraryDB = (LibraryDB) field.get(null);
            if (libraryDB != null) {
                // Closed before the reference is dropped, so the old folder's file is not left
                // open.
                libraryDB.close();
            }
            field.set(null, null);
            // The next app start then makes a new factory with its own Application.
            field = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed field fails the test here, rather than leaving a stale instance in place.
            throw new IllegalStateException(e);
        }
    }
}
