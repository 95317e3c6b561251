/*
 * Bundles the image and caption views of one list row so they can be fetched again without new
 * lookups.
 */
package com.dradato.baselibrary;

import android.widget.ImageView;

import com.dradato.customviews.PTextView;

public class HolderItemViews {

	private ImageView imageView_one;
	private ImageView imageView_two;
	private PTextView tvCaption;

	/**
	 * Single-image form: the second image view stays null, so getIvTwo returns null for rows built
	 * this way.
	 */
	public HolderItemViews(ImageView ivbook, PTextView captionText) {
		this.imageView_one = ivbook;
		this.tvCaption = captionText;
	}

	public HolderItemViews(ImageView ivbook_one, ImageView ivbook_two,
			PTextView captionText) {
		this.imageView_one = ivbook_one;
		this.imageView_two = ivbook_two;
		this.tvCaption = captionText;
	}

	public ImageView getIvOne() {
		return imageView_one;
	}

	public ImageView getIvTwo() {
		return imageView_two;
	}

	public PTextView gettvCaption() {
		return tvCaption;
	}

}
