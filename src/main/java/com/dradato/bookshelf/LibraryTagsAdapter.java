package com.dradato.bookshelf;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * The tag drop-down of the all-titles screen: one row per tag name, in the order given ("All
 * Items" first). The row layout's root is the text view that shows the name.
 */
public class LibraryTagsAdapter extends ArrayAdapter<String> {

    public LibraryTagsAdapter(Context context, int layoutRes, ArrayList<String> arrTags) {
        // With this constructor ArrayAdapter needs the row layout's root to be a TextView. It
        // keeps arrTags itself.
        super(context, layoutRes, arrTags);
    }
}
