/*
 * Builds a plain dialog entirely in the constructor, with no layout resource. A white vertical
 * layout holds an optional bold title, the message and a right-aligned row of text buttons, and
 * that tree becomes the dialog's content. Each button's click handler captures its own index and
 * the shared listener, so the class keeps no fields of its own.
 */
package com.dradato.customviews;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradato.baselibrary.BookShelfTheme;

/**
 * A message dialog with an optional title and one button per label, laid out in code. A click on
 * a button tells the listener (when there is one) the button's index in the labels, then closes
 * the dialog. Call show() to display it.
 */
public class CustomDialog extends Dialog {

    /**
     * buttonLabels must not be null, since its length is read. An empty array leaves the button
     * row empty, so the listener is never called. The listener may be null; clicks then only close
     * the dialog.
     */
    public CustomDialog(Context context, String[] buttonLabels, String title, String message,
                        final DialogInterface.OnClickListener listener) {
        super(context);
        // Window features must be requested before setContentView below, or Dialog throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = context.getResources().getDisplayMetrics().density;
        // 16dp in pixels, truncated by the cast: density 2.0 gives 32px (half is 16px), and
        // density 1.5 gives 24px (half is 12px).
        int padding = (int) (16 * density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(padding, padding, padding, padding / 2);

        // A null or empty title adds no title view, so the message sits directly under the top
        // padding.
        if (title != null && !title.equals("")) {
            TextView tvTitle = new TextView(context);
            tvTitle.setText(title);
            tvTitle.setTextColor(Color.BLACK);
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
            tvTitle.setPadding(0, 0, 0, padding / 2);
            root.addView(tvTitle);
        }

        TextView tvMessage = new TextView(context);
        tvMessage.setText(message);
        tvMessage.setTextColor(Color.DKGRAY);
        tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        root.addView(tvMessage);

        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.END);
        buttonRow.setPadding(0, padding / 2, 0, 0);
        for (int i = 0; i < buttonLabels.length; i++) {
            // The loop variable keeps changing, so each anonymous listener needs its own final
            // copy. With labels {"No", "Yes"}, a click on "Yes" reports 1.
            final int which = i;
            TextView button = new TextView(context);
            button.setText(buttonLabels[i]);
            button.setTextColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            button.setTypeface(Typeface.DEFAULT_BOLD);
            button.setPadding(padding, padding / 2, padding, padding / 2);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(CustomDialog.this, which);
                    }
                    // The listener runs while the dialog is still showing. Dismissal follows
                    // whether or not there is a listener.
                    dismiss();
                }
            });
            buttonRow.addView(button);
        }
        root.addView(buttonRow);

        setContentView(root);
        // A transparent window background leaves only the white root visible, without the window's
        // default frame around it.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
