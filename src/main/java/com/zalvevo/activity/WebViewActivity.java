package com.zalvevo.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvevo.BaseActivity;
import com.zalvevo.android.R;
import com.zalvevo.base.Constant;

/**
 * Shows one web page under a back button. The caller passes the title in HEADER_TITLE_STRING and
 * the page in WEBVIEW_URL.
 */
public class WebViewActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_web_view;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreateUI(Bundle savedInstanceState) {
        displayBackButton();
        setTitle(getIntent().getStringExtra(Constant.HEADER_TITLE_STRING));

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links the page opens load in this WebView, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(Constant.WEBVIEW_URL));
    }
}
