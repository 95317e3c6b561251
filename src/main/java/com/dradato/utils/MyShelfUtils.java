package com.dradato.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Patterns;

import com.dradato.baselibrary.PapyrusConst;
import com.dradato.glide.GlideUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Helper methods for the bookshelf: app.xml handling, folders, images and
 * validation of urls and colors.
 */
public class MyShelfUtils {

    /**
     * Accepts only "#" followed by exactly 3 or 6 hex digits, e.g. "#fff" or "#1A2B3C"; "fff" or
     * "#ffff" fail.
     */
    private static final String HEX_PATTERN = "^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$";

    private final String[] okFileExtensions = new String[]
            {"jpg", "png", "gif", "jpeg"};

    /**
     * Shared by all instances; each checkIfFileExists call replaces it.
     */
    private static File file;

    /**
     * checkIfUrl is used to check if the passed string is url or not
     * @param stringUrl
     */

    public boolean checkIfUrl(String stringUrl){

        // Throws on null input, because the matcher needs a non-null string.
        return Patterns.WEB_URL.matcher(stringUrl).matches();
    }

    /**
     * convertNodeListToString is used to convert the nodelist data into string
     * @param nodeList
     */

    public String convertNodeListToString(NodeList nodeList) throws TransformerException {
        StringWriter writer = new StringWriter();
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        try {
            for (int i = 0; i < nodeList.getLength(); i++) {
                // Each node is written in turn into one writer, so the result is the nodes joined
                // with nothing between them.
                transformer.transform(new DOMSource(nodeList.item(i)), new StreamResult(writer));
            }
        } catch (TransformerException e) {
            // A failure on any node discards the output of the earlier ones and gives the empty
            // string.
            e.printStackTrace();
            return  "";
        }

        return writer.toString();
    }

    /**
     * convertStringToInputStream is used to convert string to inputstream
     * @param stringInputstream
     */

    public InputStream convertStringToInputStream(String stringInputstream) {
        try {
            return new ByteArrayInputStream(stringInputstream.getBytes("UTF-8"));
        } catch (Exception e) {
            Utils.Loge("String-InputStream", e.getMessage());
        }

        return null;
    }

    /**
     * checkIfFileExists is used to check if the app.xml exists in the directory or not
     */

    public boolean checkIfFileExists() {

        // The path is read at call time, so a change made by checkBookShelfPath moves the file
        // looked for.
        file = new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + "/app.xml");

        if (file.exists()) {
            return true;
        }

