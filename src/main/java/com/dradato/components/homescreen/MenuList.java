package com.dradato.components.homescreen;

import com.dradato.utils.Utils;

import java.util.HashMap;

/**
 * One item of a home screen: a chapter of the MainSection or an entry of the AppBar, read from an
 * &lt;object&gt; of the home component (its Property children). Action is the XPath of the component
 * the item opens; BgImage and OverLay are picture files of the book, relative to its folder.
 */
public class MenuList {

    public String caption;
    public String action;
    public String actionParams;
    public String internalLink;
    public String xmlFile;
    public String bgImage;
    public String overLay;

    /**
     * A missing caption becomes "", the other values stay null when the object has no such
     * property.
     */
    public MenuList(HashMap<String, String> item) {
        // Only the caption has a default, so callers may trim or measure it without a null check;
        // every other field may be null.
        caption = Utils.getKeyValue(item, "Caption", "");
        action = item.get("Action");
        actionParams = item.get("ActionParameters");
        internalLink = item.get("InternalLink");
        xmlFile = item.get("XmlFile");
        bgImage = item.get("BgImage");
        overLay = item.get("OverLay");
    }
}
