package com.dradato.bookshelfparser;

import java.util.HashMap;

/**
 * A title's details as DetailsXMLParser reads them: the detail values by element name
 * (TitleName, Checksum, TitleVersion, ModifiedDate, ...), and the title's activities (Like,
 * Comment, Rating) with their values in the order the reply gives them.
 */
public class TitleDetailData {

    private HashMap<String, String> mapDetailsProperties = new HashMap<>();
    /**
     * Keyed by the activity's Name, with the values in the reply's order; for example, Rating
     * gives {"4", "4.5", "7", "2"}.
     */
    private HashMap<String, String[]> mapTitleActivityProperties = new HashMap<>();

    /**
     * This is the live map, which the parser fills through this getter.
     */
    public HashMap<String, String> getMapDetailsProperties() {
        return mapDetailsProperties;
    }

    public HashMap<String, String[]> getMapTitleActivityProperties() {
        return mapTitleActivityProperties;
    }
}
