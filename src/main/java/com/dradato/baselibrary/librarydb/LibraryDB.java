package com.dradato.baselibrary.librarydb;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The app's library database (file "PapyrusDb"), holding the Books table. One instance serves the
 * whole process. Callers read it synchronously, from the UI thread too, so main-thread queries are
 * allowed; the TRUNCATE journal keeps every committed row in the database file itself, which
 * DatabaseHelper.exportDbToPath copies as it is.
 */
@Database(entities = {Books.class}, version = 1, exportSchema = false)
public abstract class LibraryDB extends RoomDatabase {

    // The file name on disk; a different name opens a different, empty database.
    public static final String DB_NAME = "PapyrusDb";

    private static LibraryDB libraryDB;

    public abstract BooksDao getBooksDao();

    // Synchronized on the class, so threads calling at once still build a single instance.
    public static synchronized LibraryDB getLibraryDB(Context context) {
        if (libraryDB == null) {
            // The application context keeps the database from holding on to the activity that
            // first asked for it.
            libraryDB = Room.databaseBuilder(context.getApplicationContext(), LibraryDB.class, DB_NAME)
                    .allowMainThreadQueries()
                    .setJournalMode(JournalMode.TRUNCATE)
                    .build();
        }
        return libraryDB;
    }
}
