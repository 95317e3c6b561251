/*
 * A compound view on the book detail screen that shows either a download button or a price label,
 * painted in the theme colour. init picks between them from the book's free or purchased state,
 * and setClickable dims the background when the button is disabled.
 */
package com.dradato.bookshelf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradato.baselibrary.BookShelfTheme;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.bookshelfparser.TitleObject;
import com.dradato.customviews.PTextView;
import com.dradato.mmrbookshelf.R;
import com.dradato.purchase.PurchaseStates;

public class BookDetailDownloadButton extends LinearLayout {
	private TextView tvPrice = null;
	private PTextView btnDownloadDetailView = null;
	private Context mContext;
	/**
	 * Evaluated once when the class loads, using whatever DISPLAY_DENSITY holds then; a density of
	 * 2.0 gives 120 px.
	 */
	public static int downloadBtnDim = (int) (60.0f * PapyrusConst.DISPLAY_DENSITY);

	public BookDetailDownloadButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater.from(mContext).inflate(R.layout.book_detail_download_btn,
				this);
		tvPrice = (TextView) findViewById(R.id.tvTitlePriceDetailView);
		btnDownloadDetailView = (PTextView) findViewById(R.id.btnDownloadDetailView);
		// The overridden setBackgroundColor paints llMainContent, which exists only after the
		// inflate above, so that call must come first.
		setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
	}

	public void init(TitleObject bookObj) {
		// If the book is free or purchased, hide the price and show the download button.
		if (bookObj.isFreeTitle()
				|| bookObj.getTitlePurchaseState() == PurchaseStates.PURCHASED) {
			showDownloadButton();
		} else {
			// If it's a paid book, hide the download button and display the
			// price
			btnDownloadDetailView.setVisibility(GONE);
			tvPrice.setVisibility(View.VISIBLE);
			// Without in-app purchase a fixed prompt replaces the price; otherwise the text is
			// left to setPriceText.
			if (!BookShelfTheme.ENABLE_INAPPPURCHASE)
				tvPrice.setText("How to Read ?");

			// Measures the label with no constraints so its natural size is available to callers.
			tvPrice.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		}
	}

	public void setWidth(int w) {
		btnDownloadDetailView.setWidth(w);
		tvPrice.setWidth(w);
	}

	public void showDownloadButton() {
		btnDownloadDetailView.setVisibility(View.VISIBLE);
		tvPrice.setVisibility(GONE);
	}

	public void setPriceText(String text) {
		tvPrice.setText(text);
	}

	@Override
	public void setBackgroundColor(int color) {
		RectShape rectShape = new RectShape();
		ShapeDrawable shapeDrawable = new ShapeDrawable(rectShape);
		shapeDrawable.getPaint().setColor(color);

		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			findViewById(R.id.llMainContent).setBackgroundDrawable(
					shapeDrawable);
		} else {
			findViewById(R.id.llMainContent).setBackground(shapeDrawable);
		}
	}

	@Override
	public void setClickable(boolean clickable) {
		super.setClickable(clickable);
		if (clickable) {
			setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
		} else {
			// Same theme RGB with alpha 55 of 255, about 22 percent opacity, to show the disabled
			// state.
			setBackgroundColor(Color.
					argb(55, 
				    Color.red(BookShelfTheme.BOOKSHELF_THEME_COLOUR),
				    Color.green(BookShelfTheme.BOOKSHELF_THEME_COLOUR),
				    Color.blue(BookShelfTheme.BOOKSHELF_THEME_COLOUR)));
			
		}
	}

}
