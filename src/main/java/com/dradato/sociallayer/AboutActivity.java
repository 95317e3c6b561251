package com.dradato.sociallayer;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dradato.baselibrary.BookShelfTheme;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.baselibrary.R;
import com.dradato.customviews.PTextView;
import com.dradato.utils.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Shows one of the shelf's texts: About, Terms and Conditions or Privacy Policy. They are the
 * &lt;section title=".."&gt; elements (HTML text) of the file the shelf setting AboutContentUrl
 * names (BookShelfTheme.ABOUT_CONTENT_URL, in the shelf folder); the "nodeValue" extra picks the
 * section by its number: 1 About (the default), 2 Terms, 3 Privacy.
 */
public class AboutActivity extends Activity {

    private static final String TAG = "AboutActivity";
    private static final String NODE_VALUE = "nodeValue";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The entry transition; onBackPressed plays the matching exit pair.
        overridePendingTransition(R.animator.next_activity_in_1, R.animator.current_activity_out_1);
        setContentView(R.layout.activity_about);

        FrameLayout fltopbar = (FrameLayout) findViewById(R.id.flTopBar);
        fltopbar.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();
        BookShelfTheme.SetHeader((ImageView) findViewById(R.id.img_header_bg), null);

        PTextView tvHeader = (PTextView) findViewById(R.id.tvHeader);
        tvHeader.setTypeFace(6);
        tvHeader.setTextColor(BookShelfTheme.HEADER_TEXT_COLOR);
        PTextView tvAboutContent = (PTextView) findViewById(R.id.tvAboutContent);

        // A missing extra reads as 1, the About section.
        Element section = getSection(getIntent().getIntExtra(NODE_VALUE, 1));
        if (section != null) {
            // getAttribute returns an empty string when the section has no title, leaving the
            // header blank.
            tvHeader.setText(section.getAttribute("title"));
            // Trimmed so whitespace around the section text does not reach the view as blank
            // lines.
            tvAboutContent.setText(Html.fromHtml(section.getTextContent().trim()));
        } else {
            tvHeader.setText(getString(R.string.bs_slide_menu_item_About));
            tvAboutContent.setText(getString(R.string.bs_about_empty_text));
        }
    }

    /**
     * The section numbered nodeValue (from 1), or null when there is no such section or no file.
     */
    private Element getSection(int nodeValue) {
        if (BookShelfTheme.ABOUT_CONTENT_URL == null) {
            return null;
        }
        // ABOUT_CONTENT_URL is a path relative to the shelf folder.
        File aboutFile = new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY, BookShelfTheme.ABOUT_CONTENT_URL);
        try {
            // Parsed on the main thread. A missing file or bad XML ends in the catch and gives
            // null.
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(aboutFile);
            NodeList sections = document.getElementsByTagName("section");
            // Sections count in document order, nested ones included. For example, with 3
            // sections, nodeValue 3 gives item(2), and 4 gives null, which shows the fallback
            // text.
            if (nodeValue >= 1 && nodeValue <= sections.getLength()) {
                return (Element) sections.item(nodeValue - 1);
            }
        } catch (Exception e) {
            Utils.Loge(TAG, "about content " + aboutFile + ": " + e.getMessage());
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        finish();
        // Runs after finish() so the exit animation replaces the default one.
        overridePendingTransition(R.animator.next_activity_in_2, R.animator.current_activity_out_2);
    }
}
