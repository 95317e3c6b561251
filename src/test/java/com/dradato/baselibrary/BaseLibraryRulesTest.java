/*
 * Checks three base-library helpers against real files in a fresh temporary folder under
 * Robolectric: the XPath parser over a small app description, the title unzipper and the callbacks
 * it fires, and page encryption for book content. Each test writes its inputs with the write
 * helper, runs the helper under test, and reads results back through the two read overloads.
 * Results are compared as bytes, not strings. The UnZip tests share a recording listener that
 * keeps callback names in arrival order, so the assertions check both which steps fire and in what
 * sequence.
 */
package com.dradato.baselibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.WebResourceResponse;

import com.dradato.bookshelfparser.TitleObject;
import com.dradato.util.UnZip;
import com.dradato.util.UnZipListener;

import org.dom4j.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.xpath.XPathConstants;

@RunWith(RobolectricTestRunner.class)
public class BaseLibraryRulesTest {

    /**
     * JUnit creates a new directory for each test and deletes it afterwards, so files one test
     * writes never appear in another.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The start attribute points at the first of two components. The same bytes serve as the
     * parsed file and as a zip entry, so unpacked output can be compared with them exactly.
     */
    private static final String APP_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<app start=\"hs-1\"><components>"
            + "<component templateId=\"HS02\" instanceId=\"hs-1\" name=\"Home\"/>"
            + "<component templateId=\"FF06\" instanceId=\"ff-1\" name=\"Chapter one\"/>"
            + "</components></app>";

