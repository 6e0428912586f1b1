package com.evnevo.uacinemaapps;

import android.app.Activity;
import android.webkit.WebView;

/**
 * The seat plan page's bridge, registered as the JavaScript object "ViewController"; js/function.js
 * calls addSeat when a seat is tapped and setWidth with the page width. Screens override both.
 * The overrides carry no @JavascriptInterface, so the manifest's targetSdkVersion stays below 17,
 * where every public method of a bridge object can be called from the page.
 */
public abstract class _AbstractViewController {

	protected Activity activity;
	protected WebView webView;

	public _AbstractViewController(Activity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;
	}

	/** Answers whether the seat is selected after the tap. */
	public abstract boolean addSeat(String strSeatId, String strSegmentId, String strSortOrder, String strTicketKey);

	public abstract void setWidth(int intWidth);
}
