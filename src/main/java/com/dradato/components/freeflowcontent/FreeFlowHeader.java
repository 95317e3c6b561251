package com.dradato.components.freeflowcontent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradato.glide.GlideUtils;
import com.dradato.utils.CustomWebClient;

/**
 * The header of the free-flow components: the header image (a book file or a "#rrggbb" colour),
 * the header text, and the mBlurb button, which opens the comments of the content shown (its
 * instance id) through a dradato://mblurb link.
 */
public class FreeFlowHeader extends RelativeLayout {

    private ImageView ivHeaderBg;
    private TextView tvHeaderText;
    private ImageButton btnMblurb;
    private String mblurbInstanceId;
    private String mblurbCaption;

    public FreeFlowHeader(Context context) {
        this(context, null);
    }

    public FreeFlowHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with attachToRoot true puts the layout's views inside this header, so
        // findViewById below finds them.
        LayoutInflater.from(context).inflate(R.layout.ff_header, this, true);
        ivHeaderBg = (ImageView) findViewById(R.id.ivFFHeaderBg);
        tvHeaderText = (TextView) findViewById(R.id.tvFFHeaderText);
        btnMblurb = (ImageButton) findViewById(R.id.btnFFMblurb);
        btnMblurb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is read at tap time, so setMblurbDetails can point the button at another
                // content without a new listener.
                CustomWebClient.getInstance().processUrl(getContext(), "dradato://mblurb/open?type=comments", null, mblurbInstanceId);
            }
        });
    }

    public void setHeaderImage(String path) {
        // A null or empty path leaves whatever image the header already shows.
        if (path != null && !path.equals(""))
            new GlideUtils().setHeaderImage(getContext(), path, ivHeaderBg, null);
    }

    public void setHeaderText(String text, int color, int visibility) {
        tvHeaderText.setText(text);
        tvHeaderText.setTextColor(color);
        tvHeaderText.setVisibility(visibility);
    }

    /**
     * Shows the mBlurb button for the content with this instance id and caption.
     */
    public void initMblurb(String instanceId, String caption) {
        setMblurbDetails(instanceId, caption);
        btnMblurb.setVisibility(View.VISIBLE);
    }

    /**
     * Points the mBlurb button at another content (the page now shown).
     */
    public void setMblurbDetails(String instanceId, String caption) {
        mblurbInstanceId = instanceId;
        mblurbCaption = caption;
        // The caption doubles as the button's spoken description for accessibility.
        btnMblurb.setContentDescription(caption);
    }

    public void onDestroy() {
        // Dropping the listener and the drawable lets the header and the loaded picture be
        // released with the screen.
        btnMblurb.setOnClickListener(null);
        ivHeaderBg.setImageDrawable(null);
    }
}
