/*
 * Image button that opens a sliding menu pane when tapped, once initMenu has wired it. initMenu
 * adds a hidden full-size overlay to the given container and hands it, with the panel and
 * listener, to the menu. Each click then resets the menu's adapter and opens the pane.
 */
package com.dradato.bookshelf;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageButton;

public class SlideMenuButton extends AppCompatImageButton implements View.OnClickListener {

	private Context mContext;
	private CustomSlidingPanel mSlidingLayout;
	private FrameLayout flLightBox;

	private BookStoreSlideMenu slideMenu;
	private BookStoreSlideMenu.SlideViewListener slideViewListener;

	public SlideMenuButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	void initMenu(CustomSlidingPanel slidingLayout,
				  final BookStoreSlideMenu menu,
				  RelativeLayout container,
				  boolean shouldSlideOverContent,
				  final BookStoreSlideMenu.SlideViewListener viewListener) {
		slideMenu = menu;
		slideViewListener = viewListener;
		mSlidingLayout = slidingLayout;
		RelativeLayout.LayoutParams lightBoxParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// The overlay starts invisible, non-clickable and transparent, so it neither shows nor
		// catches touches until its settings are changed.
		flLightBox = new FrameLayout(mContext);
		flLightBox.setLayoutParams(lightBoxParams);
		flLightBox.setVisibility(INVISIBLE);
		flLightBox.setClickable(false);
		flLightBox.setBackgroundColor(Color.TRANSPARENT);
		container.addView(flLightBox);
		menu.setContainerLayout(slidingLayout, container, flLightBox, shouldSlideOverContent, viewListener);
		// The listener is set last, so onClick, which needs slideMenu and mSlidingLayout, can only
		// run after initMenu has stored them.
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		slideMenu.setAdapter();
		mSlidingLayout.openPane();
	}
}
