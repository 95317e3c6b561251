package com.dradato.pdfutils.pdfiumpdfviewer.pdf.utils;

import java.io.File;

/**
 * File helpers of the PDF viewer.
 */
public class FileUtils {

    /**
     * The size of a file in bytes; 0 when it does not exist.
     */
    public static long getFileSize(File file) {
        // A directory also exists, and File.length() gives no defined size for it.
        return file.exists() ? file.length() : 0;
    }
}
