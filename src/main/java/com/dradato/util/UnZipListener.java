package com.dradato.util;

import com.dradato.bookshelfparser.TitleObject;

/**
 * Told the steps of unpacking a downloaded title.
 */
public interface UnZipListener {

    /**
     * Percent of the zip's entries unpacked so far.
     */
    void progressUpdate(int percentTobePublished);

    /**
     * Every entry is unpacked and the title's unzip location is set: the content may now be
     * encrypted or patched.
     */
    void initiateEncrypt(TitleObject titleObject, boolean isSample);

    /**
     * This is the last call of a successful unzip and follows initiateEncrypt.
     */
    void onUnZipComplete(TitleObject titleObject, boolean isSample);

    /**
     * There is no readable zip file at the title's zip path.
     */
    void onZipFileNotFound();
}
