package com.dradato.bookshelf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dradato.customviews.PTextView;

import java.util.ArrayList;

/**
 * List adapter of the slide menu: one item layout (its root is a PTextView) per SlideMenuItem,
 * with the item's caption and its icon on the left.
 */
public class BookStoreSlideMenuAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private int layoutRes;
    private ArrayList<SlideMenuItem> arrMenuItems;

    public BookStoreSlideMenuAdapter(Context context, int layoutRes, ArrayList<SlideMenuItem> arrMenuItems) {
        // The inflater comes from the context given here, so rows are inflated with that context's
        // theme.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutRes = layoutRes;
        this.arrMenuItems = arrMenuItems;
    }

    /**
     * Shows another list (the menu swaps between its logged-in and logged-out lists). The list
     * itself is kept, not copied, so later changes the menu makes to it show on the next refresh.
     */
    public void notifyDataSetChanged(ArrayList<SlideMenuItem> arrMenuItems) {
        this.arrMenuItems = arrMenuItems;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return arrMenuItems.size();
    }

    @Override
    public SlideMenuItem getItem(int position) {
        return arrMenuItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // A row's id is its menu item's id, not its position, so an item-click listener gets the
        // entry's own id.
        return arrMenuItems.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PTextView tvMenuItem;
        // A recycled row is reused as it is; the caption and icon are set below for every
        // position, so nothing of its last item remains.
        if (convertView == null) {
            tvMenuItem = (PTextView) inflater.inflate(layoutRes, parent, false);
        } else {
            tvMenuItem = (PTextView) convertView;
        }
        SlideMenuItem item = arrMenuItems.get(position);
        tvMenuItem.setText(item.getCaption());
        // The icon goes on the left only. A 0 leaves that side without a drawable, so an item
        // whose icon is 0 shows text only.
        tvMenuItem.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), 0, 0, 0);
        return tvMenuItem;
    }
}
