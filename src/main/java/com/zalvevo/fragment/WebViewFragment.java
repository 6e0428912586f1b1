package com.zalvevo.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvevo.android.R;
import com.zalvevo.base.BaseFragment;

/**
 * A page of the main screen that shows one web page. Subclasses give its URL.
 */
public abstract class WebViewFragment extends BaseFragment {

    /**
     * Called once each time the view is built; subclasses may log the screen here.
     */
    public abstract String urlString();

    @Override
    public int getLayoutId() {
        return R.layout.fragment_web_view;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        WebView webView = (WebView) mainView.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links the page opens load in this WebView, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(urlString());
    }
}
