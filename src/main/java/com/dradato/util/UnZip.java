package com.dradato.util;

import android.content.Context;

import com.dradato.baselibrary.PapyrusConst;
import com.dradato.bookshelfparser.TitleObject;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.util.List;

/**
 * Unpacks a title's downloaded zip (TitleObject.getZipFilePath) into its book folder, on the
 * calling thread, and reports each step to the UnZipListener: progress per entry, then
 * initiateEncrypt and onUnZipComplete once every entry is out. A password-protected zip is
 * opened with PapyrusConst.ZIP_PASSWORD.
 */
public class UnZip {

    private TitleObject titleObject;
    private String unZipLocation;
    private Context mContext;
    private boolean deleteZipAfterUnZip;
    private UnZipListener unZipListener;

    /**
     * @param deleteZipAfterUnZip the zip file is deleted once every entry is unpacked
     */
    public UnZip(TitleObject titleObject, String unZipLocation, Context context, boolean deleteZipAfterUnZip) {
        this.titleObject = titleObject;
        this.unZipLocation = unZipLocation;
        this.mContext = context;
        this.deleteZipAfterUnZip = deleteZipAfterUnZip;
    }

    public void setUnzipListener(UnZipListener unZipListener) {
        this.unZipListener = unZipListener;
    }

    /**
     * A missing zip, or one that can't be read, is reported with onZipFileNotFound and nothing
     * else follows.
     */
    public void unZip(boolean isSample) {
        String zipFilePath = titleObject.getZipFilePath();
        // A null path and a path that is not a plain file both end in onZipFileNotFound, so
        // listeners see one failure case.
        File zip = zipFilePath == null ? null : new File(zipFilePath);
        if (zip == null || !zip.isFile()) {
            unZipListener.onZipFileNotFound();
            return;
        }
        try {
            ZipFile zipFile = new ZipFile(zip);
            // The password is set only for an encrypted zip.
            if (zipFile.isEncrypted()) {
                zipFile.setPassword(PapyrusConst.ZIP_PASSWORD);
            }
            List fileHeaders = zipFile.getFileHeaders();
            // The target folder is created before the first entry is extracted into it. An
            // existing folder is left as it is.
            new File(unZipLocation).mkdirs();

            // With no entries the loop does not run and nothing divides by zero. No progress is
            // sent, but the unzip still completes.
            int total = fileHeaders.size();
            int lastPercent = -1;
            for (int i = 0; i < total; i++) {
                zipFile.extractFile((FileHeader) fileHeaders.get(i), unZipLocation);
                // The percent is reported only when it changes, so every percent is sent at most
                // once. With 3 entries this gives 33, 66, 100. lastPercent starts at -1, so the
                // first entry is always reported.
                int percent = (i + 1) * 100 / total;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    titleObject.setProgress(percent);
                    unZipListener.progressUpdate(percent);
                }
            }
        } catch (ZipException e) {
            e.printStackTrace();
            unZipListener.onZipFileNotFound();
            return;
        }

        // The location is set before the listener calls, because initiateEncrypt relies on it.
        titleObject.setUnzipLocation(unZipLocation);
        if (deleteZipAfterUnZip) {
            // The zip is deleted only after every entry was extracted, since a ZipException
            // returns earlier.
            zip.delete();
        }
        // initiateEncrypt always comes before onUnZipComplete.
        unZipListener.initiateEncrypt(titleObject, isSample);
        unZipListener.onUnZipComplete(titleObject, isSample);
    }
}
