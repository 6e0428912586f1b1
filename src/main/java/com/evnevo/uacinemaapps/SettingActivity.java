/*
 * Builds the settings screen and runs its advertising area. buildLayout wires the language tabs
 * and a set of buttons that start SettingWebActivity with a page address, open an email chooser,
 * or open the store listing. initData fetches an ad-source map, and initalAD then shows an AdMob
 * banner, sets up the PIXELAD control, or starts a one-second timer. On each tick the timer
 * refreshes adItems; when the current item's display time has passed, it downloads the next banner
 * and swaps it in through _Handler. Lifecycle callbacks pause and resume the rotation through
 * bnFreezeAD, and onDestroy cancels the timer.
 */
package com.evnevo.uacinemaapps;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.evnevo.AndroidApp.AD.ADBean;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp.Intent.ChooserDialog;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.CLAPIException;
import com.nuthon.pixelad.AdControl;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.conn.HttpHostConnectException;

public class SettingActivity extends _AbstractTabActivity {
	
	/**
	 * Only index 1 is used: it stores the value returned by the ad-source getData call and is
	 * cleared when that call delivers data.
	 */
	private boolean[] isCalling = new boolean[3];
	/**
	 * Index 1 starts false and turns true once the ad-source map arrives, just before initalAD
	 * runs.
	 */
	private boolean[] isCalled = new boolean[] { false,true,true };
	
	LinearLayout llAdView;
	private AdView adView;

	/**
	 * Replaced by the ad-source response; initalAD reads its ADSOURCE and ADPARAM keys.
	 */
	Map<String,String> mpAD = new HashMap<String, String>();
	/**
	 * Replaced on every timer tick by the ad taker's list; the timer and the click handler both
	 * read it modulo its size, so the index never goes out of range.
	 */
	List<ADBean> adItems = new ArrayList<ADBean>();
	/**
	 * True while the activity is paused, so timer ticks do nothing until onStart or onResume
	 * clears it.
	 */
	protected boolean bnFreezeAD = false;
	/**
	 * Time in ms when the current banner appeared. Starting at 0 makes the first elapsed time
	 * equal the whole epoch-millisecond clock, which is larger than any normal intTiming, so the
	 * first banner loads on the first tick.
	 */
	protected long intAdStartTime = 0;
	/**
	 * Counts the banners shown so far; intAdIndex % size selects the current item, and (intAdIndex
	 * + 1) % size selects the next one.
	 */
	protected int intAdIndex = 0;
	/**
	 * Set while a banner download is in progress, so overlapping ticks cannot start a second
	 * download of the same item.
	 */
	protected boolean bnADSwitching = false;

	/**
	 * Tick interval in milliseconds for the rotating banner.
	 */
	protected static final int ADTIMER_PERIOD = 1000;

	ImageView btnADBanner;

