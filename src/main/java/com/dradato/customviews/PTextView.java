package com.dradato.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dradato.baselibrary.GlobalProperties;

/**
 * A TextView in the app's custom font (GlobalProperties.getCustomFontPath(), set from the
 * app.xml CustomFontPath) when there is one, with font weights chosen by setTypeFace.
 */
public class PTextView extends TextView {

    /**
     * Both fields are read and written only inside the synchronized getAppTypeface.
     */
    private static String loadedFontPath;
    private static Typeface loadedFont;

    public PTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface appFont = getAppTypeface();
        if (appFont != null) {
            setTypeface(appFont);
        }
    }

    /**
     * Sets the font weight in hundreds, from 1 to 10: 4 regular (400), 5 medium, 6 semi-bold,
     * 7 bold, 10 the heaviest (1000). The app's custom font is kept when there is one.
     * Before Android 9, weights from 600 up are shown bold and the others normal.
     */
    public void setTypeFace(int weightCode) {
        Typeface family = getAppTypeface();
        if (family == null) {
            family = Typeface.DEFAULT;
        }
        // For example, code 7 becomes 700. Codes outside 1 to 10 are not checked here.
        int weight = weightCode * 100;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setTypeface(Typeface.create(family, weight, false));
        } else {
            // For example, code 6 (600) is shown bold and code 5 (500) normal.
            setTypeface(Typeface.create(family, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL));
        }
    }

    /**
     * The app's custom font, or null when none is set. The font file is read once per path.
     */
    static synchronized Typeface getAppTypeface() {
        String fontPath = GlobalProperties.getInstane().getCustomFontPath();
        if (fontPath == null) {
            return null;
        }
        // A changed path loads the new file. The same path reuses the Typeface already loaded.
        if (!fontPath.equals(loadedFontPath)) {
            loadedFont = Typeface.createFromFile(fontPath);
            loadedFontPath = fontPath;
        }
        return loadedFont;
    }
}
