package com.dradato.components.homescreen;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.glide.GlideUtils;
import com.dradato.utils.DataProcessor;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The book's splash screen, started by name from startHomeComponent when the start component's
 * SplashScreen property is "visible". It shows the start component's BgImage for a moment, then
 * opens that component (the "xpath" extra) and closes.
 */
public class PapyrusBookSplash extends PapyrusBaseLibraryActivity {

    private static final long SPLASH_TIME = 2000;

    private Handler handler = new Handler();

    private Runnable openHome = new Runnable() {
        @Override
        public void run() {
            // Opened after SPLASH_TIME milliseconds, then the splash closes so Back from the home
            // screen does not return to it.
            startComponent(mContext, getIntent().getStringExtra("xpath"), null, false);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView ivSplash = new ImageView(this);
        ivSplash.setScaleType(ImageView.ScaleType.CENTER_CROP);
        setContentView(ivSplash);

        ArrayList<HashMap<String, String>> properties = DataProcessor.parseProperties(
                PapyrusConst.CURRENT_COMPONENT_DATA.getComponentNode(), "ComponentProperties",
                "/sections/section[@name='ComponentProperties']/properties");
        // Without a BgImage the splash stays an empty view for the same time.
        if (properties != null && properties.size() > 0 && properties.get(0).get("BgImage") != null) {
            new GlideUtils().setHomeScreenBG(mContext, properties.get(0).get("BgImage"), ivSplash);
        }
        // The runnable is posted to the main thread's handler, which this activity created.
        handler.postDelayed(openHome, SPLASH_TIME);
    }

    @Override
    public void onBackPressed() {
        // Taking the runnable off first keeps the home component from opening after the reader has
        // left with Back.
        handler.removeCallbacks(openHome);
        super.onBackPressed();
    }
}
