package com.dradato.components.homescreen;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dradato.baselibrary.HomeComponentProperties;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.customviews.PTextView;
import com.dradato.glide.GlideLib;
import com.dradato.utils.FileUtils;
import com.dradato.utils.TextUtils;

import java.io.File;
import java.util.List;

/**
 * Fills the home screen's app bar: one item per AppBar object, its icon (the object's BgImage)
 * above its caption, in the given container. Tapping an item tells the listener.
 */
public class AppBarMenuItem {

    private static final int CAPTION_PADDING = 8;

    private int itemViewWidth = 0;

    /**
     * Builds the items at once. Each item is itemHeight high and at least as wide, wider when its
     * caption needs it; captions are shown only when showCaption is true. The caption colours are
     * the home component's ButtonTextColor and AppbarCaptionBackground.
     */
    public AppBarMenuItem(Context context, LinearLayout container, List<MenuList> appBarList,
            final MenuItemListener listener, int itemHeight, boolean showCaption) {
        HomeComponentProperties homeComponentProperties = HomeComponentProperties.getInstance();
        // The icon is never taller than the item, even when the configured icon size is larger.
        int iconSize = Math.min(PapyrusConst.layoutHeights.getAppBarIconSize(), itemHeight);

        // Clearing first means building the bar again does not add a second set of items.
        container.removeAllViews();
        for (final MenuList menu : appBarList) {
            LinearLayout itemView = new LinearLayout(context);
            itemView.setOrientation(LinearLayout.VERTICAL);
            itemView.setGravity(Gravity.CENTER);

            ImageView ivIcon = new ImageView(context);
            ivIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            itemView.addView(ivIcon, new LinearLayout.LayoutParams(iconSize, iconSize));
            loadIcon(context, menu.bgImage, ivIcon, iconSize);

            int itemWidth = itemHeight;
            // MenuList turns a missing caption into "", so trim() here never meets null; a blank
            // caption adds no text view.
            if (showCaption && !menu.caption.trim().equals("")) {
                PTextView tvCaption = new PTextView(context, null);
                tvCaption.setTextSize(PapyrusConst.layoutHeights.getMenuFontSize());
                tvCaption.setSingleLine(true);
                tvCaption.setGravity(Gravity.CENTER);
                tvCaption.setPadding(CAPTION_PADDING, 0, CAPTION_PADDING, 0);
                // Without a configured colour the text is opaque white and its background fully
                // transparent.
                tvCaption.setTextColor(TextUtils.parseStringToColor(homeComponentProperties.getButtonTextColor(), "#ffffffff"));
                tvCaption.setBackgroundColor(TextUtils.parseStringToColor(homeComponentProperties.getAppBarCaptionBG(), "#00ffffff"));
                tvCaption.setText(menu.caption);
                // The item widens to fit its caption: with itemHeight 120 and a caption measuring
                // 150 pixels, the item is 150 + 2 * 8 = 166 wide.
                itemWidth = Math.max(itemWidth, (int) tvCaption.getPaint().measureText(menu.caption) + 2 * CAPTION_PADDING);
                itemView.addView(tvCaption, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClicked(menu.action, menu.caption, menu.actionParams, menu.internalLink, menu.xmlFile);
                }
            });
            container.addView(itemView, new LinearLayout.LayoutParams(itemWidth, itemHeight));
            // The running total counts every item built by this constructor; the app bar uses it
            // to decide whether the items overflow.
            itemViewWidth += itemWidth;
        }
    }

    /**
     * The width of all the items together, in pixels.
     */
    public int getItemViewWidth() {
        return itemViewWidth;
    }

    private void loadIcon(Context context, String iconPath, ImageView ivIcon, int iconSize) {
        if (iconPath == null)
            return;
        File iconFile = new File(FileUtils.getSDCardPathOf(iconPath));
        // An icon file the book does not have leaves the item without a picture.
        if (iconFile.exists()) {
            new GlideLib(context, iconFile, iconSize, null).loadImageInto(ivIcon, null);
        }
    }
}
