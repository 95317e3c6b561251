package com.dradato.utils;

import android.content.Context;

import com.dradato.baselibrary.PapyrusConst;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;

/**
 * File helpers. Book files live under PapyrusConst.PAPYRUS_BASE_DIRECTORY as
 * &lt;bookId&gt;/&lt;checksum&gt;/... (the unzipped book) and &lt;bookId&gt;/... (what is kept across
 * versions: user data, databases).
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * Creates (when missing) the folder name inside parentPath, or inside the app's files folder
     * when parentPath is null, and returns its absolute path. An empty name gives the parent
     * itself.
     */
    public static String createDirectory(Context context, String parentPath, String name) {
        File parent = parentPath != null ? new File(parentPath) : context.getFilesDir();
        // An empty name returns the parent's own path.
        File directory = name.equals("") ? parent : new File(parent, name);
        // A failed mkdirs is only logged, and the path is returned anyway.
        if (!directory.exists() && !directory.mkdirs())
            Utils.Loge(TAG, "could not create " + directory.getAbsolutePath());
        return directory.getAbsolutePath();
    }

    /**
     * The path of a file of the current book: &lt;base&gt;/&lt;bookId&gt;/&lt;checksum&gt;/relativePath.
     */
    public static String getSDCardPathOf(String relativePath) {
        // The book id and checksum are read at each call, so the path follows whichever book is
        // current. Base "/b", id "12", checksum "ab" and "img/a.png" give "/b/12/ab/img/a.png".
        return PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + PapyrusConst.CURRENT_BOOK_ID
                + File.separator + PapyrusConst.CURRENT_BOOK_CHECKSUM + File.separator + relativePath;
    }

    /**
     * The path of a file of the current book outside its version folder:
     * &lt;base&gt;/&lt;bookId&gt;/relativePath.
     */
    public static String getSDCardPathWithoutChecksumOf(String relativePath) {
        return PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + PapyrusConst.CURRENT_BOOK_ID
                + File.separator + relativePath;
    }

    public static boolean fileExists(String path) {
        // A null path counts as missing.
        return path != null && new File(path).exists();
    }

    /**
     * True when the assets folder holds a file of that name.
     */
    public static boolean fileExistsInAsset(Context context, String folder, String fileName) {
        try {
            // list returns only the names directly inside folder. "" is the assets root.
            String[] files = context.getAssets().list(folder);
            return files != null && Arrays.asList(files).contains(fileName);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Everything up to the last "/" of the path, or "" when it has none.
     */
    public static String getDirectoryName(String path) {
        // Only '/' splits the path. "a/b/c.txt" gives "a/b" and "c.txt" gives "".
        int index = path.lastIndexOf('/');
        return index == -1 ? "" : path.substring(0, index);
    }

    /**
     * What follows the last "/" of the path.
     */
    public static String getFileName(String path) {
        // With no "/", lastIndexOf gives -1 and the whole path is returned. "a/b/" gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Writes the stream to the file (replacing it, creating its folders) and closes the stream.
     */
    public static void writeToSDCard(InputStream inputStream, String path) {
        OutputStream outputStream = null;
        try {
            File file = new File(path);
            // Missing parent folders are created first. If that fails, FileOutputStream throws and
            // the error is only logged.
            if (file.getParentFile() != null && !file.getParentFile().exists())
                file.getParentFile().mkdirs();
            outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // Errors are logged, not thrown.
            Utils.Loge(TAG, "writeToSDCard " + path + ": " + e.getMessage());
        } finally {
            try {
                if (outputStream != null)
                    outputStream.close();
                // The input stream is closed in every case, so callers must not use it afterwards.
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the file's content with the text, as UTF-8.
     */
    public static void writeTextToFile(String text, File file) throws IOException {
        // false truncates the file. UTF-8 is set explicitly instead of using the platform default.
        Writer writer = new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8");
        try {
            writer.write(text);
        } finally {
            // Closing in finally releases the file even when write throws, and the IOException
            // still reaches the caller.
            writer.close();
        }
    }

    public static void deleteFile(File file) {
        // A missing file is skipped. A failed delete is only logged.
        if (file.exists() && !file.delete())
            Utils.Loge(TAG, "could not delete " + file.getAbsolutePath());
    }

    /**
     * Deletes the folder with everything in it.
     */
    public static void deleteDirectory(File directory) {
        // Children are deleted first, because File.delete removes only empty directories. A plain
        // file has null children and is deleted directly.
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory())
                    deleteDirectory(child);
                else
                    deleteFile(child);
            }
        }
        deleteFile(directory);
    }

    /**
     * Deletes what is inside directory except the entries named keepName (none when null), and
     * the directory itself unless it is root.
     */
    public static void deleteDir(File directory, File root, String keepName) {
        File[] children = directory.listFiles();
        boolean kept = false;
        if (children != null) {
            for (File child : children) {
                // keepName is matched only against direct children. A kept folder keeps everything
                // inside it.
                if (keepName != null && child.getName().equals(keepName)) {
                    kept = true;
                    continue;
                }
                if (child.isDirectory())
                    deleteDirectory(child);
                else
                    deleteFile(child);
            }
        }
        // A kept child leaves the directory non-empty, so it is not deleted. root is never
        // deleted.
        if (!kept && !directory.equals(root))
            deleteFile(directory);
    }

    /**
     * Deletes a title's folder, then each parent folder left empty, up to (not including) root.
     */
    public static void deleteTitleDir(File titleDirectory, File root) {
        if (titleDirectory.exists())
            deleteDirectory(titleDirectory);
        File parent = titleDirectory.getParentFile();
        // Absolute forms are compared so a relative root still matches. If root is not an
        // ancestor, the climb stops at the filesystem top.
        while (parent != null && !parent.getAbsoluteFile().equals(root.getAbsoluteFile())) {
            String[] left = parent.list();
            // An unreadable parent (null) or one with anything left stops the climb.
            if (left == null || left.length > 0)
                break;
            deleteFile(parent);
            parent = parent.getParentFile();
        }
    }
}