	/**
	 * Created here, but the task is scheduled only in initalAD, and only when the ad source is not
	 * ADMOB or PIXELAD.
	 */
	protected Timer adFlipperTimer = new Timer();
	protected TimerTask adFlipperTimeTask = new TimerTask() {

		@Override
		public void run() {
		
			// A tick is skipped while a switch is running or while the screen is paused.
			if(!bnADSwitching && !bnFreezeAD) {
				rat.getADTaker().getData(new BasicCallBack<List<ADBean>>() {

					@Override
					public void recivedData(List<ADBean> inputData) {
						// 更新adItems
						adItems = inputData;
						// 啟動 ADItem Run
						if(adItems != null && adItems.size() > 0) {
							// Elapsed ms since the current banner appeared. Example: intTiming
							// 5000 and a banner shown 6000 ms ago gives 5000 < 6000, so the banner
							// switches.
							long intTimeDiff = System.currentTimeMillis() - intAdStartTime;
							if(adItems.get(intAdIndex % adItems.size()).intTiming < intTimeDiff) {
								// The flag is set before the download starts and is cleared in
								// both callbacks below, so rotation cannot get stuck on a single
								// failed download.
								bnADSwitching = true;
								// 取得下一個adItems
								final ADBean currentItem = adItems.get((intAdIndex+1) % adItems.size());
								// 下載圖
								currentItem.downloadBanner(rat,
										new BasicCallBack<Drawable>() {
									
											@Override
											public void onFail(Exception ex) {
												// On failure the start time is reset to 0, so the
												// next tick's time check passes again and the
												// download is retried almost at once.
												Log.d(getClass().getName(), "Fail to download image", ex);
												bnADSwitching = false;
												intAdStartTime = 0;
											}
											
											@Override
											public void recivedData(Drawable inputData) {
												// post to handler
												final Drawable dwImage = inputData;
												// The view update and the index advance are posted
												// to _Handler, not done in the download callback
												// itself.
												_Handler.post(new Runnable() {
													@Override
													public void run() {
														// The index advances only once the new image is
														// ready, so a tap before then still opens the URL of
														// the banner being shown.
														intAdIndex++;
														// The anti-alias call casts to BitmapDrawable; a
														// null drawable skips it and clears the banner.
														if(dwImage != null) ((BitmapDrawable)dwImage).setAntiAlias(true);
														btnADBanner.setImageDrawable(dwImage);
														bnADSwitching = false;
														// Restarts the display timing for the banner just
														// shown.
														intAdStartTime = System.currentTimeMillis();
														// 釋放原圖的記憶體
														if(adItems.size()>1) { 
															// Frees the banner that was replaced. Example: with
															// 3 items, the index goes from 4 to 5, so item 1 is
															// freed and item 2 is shown. With a single item, the
															// previous and current items are the same object, so
															// nothing is freed.
															adItems.get((intAdIndex-1) % adItems.size()).freeMemory();
														}
														// Calls logFig on the item now on screen.
														adItems.get(intAdIndex % adItems.size()).logFig();
													}
												});
											}
										});
							
							}
						}
					}

					@Override
					public void onFail(Exception ex) {
						// A failed refresh is only logged; the next tick tries again.
						if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "ADItem on Timer fail", ex);
					}
				});
			}
		}
		
	};

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the layout before initData, because initalAD adds views to llAdView, which
        // buildLayout looks up.
        buildLayout();
        initData();
        
        rat.getLogTool().logItem("section", "setting");
    }
    
	TextView txtTabCht;
	TextView txtTabEng;
	
    protected void buildLayout() {

        setContentView(R.layout.setting);
        
       // highlightTabOption comes from the tab base class.
       highlightTabOption();
       
       rat.resizeImageView(findViewById(R.id.topBannerLayout), R.drawable.topbanner);
       llAdView = (LinearLayout)findViewById(R.id.ADMODView);
	   btnADBanner = (ImageView) findViewById(R.id.ADView);
	   btnADBanner.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Uses the same modulo index as the timer; taps do nothing until a non-empty ad list
			// has arrived.
			if(adItems != null && adItems.size() > 0 && adItems.get(intAdIndex % adItems.size()) != null) {
				final ADBean currentItem = adItems.get(intAdIndex % adItems.size());
				// An strUrlMode of "BROWSER" opens the address in an external viewer; any other
				// mode shows it in a webDialog over this screen.
				if(currentItem.strUrlMode.equals("BROWSER")){
					Uri webpage = Uri.parse(currentItem.strUrl);
					Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
					_self.startActivity(webIntent);
				}else{
					Dialog ADDialog = new webDialog(_self, R.style.transparentDialogStyle, currentItem.strUrl);
					ADDialog.getWindow(); 
					// requestWindowFeature must run before the dialog's content exists, so it
					// comes before show().
					ADDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
					ADDialog.show();
				}
			}						
		}
	   });       

       txtTabCht = (TextView) findViewById(R.id.tabChi);
       txtTabEng = (TextView) findViewById(R.id.tabEng);
       
       // Only the tab for the other language gets a click listener: in zh_TW the English tab
       // switches to en_US, and otherwise the Chinese tab switches to zh_TW.
       if(rat.getCurrentLang().equals("zh_TW")){
    	   txtTabCht.setBackgroundResource(R.drawable.setting_tab1_inactive);
           txtTabEng.setBackgroundResource(R.drawable.setting_tab2_active);           
           txtTabCht.setTextColor(getResources().getColor(R.color.white));
           txtTabEng.setTextColor(getResources().getColor(R.color.black));
        	txtTabEng.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
		            rat.setCurrentLang("en_US");
		            rat.saveCurrentLanguageAsDefault();
		            
					Intent nextAct = new Intent(_self, MainActivity.class);
					// CLEAR_TOP brings an existing MainActivity to the top and removes the screens
					// above it. finish() then closes this screen, so the app rebuilds in the new
					// language.
					nextAct.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(nextAct);
					finish();
    			}
    		});
       }else{
    	   txtTabCht.setBackgroundResource(R.drawable.setting_tab1_inactive);
           txtTabEng.setBackgroundResource(R.drawable.setting_tab2_active);           
           txtTabCht.setTextColor(getResources().getColor(R.color.white));
           txtTabEng.setTextColor(getResources().getColor(R.color.black));
          
            // These last four calls decide how the tabs look in this branch: the Chinese tab
            // appears active.
            txtTabCht.setBackgroundResource(R.drawable.setting_tab1_active);
	        txtTabEng.setBackgroundResource(R.drawable.setting_tab2_inactive);
	        txtTabCht.setTextColor(getResources().getColor(R.color.black));
	        txtTabEng.setTextColor(getResources().getColor(R.color.white));
	        
	        txtTabCht.setOnClickListener(new View.OnClickListener() {			
    			@Override
    			public void onClick(View v) {
		            rat.setCurrentLang("zh_TW");
		            rat.saveCurrentLanguageAsDefault();
		            
					Intent nextAct = new Intent(_self, MainActivity.class);
					nextAct.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(nextAct);
					finish();
    			}
    		});           
       }		
	
        findViewById(R.id.btn_submitcomment).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                    	
						// ACTION_SEND with a text/html type, passed to ChooserDialog so the user
						// can pick an email client.
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.putExtra(Intent.EXTRA_SUBJECT,
								getString(R.string.submitcommet));

						String[] recipients = { "feedback@mail.example" };
						intent.putExtra(Intent.EXTRA_EMAIL, recipients);
						intent.setType("text/html");

						ChooserDialog.showEMailChooser(_self, intent,
								"Please choose email client to send");                   	
                    }
                });
        
        findViewById(R.id.btn_contactus).setOnClickListener(
        		 new View.OnClickListener() {
					
						@Override
						public void onClick(View v) {
							 	// SettingWebActivity reads the page through EXTRA_URL and appends
							 	// the imei and lang parameters itself.
							 	Intent intent = new Intent(SettingActivity.this,SettingWebActivity.class);
							 	if(rat.getCurrentLang().equals("en_US"))
						   			intent.putExtra(SettingWebActivity.EXTRA_URL,"https://m.ticketing.example/mobile/iphone/UAinfo.jsp?type=contactus");
						   		else intent.putExtra(SettingWebActivity.EXTRA_URL,"https://m.ticketing.example/mobile/iphone/UAinfo.jsp?type=contactus");
						        startActivity(intent);
						        rat.getLogTool().logItem("section", "contactus");
						}
					});        
      
        findViewById(R.id.btn_cinemarule).setOnClickListener(
       		 new View.OnClickListener() {
					
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(SettingActivity.this,SettingWebActivity.class);
				   			intent.putExtra(SettingWebActivity.EXTRA_URL,"https://m.ticketing.example/mobile/android/info.jsp?type=uarnr");
				   			startActivity(intent);
				   			rat.getLogTool().logItem("section", "cinemarule");
						}
					});           
        
        findViewById(R.id.btn_unregister).setOnClickListener(
          		 new View.OnClickListener() {					
   						@Override
   						public void onClick(View v) {
   							Intent intent = new Intent(SettingActivity.this,SettingWebActivity.class);
   							intent.putExtra(SettingWebActivity.EXTRA_URL,"https://m.ticketing.example/mobile/android/UAunregIMEI.jsp");
   							startActivity(intent);
   							rat.getLogTool().logItem("section", "unregister");
   						}
   					});      
        
        findViewById(R.id.btn_swupdate).setOnClickListener(
           		 new View.OnClickListener() {					
    						@Override
    						public void onClick(View v) {
    							// ACTION_VIEW on the store listing address, handled by whatever
    							// app the system chooses.
    							Intent intent = new Intent(Intent.ACTION_VIEW, 
    							          Uri.parse("https://market.android.com/details?id=com.evnevo.uacinemaapps"));
    							 startActivity(intent);
    							 rat.getLogTool().logItem("section", "swupdate");
    						}
    					});         
      
        findViewById(R.id.btn_disclaimer).setOnClickListener(
        		 new View.OnClickListener() {
					
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(SettingActivity.this,SettingWebActivity.class);
							if(rat.getCurrentLang().equals("en_US"))
	   							intent.putExtra(SettingWebActivity.EXTRA_URL,"https://m.ticketing.example/mobile/iphone/UAinfo.jsp?type=disclaimer");
	   						else intent.putExtra(SettingWebActivity.EXTRA_URL,"https://m.ticketing.example/mobile/iphone/UAinfo.jsp?type=disclaimer");
					        startActivity(intent);
					        rat.getLogTool().logItem("section", "disclaim");
						}
					});        
        findViewById(R.id.btn_tc).setOnClickListener(
          		 new View.OnClickListener() {
   					
   						@Override
   						public void onClick(View v) {
   							Intent intent = new Intent(SettingActivity.this,SettingWebActivity.class);
   							if(rat.getCurrentLang().equals("en_US"))
   				   				intent.putExtra(SettingWebActivity.EXTRA_URL,"https://m.ticketing.example/mobile/iphone/UAinfo.jsp?type=tnc");
   				   			else intent.putExtra(SettingWebActivity.EXTRA_URL,"https://m.ticketing.example/mobile/iphone/UAinfo.jsp?type=tnc");
   					        startActivity(intent);
   					        rat.getLogTool().logItem("section", "tnc");
   						}
   					});          
        findViewById(R.id.btn_privacy).setOnClickListener(
           		 new View.OnClickListener() {
    					
    						@Override
    						public void onClick(View v) {
    							Intent intent = new Intent(SettingActivity.this,SettingWebActivity.class);
    							if(rat.getCurrentLang().equals("en_US"))
    				   				intent.putExtra(SettingWebActivity.EXTRA_URL,"https://m.ticketing.example/mobile/iphone/UAinfo.jsp?type=privacy");
    				   			else intent.putExtra(SettingWebActivity.EXTRA_URL,"https://m.ticketing.example/mobile/iphone/UAinfo.jsp?type=privacy");
    					         
    					        startActivity(intent);
    					        rat.getLogTool().logItem("section", "privacy");
    						}
    					});        
         findViewById(R.id.btn_faq).setOnClickListener(
           		 new View.OnClickListener() {
    						@Override
    						public void onClick(View v) {
    							Intent intent = new Intent(SettingActivity.this,SettingWebActivity.class);
    							 if(rat.getCurrentLang().equals("en_US"))
    		   				   		 intent.putExtra(SettingWebActivity.EXTRA_URL,"https://m.ticketing.example/mobile/iphone/UAinfo.jsp?type=faq"); 
    		   				 	 else intent.putExtra(SettingWebActivity.EXTRA_URL,"https://m.ticketing.example/mobile/iphone/UAinfo.jsp?type=faq");
    					        startActivity(intent);
    					        rat.getLogTool().logItem("section", "faq");
    						}
    					});        
      
    }
    
    
    
    protected void initData() {
    	// getData's boolean return value is stored as the in-progress marker for this request.
    	isCalling[1] = rat.getADSourceTaker().getData(new BasicCallBack<Map<String,String>>(){
			@Override
			public void recivedData(Map<String,String> inputData) {
				isCalling[1] = false;
				isCalled[1] = true;
				mpAD = inputData;
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName() , "ADSource got: " + mpAD.get("ADSOURCE"));
				// Ads start only after the source map is known, because initalAD branches on its
				// ADSOURCE value.
				if(isCalled[1]) initalAD();
			}

			@Override
			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName() , "AD fail", ex);
				// Maps the failure type to a message resource, falling back to the unknown-error
				// text; in debug builds a CLAPIException shows its own message.
				String errMsg = getResources().getString(R.string.error_unknown);
				if(ex instanceof SocketTimeoutException){
					errMsg = getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof UnknownHostException){
					errMsg = getResources().getString(R.string.error_no_network);
				}else if(ex instanceof SocketException){
					errMsg = getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof HttpHostConnectException){
					errMsg = getResources().getString(R.string.error_server_maintain);
				}else if(ex instanceof CLAPIException){
					errMsg = getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG) errMsg = ex.getMessage();
				}
			}			
    	});
    }
    
    public void initalAD() {
    	// Once the screen closes, onDestroy cancels the timer, which then takes no task.
    	if (isFinishing()) return;

	    	ViewGroup.LayoutParams viewParam = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    	
	        // ADSOURCE selects the ad system: ADMOB, MTELAD or PIXELAD, with any other value
	        // falling through to the final branch.
	        String strADSource = mpAD.get("ADSOURCE");
	        
	    	if(strADSource.equals("ADMOB")) {	    		

	    		
	    		// The AdView is created and attached inside a runnable posted to _Handler.
	    		_Handler.post(new Runnable(){

					@Override
					public void run() {
						// 啟動admob
						String strADMODKey = mpAD.get("ADPARAM");						
						ViewGroup.LayoutParams viewParam = new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						// ADPARAM is passed to AdView as the AdMob key.
						adView = new AdView(SettingActivity.this, AdSize.BANNER, strADMODKey);
						llAdView.addView(adView ,viewParam);
						// Load the advertisement with an ad network requested.
						adView.loadAd(new AdRequest());
					}
	    			
	    		});
	    	}else if(strADSource.equals("MTELAD")) {
	    		// 啟動 ADItem Timer
    			adFlipperTimer.scheduleAtFixedRate(adFlipperTimeTask, 0, ADTIMER_PERIOD);
	    	}else if(strADSource.equals("PIXELAD")) {
	    		String strPixelKey = mpAD.get("ADPARAM");
	    		// Get a reference to the AdControl. 
		        AdControl adControl=(AdControl) findViewById(R.id.adControl);
		        // The completion listener only writes a debug log line.
		        AdControl.OnAdCompletedListener oncomplete = new AdControl.OnAdCompletedListener() { 
		        	
		            @Override
		            public void OnAdCompleted() {
		              Log.d("AdControl test","Loaded!");
		            }
		        }; 
		
		        adControl.setOnAdCompletedListener(oncomplete);		        
		        // For PIXELAD, ADPARAM is passed to the control as its SID.
		        adControl.setSID(strPixelKey);
	    		
	    	}else {
    			// Unknown sources fall back to the same rotating banner as MTELAD; a delay of 0
    			// means the first tick runs at once.
    			adFlipperTimer.scheduleAtFixedRate(adFlipperTimeTask, 0, ADTIMER_PERIOD);
	    	}
			
    }  

    @Override
    public void onDestroy() {
      // Destroy the contained ad view to keep any processing from running.
      if (adView != null) {
        // adView exists only when the ADMOB branch ran.
        adView.destroy();
      }
      // 取消 ADItem Run
      adFlipperTimer.cancel();
      // Cancelling the timer stops further ticks; cancelling the task as well stops it even if it
      // was scheduled.
      adFlipperTimeTask.cancel();
      // 釋放資源
      rat.getADTaker().freeMemory();
      // The superclass teardown runs last, after the ad resources have been released.
      super.onDestroy();
    }    
	   
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	// Unfreezes rotation when the screen becomes visible again.
    	bnFreezeAD = false;
    }

    @Override
    protected void onResume() {
    	super.onResume();

    	bnFreezeAD = false;
    }

    @Override
    protected void onPause() {
    	super.onPause();

    	// Freezes rotation so no banner downloads happen while the screen is paused.
    	bnFreezeAD = true;
    }
    
}
