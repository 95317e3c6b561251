package com.dradato.components.homescreen;

import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;

import com.dradato.baselibrary.ComponentData;
import com.dradato.baselibrary.HomeComponentProperties;
import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.glide.GlideUtils;
import com.dradato.utils.DataProcessor;

import org.dom4j.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base of the home screen components. Once the screen is created it reads its component (the
 * book's start component, PapyrusConst.CURRENT_COMPONENT_DATA) on a worker thread: the
 * ComponentProperties into HomeComponentProperties, the MainSection objects into menuList (the
 * chapters) and the AppBar objects into appBarList. Then, on the UI thread, it lets the subclass
 * build the screen: createComponentUI, createMainItemsUI and createAppBarItemsUI, in that order.
 * Back is PapyrusBaseLibraryActivity's, which for a home component (HS01, HS02, HS03, HS05)
 * returns to the book opened before this one, or to the shelf.
 */
public abstract class HSBaseActivity extends PapyrusBaseLibraryActivity {

    private static final String COMPONENT_PROPERTIES = "ComponentProperties";
    private static final String COMPONENT_PROPERTIES_PATH = "/sections/section[@name='ComponentProperties']/properties";
    private static final String MAIN_SECTION_PATH = "/sections/section[@name='MainSection']/objects";
    private static final String APP_BAR_PATH = "/sections/section[@name='AppBar']/objects";

    protected Context thisContext;
    protected List<MenuList> menuList = new ArrayList<MenuList>();
    protected List<MenuList> appBarList = new ArrayList<MenuList>();

    protected abstract void createComponentUI();

    protected abstract void createMainItemsUI();

    protected abstract void createAppBarItemsUI();

    /**
     * Whether the MainSection objects are read; if not, menuList stays empty.
     */
    protected abstract boolean doParseMainItems();

    /**
     * Whether the AppBar objects are read; if not, appBarList stays empty.
     */
    protected abstract boolean doParseAppBarItems();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisContext = this;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Building starts only after onCreate of this class and its subclass have finished, so
        // their views exist.
        super.onPostCreate(savedInstanceState);
        // A screen that closed itself while being created (a restored instance) is not built.
        if (isFinishing())
            return;
        // The node is taken now: the component data is shared and changes when another component
        // is opened.
        ComponentData componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
        // This runs on the UI thread before the worker starts, so the worker parses the component
        // that was current when this screen opened.
        final Node componentNode = componentData.getComponentNode();
        new Thread(new Runnable() {
            public void run() {
                // Parsing stays off the UI thread; the lists and HomeComponentProperties are
                // filled before the UI runnable below is posted.
                parseComponent(componentNode);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The screen may have been closed while the worker parsed; nothing is
                        // built for it then.
                        if (isFinishing())
                            return;
                        // The order matters: the subclass's main and app bar items go into the
                        // views made by createComponentUI.
                        createComponentUI();
                        createMainItemsUI();
                        createAppBarItemsUI();
                    }
                });
            }
        }).start();
    }

    private void parseComponent(Node componentNode) {
        ArrayList<HashMap<String, String>> properties = DataProcessor.parseProperties(componentNode,
                COMPONENT_PROPERTIES, COMPONENT_PROPERTIES_PATH);
        // Without a properties section every home setting takes its default.
        HashMap<String, String> propertyMap = new HashMap<String, String>();
        if (properties != null && properties.size() > 0) {
            // Only the first properties entry is used.
            propertyMap = properties.get(0);
        }
        HomeComponentProperties.getInstance().setHomeComponentProperties(propertyMap);

        if (doParseMainItems()) {
            // The list is replaced, not filled, so a subclass that parses nothing keeps an empty
            // list.
            menuList = parseMenuItems(componentNode, MAIN_SECTION_PATH);
        }
        if (doParseAppBarItems()) {
            appBarList = parseMenuItems(componentNode, APP_BAR_PATH);
        }
    }

    private List<MenuList> parseMenuItems(Node componentNode, String sectionPath) {
        List<MenuList> items = new ArrayList<MenuList>();
        ArrayList<HashMap<String, String>> objects = DataProcessor.parseProperties(componentNode,
                COMPONENT_PROPERTIES, sectionPath);
        // A section with no objects gives an empty list, never null.
        if (objects != null) {
            for (HashMap<String, String> object : objects) {
                items.add(new MenuList(object));
            }
        }
        return items;
    }

    /**
     * Opens the component an item names (its Action XPath), or follows its internal link.
     */
    protected void openComponent(Context context, String caption, String action, String actionParams,
            String internalLink, String xmlFile) {
        // The caption comes before the action here, unlike MenuItemListener.onItemClicked.
        openNewComponent(context, caption, action, actionParams, internalLink, xmlFile);
    }

    /**
     * The home component's HeaderBackground, a colour code or a picture of the book.
     */
    protected void setHeaderBackgroundImage(ImageView ivHeader) {
        String headerPath = HomeComponentProperties.getInstance().getHeaderImagePath();
        // An empty or missing setting leaves the view's own background.
        if (headerPath == null || headerPath.equals(""))
            return;
        new GlideUtils().setHomeScreenHeader(mContext, headerPath, ivHeader, null);
    }

    /**
     * The home component's BgImage, a colour code or a picture of the book.
     */
    protected void setBackGroundImage(ImageView ivBackground) {
        String bgPath = HomeComponentProperties.getInstance().getBgImagePath();
        if (bgPath == null || bgPath.equals(""))
            return;
        new GlideUtils().setHomeScreenBG(mContext, bgPath, ivBackground);
    }

    /**
     * The home component's AppbarBackground, a colour code or a picture of the book.
     */
    protected void setFooterBackgroundImage(ImageView ivFooter) {
        String appbarPath = HomeComponentProperties.getInstance().getAppbarPath();
        if (appbarPath == null || appbarPath.equals(""))
            return;
        new GlideUtils().setBackgroundImage(mContext, appbarPath, ivFooter, null);
    }
}
