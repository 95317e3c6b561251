/*
 * Base screen for media gallery components that loads the component's settings off the main thread
 * before any UI is built. onCreate records the current component data and launch id, then a worker
 * thread reads the first ComponentProperties entry into the protected fields (colours, header
 * text, flags). Only after that does it post setComponentUI to the UI thread, so subclasses that
 * build their UI there see the parsed values. The static instanceId outlives each activity, which
 * lets componentChanged tell whether the same component instance was opened again. Helpers give
 * subclasses a selection drawable, a menu text width and an overlay for empty lists.
 */
package com.dradato.components.mediagallery;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import com.dradato.baselibrary.ComponentData;
import com.dradato.baselibrary.ContentData;
import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.components.mediagallery.util.PlayerConstants;
import com.dradato.customviews.PTextView;
import com.dradato.utils.ColorUtils;
import com.dradato.utils.DataProcessor;
import com.dradato.utils.DisplayUtils;
import com.dradato.utils.TextUtils;
import com.dradato.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class MGBaseActivity extends PapyrusBaseLibraryActivity {

    protected ComponentData componentData;
    protected HashMap<String, String> mapPropertyList;

    /**
     * Holds the Content property; it stays empty until the worker thread has parsed the
     * properties.
     */
    protected String exp ="";
    protected String galleryBackground = null; //Color of main content/background
    protected String headerBG = null; //Color of Header Band/bar
    protected Boolean showImageGallery =false;
    protected String headerText=null;
    protected String buttonBackground = "";
    protected String headerTextColor, strCaptionForeColor, strCaptionBg;
    protected String strAlbumBg;
    protected int captionBackGround = 0;
    protected int captionForeColor = Color.WHITE;  // white
    protected Context mContext;
    protected int menuTextWidth;
    /**
     * componentChanged is recomputed in initialize on every create; showHeaderText and enableSwipe
     * stay false until parsing sets them.
     */
    protected boolean componentChanged = true, showHeaderText, enableSwipe;
    protected Drawable drSelectedItemColor;

    /**
     * Static, so the button colour from the most recent parse is visible to any class and is
     * overwritten by each new parse.
     */
    public static int menuItembgColor;
    /**
     * Static so it survives between launches; initialize compares the new launch id against it and
     * then replaces it.
     */
    protected static String instanceId;

    private FragmentManager fragManager = null;

    /**
     * Called on the UI thread only after parseComponentProperties finishes, whether or not any
     * properties were found.
     */
    protected abstract void setComponentUI();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayUtils.setScreenConfiguration(MGBaseActivity.this);

        initialize();

        // Parsing runs on a worker thread, and the fields it sets are read by setComponentUI only
        // after it posts back to the UI thread.
        new Thread(new Runnable() {
            public void run() {
                parseComponentProperties();
            }
        }).start();

    }

    private void initialize() {
        mContext = this;
        fragManager = getSupportFragmentManager();
        componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
        String id = getIntent().getStringExtra("instnaceId");
        // Case is ignored, so a launch with id "AB" after "ab" counts as the same instance and
        // leaves componentChanged false; a null previous or new id always marks it changed.
        if (instanceId != null && instanceId.equalsIgnoreCase(id)) {
            componentChanged = false;
        }
        else {
            componentChanged = true;
        }
        instanceId = id;
    }

    private void parseComponentProperties() {
        //Parse Component Properties
        String strParse = "/sections/section[@name='ComponentProperties']/properties";
        ArrayList<HashMap<String, String>> propertiesList = DataProcessor.parseProperties(strParse, componentData);
        if (propertiesList != null) {
            mapPropertyList = propertiesList.get(0); //first ComponentProperties entry
            exp = Utils.getKeyValue(mapPropertyList, "Content", "");
            galleryBackground = Utils.getKeyValue(mapPropertyList, "GalleryBackground", "");
            headerBG = Utils.getKeyValue(mapPropertyList, "HeaderBackground", "");
            headerText = Utils.getKeyValue(mapPropertyList, "HeaderText", "");
            buttonBackground = Utils.getKeyValue(mapPropertyList, "ButtonBackground", "#ffffff");
            strCaptionBg = Utils.getKeyValue(mapPropertyList, "CaptionBackground", "");
            strCaptionForeColor = Utils.getKeyValue(mapPropertyList, "CaptionForeColor", "");
            // Colors are parsed only when the value contains "#"; otherwise, or when it is not a
            // colour, the field defaults (transparent caption background, white text) stay.
            if (strCaptionBg != null && strCaptionBg.contains("#")) {
                captionBackGround = TextUtils.parseStringToColor(strCaptionBg, "#00000000");
            }
            if (strCaptionForeColor != null && strCaptionForeColor.contains("#")) {
                captionForeColor = TextUtils.parseStringToColor(strCaptionForeColor, "#ffffffff");
            }
            // Unlike the caption colours, the button value must begin with "#". A missing property
            // gives the "#ffffff" default and so white, while any other text leaves menu items
            // transparent.
            if (buttonBackground.startsWith("#")) {
                MGBaseActivity.menuItembgColor = TextUtils.parseStringToColor(buttonBackground, "#00000000");
            } else {
                MGBaseActivity.menuItembgColor = Color.TRANSPARENT;
            }
            headerTextColor = Utils.getKeyValue(propertiesList.get(0), "HeaderTextColor", "#ffffff");
            strAlbumBg = Utils.getKeyValue(propertiesList.get(0), "AlbumArt", null);
            // Written into a shared static so the player side sees this component's setting; a
            // missing property means true.
            PlayerConstants.CONTINUOUS_PLAY = Boolean.parseBoolean(Utils.getKeyValue(propertiesList.get(0), "ContinuousPlay", "true"));
            // parseBoolean ignores case, so the "True" default and "true" both give true, and any
            // other text gives false.
            showHeaderText = Boolean.parseBoolean(Utils.getKeyValue(propertiesList.get(0), "ShowHeaderText", "True"));
            // enableSwipe is driven by the EnableDelete property and is false unless that property
            // reads true.
            enableSwipe = Boolean.parseBoolean(Utils.getKeyValue(propertiesList.get(0), "EnableDelete", "False"));
        }

        //Set Component UI
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setComponentUI();
            }
        });
    }

    protected Drawable getSelectedItemDrawable() {
        // Also caches the result in drSelectedItemColor. It reads mapPropertyList, which only
        // parsing fills, and falls back to a translucent grey when SelectedItemColor is absent.
        return drSelectedItemColor = ColorUtils.getLVSelector(mContext, Utils.getKeyValue(mapPropertyList, "SelectedItemColor", "#44bbbbbb"));
    }

    protected void setMenuTVWidth() {
        DisplayUtils.setCurrentScreenDimension(mContext);
        // Subtracts 100 from the current display width, so a width of 1080 gives 980.
        menuTextWidth = DisplayUtils.CURRENT_DISPLAY_WIDTH - 100;
    }

    protected PTextView setEmptyView(ListView lv, String message) {
        PTextView tv = new PTextView(this, null);
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        tv.setText(message);
        tv.setTextSize(PapyrusConst.IS_TABLET ? 24 : 18);
        tv.setGravity(Gravity.CENTER);
        tv.setBackgroundColor(Color.parseColor("#77000000"));
        ((ViewGroup)lv.getParent()).addView(tv);
        return tv;
    }

    public class initQuickControls extends AsyncTask<String, Void, String> {

        String fromPage = "";
        public initQuickControls(String fromPage) {
            this.fromPage = fromPage;
        }
        protected String doInBackground(String... urls) {
            fragManager.beginTransaction();
            return "EXECUTED";
        }
        protected void onPostExecute(String result) {}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public interface MGInterface {
        void onItemClicked(View v, ContentData ci, boolean isMediaPath);
    }
}
