package com.dradato.bookshelfparser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Reads the title details reply:
 *
 * <pre>
 * &lt;TitleDetails&gt;
 *   &lt;StatusCode/&gt; &lt;Status/&gt; &lt;Message/&gt;
 *   &lt;Title&gt;
 *     &lt;TitleId/&gt; &lt;TitleName/&gt; &lt;TitlePurchaseStatus/&gt; &lt;Checksum/&gt; &lt;TitleVersion/&gt;
 *     &lt;ModifiedDate/&gt; &lt;ZipfileSize/&gt; &lt;TitleDescription/&gt; ...
 *   &lt;/Title&gt;
 *   &lt;TitleActivities&gt;
 *     &lt;Activity&gt;&lt;Name&gt;Like&lt;/Name&gt;&lt;Count&gt;3&lt;/Count&gt;&lt;UserAction&gt;false&lt;/UserAction&gt;&lt;/Activity&gt;
 *     &lt;Activity&gt;&lt;Name&gt;Comment&lt;/Name&gt;&lt;Count&gt;1&lt;/Count&gt;&lt;UserAction&gt;true&lt;/UserAction&gt;&lt;/Activity&gt;
 *     &lt;Activity&gt;&lt;Name&gt;Rating&lt;/Name&gt;&lt;UserRating&gt;4&lt;/UserRating&gt;&lt;Average&gt;4.5&lt;/Average&gt;
 *       &lt;RatingId&gt;7&lt;/RatingId&gt;&lt;Count&gt;2&lt;/Count&gt;&lt;/Activity&gt;
 *   &lt;/TitleActivities&gt;
 * &lt;/TitleDetails&gt;
 * </pre>
 *
 * Every element outside TitleActivities that holds text only is a detail, keyed by its name
 * (HTML such as TitleDescription comes escaped or as CDATA). Each Activity is keyed by its Name;
 * its values are the texts of its other children, in order.
 */
public class DetailsXMLParser {

    /**
     * Returns null when the text is not well-formed XML.
     */
    public TitleDetailData getTitleDetails(String xml) {
        TitleDetailData titleDetailData = new TitleDetailData();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Matching is on localName, which only a namespace-aware parser fills.
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            parser.parse(new InputSource(new StringReader(xml)), new DetailsHandler(titleDetailData));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return titleDetailData;
    }

    /**
     * An element is stored as a detail only if no child element ended inside it, so Title and
     * TitleDetails themselves never are. Nothing inside TitleActivities becomes a detail.
     */
    private static class DetailsHandler extends DefaultHandler {

        private final TitleDetailData titleDetailData;
        private StringBuilder curCharValue = new StringBuilder();
        private boolean hasChildElement = false;
        private boolean isActivitiesNode = false;
        private String activityName;
        private ArrayList<String> activityValues = new ArrayList<>();

        DetailsHandler(TitleDetailData titleDetailData) {
            this.titleDetailData = titleDetailData;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            if (localName.equals("TitleActivities")) {
                isActivitiesNode = true;
            } else if (isActivitiesNode && localName.equals("Activity")) {
                activityName = null;
                activityValues = new ArrayList<>();
            }
            // Each element starts with no text and as text-only, so text before a child element is
            // dropped.
            curCharValue = new StringBuilder();
            hasChildElement = false;
        }

        @Override
        public void characters(char[] chars, int start, int length) throws SAXException {
            curCharValue.append(chars, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // Surrounding whitespace is dropped; an empty element such as Message gives "".
            String value = curCharValue.toString().trim();
            if (localName.equals("TitleActivities")) {
                isActivitiesNode = false;
            } else if (isActivitiesNode) {
                if (localName.equals("Activity")) {
                    // An Activity without a Name is dropped, and a second Activity with the same
                    // Name replaces the first.
                    if (activityName != null) {
                        titleDetailData.getMapTitleActivityProperties().put(activityName,
                                activityValues.toArray(new String[0]));
                    }
                } else if (localName.equals("Name")) {
                    activityName = value;
                } else {
                    // Every other element inside TitleActivities adds its text in order, nested
                    // ones too: the Rating above gives {"4", "4.5", "7", "2"}.
                    activityValues.add(value);
                }
            } else if (!hasChildElement) {
                // A repeated element name keeps the last value.
                titleDetailData.getMapDetailsProperties().put(localName, value);
            }
            // The parent of this element is not a text-only element.
            hasChildElement = true;
            curCharValue = new StringBuilder();
        }
    }
}
