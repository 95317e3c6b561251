package com.dradato.data;

import com.dradato.baselibrary.librarydb.LibraryDB;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;

/**
 * LibraryDB is one instance per process, while Robolectric gives every test a new app data
 * folder: after each test the instance is closed and dropped, so the next test opens its own file.
 */
public class LibraryDBRule extends ExternalResource {

    @Override
    protected void after() {
        try {
            Field field = LibraryDB.class.getDeclaredField("libraryDB");
            field.setAccessible(true);
            LibraryDB libraryDB = (LibraryDB) field.get(null);
            if (libraryDB != null) {
                libraryDB.close();
            }
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
