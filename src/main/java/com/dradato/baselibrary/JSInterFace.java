/*
 * Triggers a page-side script function in the given WebView and returns a fixed reply.
 */
package com.dradato.baselibrary;

import android.webkit.WebView;

import com.dradato.utils.Utils;

public class JSInterFace {

	private WebView wv;

	public JSInterFace(WebView webView) {
		this.wv = webView;
	}

	public String getValuess() {
		// The value returned does not depend on the script.
		String url = "javascript:getValuess('test','1234')";
		Utils.callJavascript(wv, url);
		return "take it";
	}	

}