    private Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Missing parent folders are created first, because Files.write fails when the directory does
     * not exist. The file is returned so calls can sit inside other expressions.
     */
    private File write(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    private byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1, then closes it. It is used for
     * the response data handed back by decryption.
     */
    private byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    // ---- XMLParser ----

    @Test
    public void xmlParserAnswersNodeAndStringQueriesOnAppXml() throws Exception {
        // The parser takes a path rather than XML text, so the constant is written to disk first.
        File appXml = write(new File(temp.getRoot(), "app.xml"), APP_XML.getBytes("UTF-8"));
        XMLParser parser = new XMLParser(appXml.getAbsolutePath());

        // A STRING query yields the attribute text. A NODE query yields a dom4j Element, or null
        // when nothing matches, as the instanceId 'none' query checks.
        assertEquals("hs-1", parser.parse("/app/@start", XPathConstants.STRING));

        Element component = (Element) parser.parse("/app/components/component[@instanceId='ff-1']",
                XPathConstants.NODE);
        assertEquals("FF06", component.attribute("templateId").getValue());
        assertEquals("Chapter one", component.attribute("name").getValue());

        assertNull(parser.parse("/app/components/component[@instanceId='none']", XPathConstants.NODE));
        // Only containment is checked, so attribute order and whitespace in the serialised XML do
        // not matter.
        assertTrue(XMLParser.nodeToString(component).contains("instanceId=\"ff-1\""));
    }

    // ---- UnZip ----

    /** Records what UnZip reports, in order. */
    private static class RecordingListener implements UnZipListener {
        /**
         * Each entry is a callback name plus its argument, appended in call order.
         */
        final List<String> steps = new ArrayList<String>();
        /**
         * Only the last reported value is kept; -1 shows that no progress was ever reported.
         */
        int lastPercent = -1;

        @Override
        public void progressUpdate(int percent) {
            lastPercent = percent;
        }

        @Override
        public void initiateEncrypt(TitleObject titleObject, boolean isSample) {
            steps.add("encrypt:" + titleObject.getUnzipLocation());
        }

        @Override
        public void onUnZipComplete(TitleObject titleObject, boolean isSample) {
            steps.add("complete:" + isSample);
        }

        @Override
        public void onZipFileNotFound() {
            steps.add("notFound");
        }
    }

    @Test
    public void unZipUnpacksTheTitleZipAndReportsEachStep() throws Exception {
        File bookFolder = new File(temp.getRoot(), "Books/T1/abc");
        bookFolder.mkdirs();
        // The zip sits inside the very folder it unpacks into, and is expected to be gone
        // afterwards.
        File zip = new File(bookFolder, "T1.zip");
        byte[] page = "<html><body>page</body></html>".getBytes("UTF-8");
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
        zos.putNextEntry(new ZipEntry("app.xml"));
        zos.write(APP_XML.getBytes("UTF-8"));
        zos.closeEntry();
        zos.putNextEntry(new ZipEntry("content/page1.html"));
        zos.write(page);
        zos.closeEntry();
        zos.close();

        TitleObject title = new TitleObject(1, "T1", "Title", "", "", "abc", "", null, "", 0, "", 0, "", "", "1");
        title.setZipFilePath(zip.getAbsolutePath());
        // Includes the trailing separator, because the encrypt callback must report this exact
        // string as the title's unzip location.
        String unZipLocation = bookFolder.getAbsolutePath() + File.separator;
        RecordingListener listener = new RecordingListener();
        UnZip unZip = new UnZip(title, unZipLocation, context(), true);
        unZip.setUnzipListener(listener);
        // Called with false, and the completion callback must then report isSample as false.
        unZip.unZip(false);

        assertArrayEquals(APP_XML.getBytes("UTF-8"), read(new File(bookFolder, "app.xml")));
        assertArrayEquals(page, read(new File(bookFolder, "content/page1.html")));
        assertFalse("the zip is removed after unpacking", zip.exists());
        assertEquals(100, listener.lastPercent);
        // Exactly two steps: encryption is requested before completion, and notFound never fires.
        assertEquals(2, listener.steps.size());
        assertEquals("encrypt:" + unZipLocation, listener.steps.get(0));
        assertEquals("complete:false", listener.steps.get(1));
    }

    @Test
    public void unZipOfAMissingZipReportsNotFoundOnly() throws Exception {
        TitleObject title = new TitleObject(1, "T5", "Title", "", "", "abc", "", null, "", 0, "", 0, "", "", "1");
        // This zip is never created, so with true passed only notFound may be reported, with no
        // encrypt or complete step.
        title.setZipFilePath(new File(temp.getRoot(), "gone.zip").getAbsolutePath());
        RecordingListener listener = new RecordingListener();
        UnZip unZip = new UnZip(title, temp.getRoot().getAbsolutePath() + File.separator, context(), true);
        unZip.setUnzipListener(listener);
        unZip.unZip(true);

        assertEquals(1, listener.steps.size());
        assertEquals("notFound", listener.steps.get(0));
    }

    // ---- EncryptDecryptUtils (a downloaded PDF and audio go through it in ReadPdfTest and PlayerRulesTest) ----

    @Test
    public void epubPagesAreEncryptedAndServedDecryptedToTheWebView() throws Exception {
        File bookFolder = new File(temp.getRoot(), "Books/T3/ghi");
        byte[] html = "<html><body>chapter</body></html>".getBytes("UTF-8");
        byte[] css = "body { color: red; }".getBytes("UTF-8");
        // The pages sit under OEBPS. One HTML and one CSS file show which file types get
        // encrypted.
        File page = write(new File(bookFolder, "OEBPS/chapter1.html"), html);
        File style = write(new File(bookFolder, "OEBPS/style.css"), css);

        // Encrypts in place. Reading as ISO-8859-1 maps every byte to a character, so the plain
        // word can be searched for in the encrypted bytes.
        new EncryptDecryptUtils(context()).syncFilesToOldFolder(bookFolder, "T3", false);
        assertFalse(new String(read(page), "ISO-8859-1").contains("chapter"));
        assertArrayEquals("files the WebView loads itself stay plain", css, read(style));

        // as CustomWebClient.shouldInterceptRequest does
        WebResourceResponse response = new EncryptDecryptUtils(context()).concealDecryptData(page);
        // Decryption yields a WebResourceResponse with the HTML MIME type and the original bytes.
        // The unencrypted CSS yields null, which lets the WebView load that file normally.
        assertNotNull(response);
        assertEquals("text/html", response.getMimeType());
        assertArrayEquals(html, read(response.getData()));
        assertNull(new EncryptDecryptUtils(context()).concealDecryptData(style));
    }
}
