package com.dradato.utils;

import android.content.Context;

import com.dradato.baselibrary.PapyrusConst;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The debug log a user can switch on and send with a report. Logging is on while the log file
 * (cacheDir/TrellLog.txt) exists: createCustomLogFile switches it on, deleteCustomLogFile off,
 * and writeCustomLog appends only while it is on.
 */
public class CustomLog {

    public static final String CUSTOM_LOG_FILE_NAME = "TrellLog.txt";

    /** The report archive the settings and support screens build next to the log. */
    private static final String REPORT_ZIP_FILE_NAME = "TrellLog.zip";

    /** The database copy those screens export for a report. */
    private static final String DB_BACKUP_FILE_NAME = "PapyrusDb_backup.db";

    /**
     * The log file, known after the first call that has a context; writeCustomLog has none.
     */
    private static File customLogFile;

    /**
     * SimpleDateFormat is not thread-safe. It is used only inside the synchronized writeCustomLog.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * This also stores the file for writeCustomLog. Lines written before any call with a context
     * are dropped.
     */
    private static File getCustomLogFile(Context context) {
        customLogFile = new File(context.getCacheDir(), CUSTOM_LOG_FILE_NAME);
        return customLogFile;
    }

    /**
     * Switches logging on by creating the log file; an existing log is kept.
     */
    public static void createCustomLogFile(Context context) {
        File file = getCustomLogFile(context);
        try {
            if (!file.exists()) {
                // A failed create is only printed, and logging stays off.
                file.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches logging off and removes what was logged.
     */
    public static void deleteCustomLogFile(Context context) {
        File file = getCustomLogFile(context);
        if (file.exists()) {
            // After the file is deleted, writeCustomLog finds it missing and stops writing, even
            // though customLogFile is still set.
            file.delete();
        }
    }

    /**
     * Removes the other files made for a report: the zipped report next to the log and the
     * exported database copy.
     */
    public static void deleteLogFiles() {
        // The zip's folder is known only from the log file. Before any call with a context, the
        // zip is left in place.
        if (customLogFile != null) {
            File reportZip = new File(customLogFile.getParentFile(), REPORT_ZIP_FILE_NAME);
            if (reportZip.exists()) {
                reportZip.delete();
            }
        }
        // The path depends on PapyrusConst.CURRENT_BOOK_ID, so the copy is looked for in the
        // current book's folder.
        File dbBackup = new File(FileUtils.getSDCardPathWithoutChecksumOf(DB_BACKUP_FILE_NAME));
        if (dbBackup.exists()) {
            dbBackup.delete();
        }
    }

    /**
     * Appends one time-stamped line to the log while logging is on; otherwise does nothing.
     */
    public static synchronized void writeCustomLog(String text) {
        File file = customLogFile;
        if (file == null || !file.exists()) {
            return;
        }
        PrintWriter writer = null;
        try {
            // The file is opened in append mode and closed after each line, so every line is on
            // disk once the call returns.
            writer = new PrintWriter(new FileWriter(file, true));
            writer.println(TIME_FORMAT.format(new Date()) + " " + text);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * While logging is on, writes into the log every file under the books directory with its
     * size; does nothing while it is off.
     */
    public static void startListingFiles(Context context) {
        File file = getCustomLogFile(context);
        if (!file.exists()) {
            return;
        }
        // A null base directory still gets a heading line but nothing is listed under it.
        writeCustomLog("Files under " + PapyrusConst.PAPYRUS_BASE_DIRECTORY + ":");
        if (PapyrusConst.PAPYRUS_BASE_DIRECTORY != null) {
            listFiles(new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY));
        }
    }

    private static void listFiles(File directory) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                writeCustomLog(file.getAbsolutePath() + "/");
                // The recursion goes as deep as the folder tree.
                listFiles(file);
            } else {
                writeCustomLog(file.getAbsolutePath() + " " + file.length() + " bytes");
            }
        }
    }
}
