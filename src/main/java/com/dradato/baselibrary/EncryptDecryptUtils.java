package com.dradato.baselibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.xpath.XPathConstants;

/**
 * Encrypts the content of downloaded books on the device, and decrypts it again for reading.
 *
 * The key is made once per install (256-bit AES, random) and kept in the app's
 * SharedPreferences; readToSharedPreferences makes sure it is there and setUpConceal loads it
 * for the process. An encrypted file is rewritten in place as MAGIC, a random 16-byte IV, then
 * the content in AES/CTR, so it keeps its name and path and can be decrypted as a stream.
 * Files that do not start with MAGIC are plain: they are never encrypted twice, and decrypting
 * them gives nothing, so callers fall back to the file itself.
 *
 * What is encrypted: an EPUB book's pages and images (the types CustomWebClient decrypts),
 * PDFs (decrypted by PDFActivity into a cache file) and downloaded MP3s.
 */
public class EncryptDecryptUtils {

    private static final String KEY_PREFERENCES = "EncryptDecryptKeys";
    private static final String KEY_CONTENT = "contentKey";
    private static final String TRANSFORMATION = "AES/CTR/NoPadding";
    /**
     * Eight marker bytes. A file shorter than 8 bytes, or starting with other bytes, counts as
     * plain.
     */
    private static final byte[] MAGIC = {'D', 'R', 'D', 'E', 'N', 'C', '0', '1'};
    /**
     * Layout example: a 1,000-byte page becomes 8 + 16 + 1,000 = 1,024 bytes. CTR adds no padding,
     * so the content keeps its length.
     */
    private static final int IV_LENGTH = 16;

    /** Page and image types that CustomWebClient hands back decrypted for an EPUB book. */
    private static final String[] WEB_FILE_EXTENSIONS = {".htm", ".html", ".xht", ".xhtml", ".jht", ".jhtml",
            ".stm", ".shtm", ".shtml", ".jpg", ".jpeg", ".png"};

    private static final String[] IMAGE_FILE_EXTENSIONS = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp"};

    /**
     * These are static, so every instance shares the preferences and the loaded key, including
     * instances built with the no-argument constructor.
     */
    private static SharedPreferences keyPreferences;
    private static SecretKeySpec secretKey;

    private static final SecureRandom random = new SecureRandom();

    private Context mContext;

    /**
     * For callers that run after the key has been loaded in this process (at launch).
     */
    public EncryptDecryptUtils() {
    }

    /**
     * Loads the key from this context's preferences when the process has none yet.
     */
    public EncryptDecryptUtils(Context context) {
        mContext = context;
    }

    /**
     * Makes sure the install's content key is in the preferences: the first call on an install
     * makes a new one.
     */
    public void readToSharedPreferences(Context context) {
        keyPreferences = context.getApplicationContext().getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
        if (!keyPreferences.contains(KEY_CONTENT)) {
            // 32 random bytes give a 256-bit AES key, which is stored as 44 Base64 characters.
            byte[] key = new byte[32];
            random.nextBytes(key);
            // commit writes before it returns, so the key is on disk before any file is encrypted
            // with it. Without the key those files could not be read.
            keyPreferences.edit().putString(KEY_CONTENT, Base64.encodeToString(key, Base64.NO_WRAP)).commit();
        }
    }

    /**
     * Loads the key kept by readToSharedPreferences for every instance in the process.
     */
    public void setUpConceal() {
        if (keyPreferences == null) {
            // With no context and nothing read yet, the key stays null. Encrypting and decrypting
            // then do nothing.
            if (mContext == null)
                return;
            readToSharedPreferences(mContext);
        }
        String key = keyPreferences.getString(KEY_CONTENT, null);
        // A missing stored key also leaves the key null.
        if (key != null) {
            secretKey = new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES");
        }
    }

    /**
     * Encrypts an EPUB book's pages and images in place.
     *
     * @param folder            with isTitleFolder false, one unzipped version of an EPUB book (just
     *                          downloaded, so BookShelfTheme.ENABLE_ENCRYPTION was checked by the
     *                          caller); with true, a title folder Books/[bookId] holding a folder
     *                          per downloaded version, as the one-time pass over the books
     *                          downloaded before encryption
     * @param isTitleFolder     see folder: each version folder is then taken only when its
     *                          app.xml (or sampleapp.xml) has an FF05 (EPUB reader) component,
     *                          and only when encryption is on
     */
    public void syncFilesToOldFolder(File folder, String bookId, boolean isTitleFolder) {
        if (!isTitleFolder) {
            encryptFiles(folder, WEB_FILE_EXTENSIONS);
            return;
        }
        // Only the title-folder pass checks the setting here. The single-version caller checks it
        // itself.
        if (!BookShelfTheme.ENABLE_ENCRYPTION)
            return;
        File[] versions = folder.listFiles();
        // null when the folder is missing or can't be listed.
        if (versions == null)
            return;
        for (File version : versions) {
            if (version.isDirectory() && isEpubBook(version)) {
                encryptFiles(version, WEB_FILE_EXTENSIONS);
            }
        }
    }

    /**
     * Encrypts in place every PDF in the folder and below it.
     *
     * @param isTitleFolder the folder is a title folder rather than one unzipped version; both
     *                      are walked all the way down
     */
    public void encryptPdfFiles(File folder, boolean isTitleFolder) {
        encryptFiles(folder, new String[]{".pdf", ".PDF"});
    }

    /**
     * Encrypts one downloaded audio file in place, unless it already is.
     */
    public void encryptMp3Files(File mp3File, String bookId) {
        encryptFile(mp3File);
    }

