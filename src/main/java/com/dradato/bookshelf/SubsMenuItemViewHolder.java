package com.dradato.bookshelf;

import com.dradato.customviews.PTextView;

/**
 * Holds the price and type text views of one subscription menu row.
 */
public class SubsMenuItemViewHolder {
    public PTextView tvSubsPrice;
    public PTextView tvSubsType;
}
