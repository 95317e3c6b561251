package com.dradato.components.freeflowcontent;

import java.util.HashMap;

/**
 * What a free-flow component was started with (FFUtils.getExtraParams): the content XPath, the
 * link's query map, the zero-based page to open (-1 for none), whether the content is structured,
 * the file path and whether it came from a navigation link.
 */
public class ExtraParamsData {

    /**
     * Each value is null, 0 or false until its setter is called.
     */
    private String contentFile;
    private HashMap<String, Object> mapExtras;
    /**
     * This field starts at 0, the first page, so a caller that means no page has to set -1 itself.
     */
    private int navigateToIndex;
    private boolean structuredContent;
    private String filePath;
    private boolean fromNavigation;

    public void setContentFile(String contentFile) {
        this.contentFile = contentFile;
    }

    public void setMapExtras(HashMap<String, Object> mapExtras) {
        this.mapExtras = mapExtras;
    }

    public void setNavigateToIndex(int navigateToIndex) {
        this.navigateToIndex = navigateToIndex;
    }

    public void setStructuredContent(boolean structuredContent) {
        this.structuredContent = structuredContent;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFromNavigation(boolean fromNavigation) {
        this.fromNavigation = fromNavigation;
    }
}