    /**
     * The image files of a media gallery book's Media folder (and below). They stay plain, since
     * the player reads them directly; instead a .nomedia marker keeps them out of the device's
     * gallery.
     */
    public ArrayList<File> getImageFiles(Context context, File mediaFolder, String bookId) {
        ArrayList<File> images = new ArrayList<File>();
        listFiles(mediaFolder, IMAGE_FILE_EXTENSIONS, images);
        if (images.size() > 0) {
            try {
                // The marker is made only when at least one image was found. An existing marker is
                // kept.
                new File(mediaFolder, ".nomedia").createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return images;
    }

    /**
     * The decrypted content of an encrypted file, for a WebView to show; null when the file is not
     * encrypted (or can't be read), so the WebView loads it itself.
     */
    public WebResourceResponse concealDecryptData(File file) {
        if (!isEncrypted(file))
            return null;
        try {
            // The stream is not closed here. The response hands it to the WebView, which reads it
            // after return.
            InputStream data = openDecrypted(file);
            if (data == null)
                return null;
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            if (mimeType == null)
                mimeType = "text/html";
            // Only text types get a charset.
            return new WebResourceResponse(mimeType, mimeType.startsWith("text/") ? "UTF-8" : null, data);
        } catch (IOException | GeneralSecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the decrypted content of an encrypted file to destination. Nothing is written when
     * the source is not encrypted, so the caller opens the source itself.
     */
    public void concealDecryptFile(File source, File destination) {
        if (!isEncrypted(source))
            return;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = openDecrypted(source);
            if (in == null)
                return;
            out = new FileOutputStream(destination);
            copy(in, out);
        } catch (IOException | GeneralSecurityException e) {
            e.printStackTrace();
            // out is closed and cleared before the delete, so finally doesn't close it again. The
            // partly written destination is removed.
            closeQuietly(out);
            out = null;
            destination.delete();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    // ---- helpers ----

    private SecretKeySpec getKey() {
        if (secretKey == null)
            setUpConceal();
        return secretKey;
    }

    private boolean isEpubBook(File versionFolder) {
        File appXml = new File(versionFolder, "app.xml");
        // When both files exist, app.xml wins.
        if (!appXml.exists())
            appXml = new File(versionFolder, "sampleapp.xml");
        if (!appXml.exists())
            return false;
        XMLParser parser = new XMLParser(appXml.getAbsolutePath());
        // Any FF05 component in the file makes this version an EPUB book.
        return parser.parse("/app/components/component[@templateId='FF05']", XPathConstants.NODE) != null;
    }

    private void encryptFiles(File folder, String[] extensions) {
        ArrayList<File> files = new ArrayList<File>();
        listFiles(folder, extensions, files);
        for (File file : files) {
            encryptFile(file);
        }
    }

    private static void listFiles(File folder, String[] extensions, ArrayList<File> found) {
        File[] files = folder.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if (file.isDirectory()) {
                listFiles(file, extensions, found);
            } else {
                for (String extension : extensions) {
                    // Matching is case-sensitive: "page.HTML" is not found. That is why the PDF
                    // list has both ".pdf" and ".PDF".
                    if (file.getName().endsWith(extension)) {
                        found.add(file);
                        break;
                    }
                }
            }
        }
    }

    private void encryptFile(File file) {
        // Files that are already encrypted are skipped, so running a pass again over the same
        // folder changes nothing.
        if (!file.isFile() || isEncrypted(file))
            return;
        SecretKeySpec key = getKey();
        if (key == null)
            return;
        // The output goes to a side file first, so the original stays whole until the encrypted
        // copy is complete.
        File temp = new File(file.getPath() + ".enc");
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] iv = new byte[IV_LENGTH];
            // Each file gets a fresh IV. Under one key, two files with the same IV would share a
            // CTR keystream.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));

            in = new FileInputStream(file);
            out = new FileOutputStream(temp);
            out.write(MAGIC);
            out.write(iv);
            // The header is written before the cipher wraps the stream, so MAGIC and the IV stay
            // readable.
            out = new CipherOutputStream(out, cipher);
            copy(in, out);
            // Closing the cipher stream writes out the last bytes of the content.
            out.close();
            out = null;
            in.close();
            in = null;
            if (!temp.renameTo(file)) {
                // renameTo may refuse to replace an existing file, so the original is deleted and
                // the rename is tried again.
                file.delete();
                temp.renameTo(file);
            }
        } catch (IOException | GeneralSecurityException e) {
            e.printStackTrace();
            closeQuietly(out);
            out = null;
            // On failure the side file is removed and the original stays plain.
            temp.delete();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private InputStream openDecrypted(File file) throws IOException, GeneralSecurityException {
        SecretKeySpec key = getKey();
        if (key == null)
            return null;
        InputStream in = new FileInputStream(file);
        byte[] header = new byte[MAGIC.length + IV_LENGTH];
        // A file that starts with MAGIC but is shorter than the 24-byte header gives null.
        if (readFully(in, header) < header.length) {
            in.close();
            return null;
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key,
                new IvParameterSpec(Arrays.copyOfRange(header, MAGIC.length, header.length)));
        return new CipherInputStream(in, cipher);
    }

    private static boolean isEncrypted(File file) {
        if (file == null || !file.isFile())
            return false;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] start = new byte[MAGIC.length];
            return readFully(in, start) == MAGIC.length && Arrays.equals(start, MAGIC);
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(in);
        }
    }

    private static int readFully(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        while (total < buffer.length) {
            // read may return fewer bytes than asked for, so it is called until the buffer is full
            // or the file ends.
            int count = in.read(buffer, total, buffer.length - total);
            if (count < 0)
                break;
            total += count;
        }
        return total;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
