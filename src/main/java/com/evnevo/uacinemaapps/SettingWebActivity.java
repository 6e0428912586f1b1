/*
 * Shows the page named by EXTRA_URL in a WebView. Unless EXTRA_NOIMEIPARAMETER is "true", it first
 * appends the imei and lang query parameters. Link taps are routed by content: a URL containing
 * "inprogress" finishes with the confirm result, exit.jsp closes the screen, mailto opens an email
 * chooser, tel opens the dialer, and anything else loads in place. A progress view is shown from
 * page start to page finish through runnables posted to _Handler.
 */
package com.evnevo.uacinemaapps;

import android.content.Intent;
import android.graphics.Bitmap;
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

public class SettingWebActivity extends _AbstractActivity {
	
	/**
	 * Intent extra key carrying the page address.
	 */
	public static final String EXTRA_URL = "URL";
	/**
	 * Intent extra key; only the exact string value "true" suppresses the added parameters.
	 */
	public static final String EXTRA_NOIMEIPARAMETER = "NOIMEIPARAMETER";
	WebView wbView;
	
	private View processBar;
		
	String strUrl = "";
	/**
	 * Stays true unless the extra is present and equal to "true"; any other value sets it back to
	 * true.
	 */
	Boolean bnWithIMEIParameter = true;
	TextView txtBackBtn;

    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first, non-repeated back press is handled. It sets the cancel result code from
        // SelectTicketTypeActivity and finishes, returning false instead of passing the key on.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			setResult(SelectTicketTypeActivity.RESULTLISTENER_NONMEMBERINFORM_CANCEL);
    		finish();
            return false;
        }
        
        return super.onKeyDown(keyCode, event);
    }
        

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
        	strUrl = bundle.getString(EXTRA_URL);
        	if(bundle.getString(EXTRA_NOIMEIPARAMETER) != null) {
        		if(bundle.getString(EXTRA_NOIMEIPARAMETER).equals("true")) {
        			bnWithIMEIParameter = false;
        		}else {
        			bnWithIMEIParameter = true;
        		}
        	}
        }
        
        if(bnWithIMEIParameter) {
            // Picks the separator from whether a query already exists. Example: "page.jsp" becomes
            // "page.jsp?imei=…&lang=en_US", while "info.jsp?type=faq" gets "&imei=…&lang=…"
            // appended.
            if(strUrl.indexOf("?")<0){
            	strUrl = strUrl + "?imei=" + rat.getDeviceId() + "&lang="+rat.getCurrentLang();
            }else{
            	strUrl = strUrl + "&imei=" + rat.getDeviceId() + "&lang="+rat.getCurrentLang();
            }
        }
    	// Turns HTML-escaped ampersands into plain ones before the URL is loaded.
    	strUrl = strUrl.replaceAll("&amp;", "&");
    	
        // The layout must be built first, because buildLayout assigns wbView.
        buildLayout();

        if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "loadurl: " + strUrl);
        wbView.loadUrl(strUrl);
    }
    
    public void buildLayout() { 
    	setContentView(R.layout.settingwebview);
    	rat.resizeImageView(findViewById(R.id.topBannerLayout), R.drawable.topbanner);
    	txtBackBtn = (TextView) findViewById(R.id.btn_back);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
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
            public void onReceivedSslError(WebView view,
            		SslErrorHandler handler, SslError error) {
            // On any certificate error the load is cancelled instead of continuing.
            handler.cancel();
            } 
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "shouldOverrideUrlLoading: " + url);
            	// Checks are made on the lowercased URL, and "inprogress" is tested before
            	// exit.jsp, so it wins when both appear.
            	if(url.toLowerCase().indexOf("inprogress") >= 0) {
            		setResult(SelectTicketTypeActivity.RESULTLISTENER_NONMEMBERINFORM_CONFIRM);
            		
            		finish();
            	}else if(url.toLowerCase().indexOf("exit.jsp")>= 0) {
            		finish();
            	}else if(url.startsWith("mailto:") ) { 
                    // Everything after the "mailto:" prefix becomes the single recipient.
                    String strEmail = url.replaceAll("mailto:", "");
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_SUBJECT,
                            getString(R.string.contactus));

                    String[] recipients = {strEmail};
                    intent.putExtra(Intent.EXTRA_EMAIL, recipients);
                    intent.setType("text/html");

                    ChooserDialog.showEMailChooser(_self, intent,
                            "Please choose email client to send");                   
            	}else if(url.startsWith("tel:")){
            		Uri callNum = Uri.parse(url);					         
            		// ACTION_DIAL opens the dialer with the number filled in; it does not place
            		// the call.
            		Intent callIntent = new Intent(Intent.ACTION_DIAL);					         
            		callIntent.setData(callNum);						        		
			        startActivity(callIntent); 
            	} else view.loadUrl(url);
                // Returning true means this client handles every URL, including ordinary pages,
                // which it loads itself with loadUrl.
                return true;
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                _Handler.post(new _StartLoading());
                // Also checked here, because the first loadUrl does not pass through
                // shouldOverrideUrlLoading.
                if(url.toLowerCase().indexOf("exit.jsp")>= 0) {
            		finish();
            	}
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                _Handler.post(new _StopLoading());
            }
            
        });
        
        // Script can run, but it cannot open new windows by itself.
        wbView.getSettings().setJavaScriptEnabled(true);
        wbView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);        
        
    }
    
    
    private void startLoading() {
        processBar.setVisibility(View.VISIBLE);
    }

    /**
     * Posted to _Handler from onPageStarted to show the progress view.
     */
    private class _StartLoading implements Runnable {
        @Override
        public void run() {
            startLoading();
        }
    }

    /**
     * 隱藏載入進度
     */
    private void stopLoading() {
        processBar.setVisibility(View.GONE);
    }   
    
    /**
     * Posted to _Handler from onPageFinished to hide the progress view.
     */
    private class _StopLoading implements Runnable {
        @Override
        public void run() {
            stopLoading();
        }
    }    	
   
}
