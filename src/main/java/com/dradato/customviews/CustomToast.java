/*
 * Creates a standard toast for the text and duration, then replaces its view with a padded,
 * centred white TextView on a rounded box. The caller still calls show() on the returned toast.
 */
package com.dradato.customviews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.dradato.baselibrary.BookShelfTheme;

/**
 * Toasts shown as white text on a rounded box in the bookshelf theme colour.
 */
public class CustomToast {

    public static Toast makeText(Context context, String text, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        float density = context.getResources().getDisplayMetrics().density;
        // At density 3.0 this is 36px, giving 72px of side padding and 36px top and bottom, with a
        // 24px corner radius.
        int padding = (int) (12 * density);

        GradientDrawable background = new GradientDrawable();
        background.setColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
        background.setCornerRadius(8 * density);

        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(2 * padding, padding, 2 * padding, padding);
        textView.setBackground(background);
        toast.setView(textView);
        return toast;
    }
}
