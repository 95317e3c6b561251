package com.dradato.baselibrary;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dradato.baselibrary.librarydb.LibraryDB;
import com.dradato.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens one SQLite file for DBProcessor, such as the per-book PapertrellExtras.sqlite. With
 * copyToSdCard the file lives at the given full path on the book storage, otherwise in the app's
 * databases folder under its name.
 *
 * The tables in it belong to the components: each creates its own with CREATE TABLE IF NOT EXISTS
 * (named after its instance id, MG03:666-686, SongService:224-230) and adds later columns itself
 * (MG03:671-684), so the helper creates and migrates none.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String BACKUP_DB_NAME = "PapyrusDb_backup.db";

    private final String dbPath;

    public DatabaseHelper(Context context, String dbName, String dbFullPath, boolean copyToSdCard, int version) {
        // With copyToSdCard the name is an absolute path, which SQLiteOpenHelper opens where it is
        // instead of in the databases folder.
        super(context, copyToSdCard ? dbFullPath : dbName, null, version);
        // dbPath is the same file in both cases, so initializeDataBase can make its folder.
        dbPath = copyToSdCard ? dbFullPath : context.getDatabasePath(dbName).getAbsolutePath();
    }

    /**
     * Makes the folder of the database file and creates the file when it does not exist yet.
     */
    public void initializeDataBase() {
        File parent = new File(dbPath).getParentFile();
        if (parent != null && !parent.exists()) {
            // SQLite cannot create a file in a missing folder, so the folders are made first.
            parent.mkdirs();
        }
        // Opening for writing creates the file and runs onCreate on the first open.
        getWritableDatabase();
    }

    /**
     * Returns the open database, opening it again after it was closed.
     */
    public SQLiteDatabase openDataBase() {
        // Gives back the helper's cached database while it is still open.
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No tables of its own; see the class comment.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The components add their own columns; see the class comment.
    }

    /**
     * Copies the library database (LibraryDB) to PapyrusDb_backup.db on the book storage, where
     * the support report picks it up. Nothing is written when the database does not exist.
     */
    public static void exportDbToPath(Context context) {
        // Always LibraryDB's file in the app's databases folder, whatever dbPath an instance has.
        File source = context.getDatabasePath(LibraryDB.DB_NAME);
        if (!source.exists()) {
            return;
        }
        File target = new File(FileUtils.getSDCardPathWithoutChecksumOf(BACKUP_DB_NAME));
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            // An existing backup is overwritten.
            out = new FileOutputStream(target);
            // The copy goes in 8 KB chunks, so a large database is never held in memory whole.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
