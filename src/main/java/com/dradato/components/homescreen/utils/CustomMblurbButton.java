package com.dradato.components.homescreen.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.dradato.utils.CustomWebClient;

/**
 * The mBlurb (social) button of a home screen header. Once initialised with the component's
 * instance id, a tap opens the mBlurb screen of that component (its comments) through the app's
 * own dradato://mblurb link.
 */
public class CustomMblurbButton extends ImageButton {

    private static final String MBLURB_OPEN_LINK = "dradato://mblurb/open?type=comments";

    private String instanceId;

    public CustomMblurbButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initMblurbBtn(String instanceId) {
        this.instanceId = instanceId;
        // Each call replaces the listener; the id is read from the field at tap time, so the last
        // id given is the one opened.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomWebClient.getInstance().processUrl(getContext(), MBLURB_OPEN_LINK, null,
                        CustomMblurbButton.this.instanceId);
            }
        });
    }
}
