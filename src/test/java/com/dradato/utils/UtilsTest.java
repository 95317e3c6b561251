/*
 * Tests that Utils.parseBookShelfAppXML reads a shelf folder's app.xml into a map of property
 * names to values, and that it writes those values into the PapyrusConst and BookShelfTheme
 * statics only when its last argument is true. The XML is written to a temporary folder, and the
 * base directory is pointed there before each call. keepGlobals saves the eleven statics before
 * each test and restoreGlobals puts them back after it, so the values the parse sets do not reach
 * other tests in the same process.
 */
package com.dradato.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.dradato.baselibrary.BookShelfTheme;
import com.dradato.baselibrary.PapyrusConst;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * JUnit creates the folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Ten property elements, so the map read from it holds ten entries. ThemeColour and
     * HeaderTextColor are parsed as colours, ForceLoginType and BookShelfHomeScreen as ints, and
     * TitleClickAction as an enum.
     */
    private static final String SHELF_APP_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<app><properties>"
            + "<property name=\"BookShelfId\" value=\"bs-0001\"/>"
            + "<property name=\"BookShelfName\" value=\"Reader Shelf\"/>"
            + "<property name=\"ForceLoginType\" value=\"20\"/>"
            + "<property name=\"BookShelfHomeScreen\" value=\"20\"/>"
            + "<property name=\"ThemeColour\" value=\"#1e3a5f\"/>"
            + "<property name=\"HeaderTextColor\" value=\"#ffffff\"/>"
            + "<property name=\"ShelfBackground\" value=\"Media/shelf.png\"/>"
            + "<property name=\"EnableSearch\" value=\"true\"/>"
            + "<property name=\"IsOnline\" value=\"true\"/>"
            + "<property name=\"TitleClickAction\" value=\"2\"/>"
            + "</properties></app>";

    // The shelf settings are process-wide globals; they are put back after each test.
    private String shelfId, shelfName, shelfDir, shelfBackground;
    private int forceLogin, homeScreen, themeColour, headerTextColor;
    private boolean enableSearch, isOnline;
    private BookShelfTheme.EnumClickAction titleClickAction;

    /**
     * Copies every global the parse can change, before each test.
     */
    @Before
    public void keepGlobals() {
        shelfId = PapyrusConst.BOOK_SHELF_ID;
        shelfName = PapyrusConst.BOOK_SHELF_NAME;
        shelfDir = PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY;
        forceLogin = PapyrusConst.FORCE_LOGIN_TYPE;
        homeScreen = PapyrusConst.BOOKSHELF_HOMESCREEN;
        themeColour = BookShelfTheme.BOOKSHELF_THEME_COLOUR;
        headerTextColor = BookShelfTheme.HEADER_TEXT_COLOR;
        shelfBackground = BookShelfTheme.SHELF_BACKGROUND;
        enableSearch = BookShelfTheme.ENABLE_SEARCH;
        isOnline = BookShelfTheme.IS_ONLINE;
        titleClickAction = BookShelfTheme.TITLE_CLICK_ACTION;
    }

    /**
     * Runs even when the test fails, so the directory and id set at the start of the test are
     * always undone.
     */
    @After
    public void restoreGlobals() {
        PapyrusConst.BOOK_SHELF_ID = shelfId;
        PapyrusConst.BOOK_SHELF_NAME = shelfName;
        PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY = shelfDir;
        PapyrusConst.FORCE_LOGIN_TYPE = forceLogin;
        PapyrusConst.BOOKSHELF_HOMESCREEN = homeScreen;
        BookShelfTheme.BOOKSHELF_THEME_COLOUR = themeColour;
        BookShelfTheme.HEADER_TEXT_COLOR = headerTextColor;
        BookShelfTheme.SHELF_BACKGROUND = shelfBackground;
        BookShelfTheme.ENABLE_SEARCH = enableSearch;
        BookShelfTheme.IS_ONLINE = isOnline;
        BookShelfTheme.TITLE_CLICK_ACTION = titleClickAction;
    }

    @Test
    public void bookShelfAppXmlSetsTheShelfGlobals() throws Exception {
        // This local File shadows the String field of the same name, which keeps the saved
        // directory.
        File shelfDir = new File(temp.getRoot(), "BookShelf");
        shelfDir.mkdirs();
        Files.write(new File(shelfDir, "app.xml").toPath(), SHELF_APP_XML.getBytes("UTF-8"));
        PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY = shelfDir.getAbsolutePath();
        // Cleared so that the read without applying can be shown to leave the id untouched.
        PapyrusConst.BOOK_SHELF_ID = null;

        // Without applying, only the map is read.
        HashMap<String, String> read = Utils.parseBookShelfAppXML(false, shelfDir.getAbsolutePath(),
                RuntimeEnvironment.getApplication(), false);
        assertEquals("bs-0001", read.get("BookShelfId"));
        assertEquals(10, read.size());
        assertNull(PapyrusConst.BOOK_SHELF_ID);

        // The same call with true also writes each value into the globals.
        Utils.parseBookShelfAppXML(false, shelfDir.getAbsolutePath(), RuntimeEnvironment.getApplication(), true);
        assertEquals("bs-0001", PapyrusConst.BOOK_SHELF_ID);
        assertEquals("Reader Shelf", PapyrusConst.BOOK_SHELF_NAME);
        assertEquals(20, PapyrusConst.FORCE_LOGIN_TYPE);
        assertEquals(20, PapyrusConst.BOOKSHELF_HOMESCREEN);
        assertEquals(Color.parseColor("#1e3a5f"), BookShelfTheme.BOOKSHELF_THEME_COLOUR);
        // "#ffffff" parses to 0xFFFFFFFF, which equals Color.WHITE.
        assertEquals(Color.WHITE, BookShelfTheme.HEADER_TEXT_COLOR);
        assertEquals("Media/shelf.png", BookShelfTheme.SHELF_BACKGROUND);
        assertTrue(BookShelfTheme.ENABLE_SEARCH);
        assertTrue(BookShelfTheme.IS_ONLINE);
        // The value "2" must map to OPEN_DETAILS.
        assertEquals(BookShelfTheme.EnumClickAction.OPEN_DETAILS, BookShelfTheme.TITLE_CLICK_ACTION);
        // the shelf folder follows the shelf id
        assertEquals(new File(shelfDir, "bs-0001").getAbsolutePath(), PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY);
    }
}
