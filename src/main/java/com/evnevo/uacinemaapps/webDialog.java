package com.evnevo.uacinemaapps;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Dialog that shows an in-house ad's page in a WebView (ads in WEBVIEW mode). The content is
 * made in onCreate, so callers can still request window features between the constructor and
 * show().
 */
public class webDialog extends Dialog {

	protected String strUrl;

	public webDialog(Context context, int themeResId, String strUrl) {
		super(context, themeResId);
		this.strUrl = strUrl;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView wbView = new WebView(getContext());
		wbView.getSettings().setJavaScriptEnabled(true);
		// Links open inside the dialog, not in a browser.
		wbView.setWebViewClient(new WebViewClient());
		setContentView(wbView);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		setCanceledOnTouchOutside(true);
		wbView.loadUrl(strUrl);
	}
}
