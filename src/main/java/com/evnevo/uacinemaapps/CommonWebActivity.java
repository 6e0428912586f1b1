/*
 * Loads a URL in a WebView and finishes with a result code when the page flow reaches certain
 * URLs. The URL comes from the EXTRA_URL extra and, unless EXTRA_NOIMEIPARAMETER is "true", gets
 * imei and lang query parameters appended before loading. The WebViewClient shows the process bar
 * while a page loads, closes on exit.jsp, returns a confirm result on inprogress, and sends mailto
 * and tel links to other apps. The back key returns a cancel result.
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

import com.evnevo.AndroidApp.Intent.ChooserDialog;
import com.evnevo.AndroidApp._AbstractResourceTaker;

public class CommonWebActivity extends _AbstractActivity{
	
	/**
	 * Intent extra keys: the target URL, and a string flag whose value "true" skips the imei and
	 * lang parameters.
	 */
	public static final String EXTRA_URL = "URL";
	public static final String EXTRA_NOIMEIPARAMETER = "NOIMEIPARAMETER";
	
	/**
	 * View object
	 */
	WebView wbView;
	private View processBar;	//the top processing bar
	
	/**
	 * Business object
	 */
	String strUrl="";
	
	/**
	 * Tags
	 */
	Boolean bnWithIMEIParameter = true;
	
	/**
	 * Interceptor
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press counts; repeated key events fall through to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			//Trigger cancel payment to return from htmlview
			setResult(SelectTicketTypeActivity.RESULTLISTENER_NONMEMBERINFORM_CANCEL);
			finish();
			return false;
		} 
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Initialize layout
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			strUrl = bundle.getString(EXTRA_URL);
			if(bundle.getString(EXTRA_NOIMEIPARAMETER)!=null){
				if(bundle.getString(EXTRA_NOIMEIPARAMETER).equals("true")){
					bnWithIMEIParameter = false;
				}else{
					bnWithIMEIParameter =true;
				}
			}
		}
		//Append the IMEI parameter
		if(bnWithIMEIParameter){
			// Picks "?" or "&" by whether the URL already has a query. Example: "a.jsp" becomes
			// "a.jsp?imei=…&lang=…", while "a.jsp?x=1" becomes "a.jsp?x=1&imei=…&lang=…".
			if(strUrl.indexOf("?")<0){
				strUrl+="?imei="+rat.getDeviceId()+"&lang="+rat.getCurrentLang();
			}else{
				strUrl+="&imei="+rat.getDeviceId()+"&lang="+rat.getCurrentLang();
			}
		}
		// Unescapes "&amp;" in the URL, so "a?x=1&amp;y=2" becomes "a?x=1&y=2".
		strUrl = strUrl.replaceAll("&amp;", "&");
		
		//Create the layout
		buildLayout();
		
		if(_AbstractResourceTaker.ISDEBUG){
			Log.d(this.getClass().getName(),"loadurl: "+strUrl);
		}
		wbView.loadUrl(strUrl);
	}	
	
	/**
 	* Make a Activity 
 	*/
	public void buildLayout(){
		setContentView(R.layout.webbrowser);
		processBar = findViewById(R.id.ProcessBar);
		processBar.setVisibility(View.GONE);
		wbView = (WebView) findViewById(R.id.webView);	
		wbView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		wbView.setWebViewClient(new WebViewClient(){
			
		    @Override
		    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		         // Any certificate error cancels that page load instead of proceeding.
		         handler.cancel() ;
		    }			
			
			/**
			 * An entry point for starting and end loading
			 */
	        public void onPageStarted (WebView view, String url, Bitmap favicon){
	        	_Handler.post(new _StartLoading());
	    		// exit.jsp is checked here as well as in shouldOverrideUrlLoading, so it closes
	    		// the screen however the page is reached.
	    		if(url.toLowerCase().indexOf("exit.jsp")>=0){
	    			finish();
	    		}
	        };
	        
	        public void onPageFinished(WebView view, String url) {
	        	_Handler.post(new _StopLoading());
	        };
	        
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				//Handle special urls and protocols, otherwise load in this view
				if(_AbstractResourceTaker.ISDEBUG){
					Log.d(this.getClass().getName(),"shouldOverrideUrlLoading: "+url);
				}
				// Tests run in order, the first two on the lowercased URL. Every branch returns
				// true, so the WebView never follows a link by itself; ordinary URLs are loaded
				// explicitly in the last branch.
				if(url.toLowerCase().indexOf("inprogress")>=0 ){
					//Process finished
					setResult(SelectTicketTypeActivity.RESULTLISTENER_NONMEMBERINFORM_CONFIRM);
					finish();
				}else if(url.toLowerCase().indexOf("exit.jsp")>=0){
					//Payment cancel because user back to here
					finish();
				}else if(url.startsWith("mailto:")){
					// Strips the scheme to get the address and offers an email chooser with the
					// contact-us subject.
					String strEmail = url.replaceAll("mailto:", "");
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_SUBJECT, CommonWebActivity.this.getString(R.string.contactus));
					String[] recipients={strEmail};
					intent.putExtra(Intent.EXTRA_EMAIL, recipients);
					intent.setType("text/html");
					ChooserDialog.showEMailChooser(_self, intent,"Please choose email client to send");
				}else if(url.startsWith("tel:")){
	                Uri uri = Uri.parse(url);  
	                Intent intent = new Intent(Intent.ACTION_DIAL); 
	                intent.setData(uri);
	                startActivity(intent);
				}else{
					view.loadUrl(url);
				}
				return true;
			}
			
		});
		
		wbView.getSettings().setJavaScriptEnabled(true);
		wbView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        
	}
	
	/**
	 * The _StartLoading and _StopLoading runnables wrap these so the page callbacks can post the
	 * visibility change through _Handler.
	 */
	private void startLoading(){
		this.processBar.setVisibility(View.VISIBLE);
	}
	private void stopLoading(){
		this.processBar.setVisibility(View.GONE);
	}
	private class _StartLoading implements Runnable{
		public _StartLoading(){
		}
		@Override
		public void run() {
			startLoading();
		};
	}	
	
	private class _StopLoading implements Runnable{
		@Override
		public void run() {
			stopLoading();
		};
	}

}
