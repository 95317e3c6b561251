/*
 * Feeds a ViewPager with one web view page per map, loading each map's PromotionUrl with
 * JavaScript enabled and UTF-8 as default encoding. A map with only EmbeddedString leaves its
 * page's web view empty.
 */
package com.dradato.bookshelf;

import android.content.Context;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.dradato.customviews.MMRWebView;
import com.dradato.mmrbookshelf.R;

import java.util.ArrayList;
import java.util.HashMap;

public class BannerWebPagerAdapter extends PagerAdapter {

	// Declare Variable
	Context mContext;
	LayoutInflater inflator;
	PullToRefreshScrollView svBookScroller;
	/**
	 * Replaced by the constructor's list reference; getCount and instantiateItem index into it
	 * directly.
	 */
	ArrayList<HashMap<String, String>> arrBannerContent = new ArrayList<HashMap<String, String>>();
	String bannerType = null;

	public BannerWebPagerAdapter(Context context,
			ArrayList<HashMap<String, String>> arrHmapBannerContent) {
		this.mContext = context;
		this.arrBannerContent = arrHmapBannerContent;
		inflator = ((LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	}
	
	public void notifyDataSetChanged(ArrayList<HashMap<String, String>> arrHmapBannerContent) {
		this.arrBannerContent = arrHmapBannerContent;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return arrBannerContent.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {

		// Inflated without a parent and added to the container by hand; destroyItem removes the
		// same view.
		final FrameLayout itemView = (FrameLayout) inflator.inflate(
				R.layout.banner_web_item_view, null);

		MMRWebView wvBanner = (MMRWebView) itemView.findViewById(R.id.wvBanner);

		WebSettings webSettings = wvBanner.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("utf-8");
		wvBanner.setVerticalScrollBarEnabled(true);
		// Plugin state is only set below API 18.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			webSettings.setPluginState(WebSettings.PluginState.ON);
		}

		HashMap<String, String> hMapBannerContent = arrBannerContent
				.get(position);

		String bannerContent = (hMapBannerContent.get("EmbeddedString") != null) ? hMapBannerContent
				.get("EmbeddedString") : null;

		String bannerURL = (hMapBannerContent.get("PromotionUrl") != null) ? hMapBannerContent
				.get("PromotionUrl") : null;

		// A non-empty PromotionUrl takes priority over EmbeddedString.
		if (!TextUtils.isEmpty(bannerURL)) {
			wvBanner.loadUrl(bannerURL);
		} else if (!TextUtils.isEmpty(bannerContent)) {
			// embedded content is not rendered
		}
		container.addView(itemView);
		return itemView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	public void setBannerType(String bannerType) {
		this.bannerType = bannerType;
	}

	/**
	 * Stored for later use; the adapter only keeps the reference.
	 */
	public void setScrollView(PullToRefreshScrollView svBookScroller) {
		this.svBookScroller = svBookScroller;
	}

	@Override
	public Parcelable saveState() {
		return null;
	}
}