        return false;
    }

    /**
     * checkIfItsImage is used to check if the url has expected image extension
     * @param url
     */

    public boolean checkIfItsImage(String url) {
        for (String extension : okFileExtensions) {
            // A plain suffix test without a dot, so a name like "xpng" also matches; query strings
            // after the extension make it fail.
            if (url.toLowerCase().endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * returnImageName is used to return image name from the url
     * @param url
     */

    public String returnImageName(String url) {

        String strImgName = url;

        int i = strImgName.lastIndexOf('/');

        // Only cuts when the slash is neither first nor last: "a/b/C.PNG" gives "c.png", but
        // "/c.png" and "a/b/" come back unchanged and keep their case.
        if ((i > 0) && (i < strImgName.length() - 1)) {
            strImgName = strImgName.substring(i + 1).toLowerCase();
        }

        return strImgName;
    }

    /**
     * readAppXml is used to read the app.xml that is downloaded on BASE_DIRECTORY
     */

    public InputStream readAppXml() {

        // Returns null when app.xml is missing; the caller owns and must close any stream
        // returned.
        InputStream fileInputStream = null;

        try {

            if (checkIfFileExists()) {
                fileInputStream = new FileInputStream(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + "/app.xml");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return fileInputStream;

    }

    /**
     * ConvertToString is used to convert the xml document into string format
     * @param xml
     */

    public String ConvertToString(Document xml) throws Throwable {
        try {
            DOMSource domSource = new DOMSource(xml);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            Utils.Logv("ShelfUtils", "XML IN STRING " + writer.toString());
            return writer.toString();
        } catch (TransformerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * copyFileAsset is used to copy stream object of app.xml to BASE_DIRECTORY
     * @param sampleappXmlString
     */
    public void copyFileAsset(String sampleappXmlString) {
        File outFile = null;

        OutputStream out = null;
        try {
            outFile = new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + "/app.xml");
            // The folder tree must exist before FileOutputStream opens the file, or the open
            // fails.
            createBookShelfFolder(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY);
            InputStream inputStream = new ByteArrayInputStream(sampleappXmlString.getBytes("UTF-8"));
            out = new FileOutputStream(outFile);

            byte[] buffer = new byte[1024];
            int read = inputStream.read(buffer);
            while (read != -1) {
                out.write(buffer, 0, read);
                read = inputStream.read(buffer);
            }

            // Streams are closed only on success; after an IOException the output stays open and
            // the error is only logged.
            out.close();
            inputStream.close();
        } catch (IOException e) {
            Utils.Logv("ShelfUtils", "ERROR:_" + e.getMessage());
        }

    }
    /**
     * checkIfValidColor is used to check the color format
     * @param color
     */
    public boolean checkIfValidColor(String color) {

        Pattern pattern = Pattern.compile(HEX_PATTERN);
        Matcher matcher = pattern.matcher(color);
        return matcher.matches();
    }

    /**
     * createBookShelfFolder creates the bookshelf folder with its Media and content subfolders
     * @param path
     */
    public void createBookShelfFolder(String path) {
        final File dir = new File(path);
        if(!dir.exists())
            dir.mkdirs();
        // A path already ending in a separator gets a doubled separator here, which the file
        // system accepts.
        final File mediadir = new File(path+ File.separator+"Media/");
        if(!mediadir.exists())
            mediadir.mkdirs();


        final File contentdir = new File(path+ File.separator+"content/");
        if(!contentdir.exists())
            contentdir.mkdirs();
    }

    /**
     * checkBookShelfPath points the bookshelf base directory at the current bookshelf id
     */
    public void checkBookShelfPath() {
        // Rewrites the shared base directory in place. A name of "BookShelf" or ".BookShelf" gets
        // the id appended, e.g. ".../BookShelf" becomes ".../BookShelf/42"; any other last part,
        // taken to be an earlier id, is replaced by the current id.
        String[] strDirs = PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY.split("/");
        String strLastDir = strDirs[strDirs.length - 1];
        if ((strLastDir != null) && (PapyrusConst.BOOK_SHELF_ID != null)) {
            if (strLastDir.equals("BookShelf") || strLastDir.equals(".BookShelf")) {
                PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY += File.separator + PapyrusConst.BOOK_SHELF_ID;
            } else {
                strDirs[strDirs.length - 1] = PapyrusConst.BOOK_SHELF_ID;
                int lastIndex = PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY.lastIndexOf("/");
                if (lastIndex != -1) {
                    PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY = PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY.substring(0, lastIndex)+File.separator+PapyrusConst.BOOK_SHELF_ID;
                }

            }
        }
    }
    /**
     * Downloads and caches the shelf image from the given url
     * if it is not already cached
     * @param imageUrl
     */
    public static void saveShelfImages(String imageUrl) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // Empty or null urls and images already cached are skipped, so repeated calls
                    // do no network work.
                    if (imageUrl == null || imageUrl.equals("")
                            || GlideUtils.isImageCached(imageUrl, ""))
                        return null;

                    URL url = new URL(imageUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setReadTimeout(5000);
                    connection.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
                    connection.addRequestProperty("User-Agent", "Mozilla");
                    connection.addRequestProperty("Referer", "google.com");

                    boolean redirect = false;
                    int status = connection.getResponseCode();
                    // Only 301, 302 and 303 count as redirects; any other non-200 status goes on
                    // to read the body of the first connection.
                    if (status != HttpURLConnection.HTTP_OK) {
                        if (status == HttpURLConnection.HTTP_MOVED_TEMP
                                || status == HttpURLConnection.HTTP_MOVED_PERM
                                || status == HttpURLConnection.HTTP_SEE_OTHER)
                            redirect = true;
                    }

                    if (redirect) {
                        // get redirect url from "location" header field
                        String newUrl = connection.getHeaderField("Location");
                        // The redirect target is fetched only while the original url is still
                        // uncached.
                        if (!GlideUtils.isImageCached(imageUrl, "")) {
                            // open the new connection again
                            connection = (HttpURLConnection) new URL(newUrl).openConnection();
                        }
                    }
                    connection.connect();

                    InputStream is = connection.getInputStream();
                    Bitmap bitmapImage = BitmapFactory.decodeStream(is);

                    // The image is cached under the original url, not the redirect target, so the
                    // cache check above finds it next time.
                    GlideUtils.cacheImage(bitmapImage, imageUrl, "");

                } catch (IOException e) {
                    Utils.Loge("ShelfUtils", "CACHING IMAGE -----> " + e.getMessage());
                }

                return null;
            }
        }.execute();
    }
}
