/*
 * Shows a fixed web page in a WebView, adding the device id and current language as query
 * parameters unless the NOIMEIPARAMETER extra is "true". onCreate builds the URL, then buildLayout
 * creates the views and attaches a WebViewClient, and only then is the page loaded. The client
 * routes each navigation by what its URL contains. It also posts page start and finish to
 * _Handler, which shows or hides the progress bar.
 */
package com.evnevo.uacinemaapps;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.evnevo.AndroidApp.Intent.ChooserDialog;
import com.evnevo.AndroidApp._AbstractResourceTaker;

public class BeaDiscountActivity extends _AbstractActivity {
	public static final String	EXTRA_URL							= "URL";
	public static final String	EXTRA_NOIMEIPARAMETER				= "NOIMEIPARAMETER";
	String						strUrl								= "";
	WebView						wbView;
	Boolean						bnWithIMEIParameter					= true;
	TextView					txtBackBtn;
	private View				processBar;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue;

		// Only the first back-key event closes the screen, without stepping back through web
		// history; repeated events from a held key go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			returnValue = false;
		} else {
			returnValue = super.onKeyDown(keyCode, event);
		}
		return returnValue;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ----- Intent Parameter Start ---------//
		Bundle extras = getIntent().getExtras();
		this.strUrl = "https://m.ticketing.example/mobile/android/info.jsp?type=beatnc";
		if (extras != null
				&& extras.getString(this.EXTRA_NOIMEIPARAMETER) != null) {
			// Any value other than "true" keeps the parameters; with no extra at all the field
			// stays at its default true.
			if (extras.getString(this.EXTRA_NOIMEIPARAMETER).equals("true")) {
				this.bnWithIMEIParameter = false;
			} else {
				this.bnWithIMEIParameter = true;
			}
		}
		if (bnWithIMEIParameter) {
			// The separator depends on whether the URL already has a "?"; the fixed URL here does,
			// so "&" is used.
			if (strUrl.indexOf("?") < 0) {
				this.strUrl += "?imei=" + rat.getDeviceId() + "&lang="
						+ rat.getCurrentLang();
			} else {
				this.strUrl += "&imei=" + rat.getDeviceId() + "&lang="
						+ rat.getCurrentLang();
			}
		}
		// Turns escaped "&amp;" into a plain "&" before loading.
		strUrl = strUrl.replaceAll("&amp;", "&");
		// ++++++ Intent Parameter End +++++++++//
		buildLayout();
		if (_AbstractResourceTaker.ISDEBUG) {
			Log.d(this.getClass().getName(), "loadurl: " + strUrl);
		}
		// wbView is only assigned in buildLayout, so this load must come after it.
		wbView.loadUrl(strUrl);
	}

	public void buildLayout() {
		setContentView(R.layout.settingwebview);
		rat.resizeImageView(findViewById(R.id.topBannerLayout),
				R.drawable.topbanner);

		txtBackBtn = (TextView) findViewById(R.id.btn_back);
		findViewById(R.id.btn_back).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
		processBar = findViewById(R.id.ProcessBar);
		processBar.setVisibility(View.GONE);
		wbView = (WebView) findViewById(R.id.webView);
		wbView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		wbView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(final WebView view, String url) {
				_Handler.post(new _StopLoading());
			}

			@Override
			public void onPageStarted(final WebView view, String url,
					android.graphics.Bitmap favicon) {
				_Handler.post(new _StartLoading());
				// Checked here too, so an exit page closes the screen even if its load never
				// passes through shouldOverrideUrlLoading.
				if (url.toLowerCase().indexOf("exit.jsp") >= 0) {
					finish();
				}
			};

			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Cancelling stops the load of any page whose certificate fails.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view,
					String url) {
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(this.getClass().getName(), "shouldOverrideUrlLoading: "
							+ url);
				}
				// The checks are case-insensitive substring tests taken in order, so a URL
				// containing both "inprogress" and "exit.jsp" finishes with the confirm result
				// set.
				if (url.toLowerCase().indexOf("inprogress") >= 0) {
					setResult(SelectTicketTypeActivity.RESULTLISTENER_NONMEMBERINFORM_CONFIRM);
					finish();
				} else if (url.toLowerCase().indexOf("exit.jsp") >= 0) {
					finish();
				} else if (url.startsWith("mailto:")) {
					// Strips the scheme, leaving the address for the send intent's recipient list.
					String strEmail = url.replaceAll("mailto:", "");
					Intent i = new Intent(Intent.ACTION_SEND);
					i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contactus));
					String[] personal1 = { strEmail };
					i.putExtra(Intent.EXTRA_EMAIL, personal1);
					i.setType("text/html");
					ChooserDialog.showEMailChooser(_self, i,
							"Please choose email client to send");

				} else if (url.startsWith("tel:")) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(uri);
					startActivity(intent);
				} else {
					view.loadUrl(url);
				}
				// Returning true means every URL is handled here, including the fallback load in
				// the same view.
				return true;
			}
		});
		wbView.getSettings().setJavaScriptEnabled(true);
		wbView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

	}

	private class _StartLoading implements Runnable {
		@Override
		public void run() {
			startLoading();
		}
	}

	private class _StopLoading implements Runnable {
		@Override
		public void run() {
			stopLoading();
		}
	}

	private void startLoading() {
		processBar.setVisibility(View.VISIBLE);
	}

	private void stopLoading() {
		processBar.setVisibility(View.GONE);
	}

}
