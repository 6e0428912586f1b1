/*
 * Shows one cinema's screenings: it fetches venue data, film groups, show times and the ad source
 * in parallel, then builds a date strip and a list of film groups with tappable time buttons. The
 * first three downloads each set a flag in isCalled, and whichever finishes last calls
 * completedDownload. That method builds dateList and displayDateList and picks strTargetDate, then
 * posts UI work that runs processTargetDateData and loadScheduleData. Picking a date in the
 * gallery reruns that same pair for the new date. The ad source download separately starts one of
 * several ad displays, including a timer that rotates banner images.
 */
package com.evnevo.uacinemaapps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.evnevo.AndroidApp.AD.ADBean;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.Beans.MiscellaneousBean;
import com.evnevo.CityLine.Beans.ShowBean;
import com.evnevo.CityLine.Beans.ShowGroupBean;
import com.evnevo.CityLine.Beans.ShowGroupList;
import com.evnevo.CityLine.Beans.VenueBean;
import com.evnevo.CityLine.CLAPIException;
import com.evnevo.uacinemaapps.taker.ShowGroupTaker2;
import com.nuthon.pixelad.AdControl;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.conn.HttpHostConnectException;

public class CinemaActivity extends _AbstractTabActivity {

	/**
	 * Intent extra keys read in onCreate; EXTRA_VENUEID is also passed on to the map screen.
	 */
	public static final String EXTRA_VENUEID = "VENUEID";
	public static final String EXTRA_DATE = "DATE";
	/**
	 * Formats the short labels shown in the date gallery. onCreate rebuilds it with the app's
	 * current locale.
	 */
	private SimpleDateFormat datedaysdf = new SimpleDateFormat("dd/MM(E)");
	/**
	 * Formats the full dates in the early-morning warning dialog. onCreate swaps in a different
	 * pattern for zh_TW.
	 */
	private SimpleDateFormat datedaysdf2 = new SimpleDateFormat("MMM dd (E)");
	
	/**
	 * Formats the show time inside the early-morning dialog: 24-hour for zh_TW, 12-hour with AM/PM
	 * otherwise.
	 */
	private SimpleDateFormat showSdf2 = new SimpleDateFormat("hh:mm aaa");
	/**
	 * Key format for every date string compared in this class (dateList, strTargetDate, the
	 * EXTRA_DATE extra). Because yyyy-MM-dd strings sort in date order, Collections.sort on
	 * dateList puts them in calendar order.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * 24-hour label written on each time button, e.g. a 21:15 show reads "21:15".
	 */
	private static final SimpleDateFormat showSdf = new SimpleDateFormat("HH:mm");
	
	LinearLayout lytShowGroupList;
	List<ShowGroupBean> showGroupList;
	
	VenueBean venueBean;
	Gallery glyDateList;
	List<String> dateList;
	List<String> displayDateList;
	List<ShowBean> showList;
	TextView txtBackBtn;
	RelativeLayout rldateListRelativeLayout;
	
	TextView txtCinemaName;
	
	List<VenueBean> venueList;
	MiscellaneousBean miscBean;
	ShowGroupBean showGroupBean;
	
	/**
	 * Groups having at least one show on strTargetDate, rebuilt by processTargetDateData and drawn
	 * by loadScheduleData.
	 */
	List<ShowGroupBean> currentDateShowGroupList;
	/**
	 * Maps a show group id to that group's shows on strTargetDate, sorted by start time.
	 */
	Map<String, List<ShowBean>> currentDateShowTimeList;
	
	LinearLayout llAdView;
	ImageView btnADBanner;
	private AdView adView;
    
	/**
	 * Slots are 0 misc data, 1 show groups, 2 shows and 3 ad source. Only slots 0 to 2 gate
	 * completedDownload.
	 */
	private boolean[] isCalling = new boolean[4];
    private boolean[] isCalled = new boolean[4];
    
    Calendar dtTargetDate = Calendar.getInstance();
    String strTargetDate = sdf.format(dtTargetDate.getTime());
	String strVenueId = "";
	
	/**
	 * Ad settings read by initalAD: key "ADSOURCE" picks the ad type and "ADPARAM" carries its key
	 * or id.
	 */
	Map<String,String> mpAD = new HashMap<String,String>();
	List<ADBean> adItems = new ArrayList<ADBean>();
  
	/**
	 * Set in onPause and cleared in onStart and onResume. While true, each timer tick does
	 * nothing, so banners stop rotating.
	 */
	protected boolean bnFreezeAD = false;
	/**
	 * Time the current banner went up. It is 0 at start and after a failed download, so the next
	 * tick switches right away.
	 */
	protected long intAdStartTime = 0;
	/**
	 * Counts banner switches. The banner on screen is adItems[intAdIndex % size] and the next one
	 * is (intAdIndex + 1) % size.
	 */
	protected int intAdIndex = 0;
	protected boolean bnADSwitching = false;	// Prevent change ad too quickly
	protected static final int ADTIMER_PERIOD = 1000;
	
	/**
	 * Fires adFlipperTimeTask every ADTIMER_PERIOD ms once initalAD schedules it. The task runs on
	 * the timer's thread, so view changes go through _Handler.
	 */
	protected Timer adFlipperTimer = new Timer();
	/**
	 * On each tick, decides whether the current banner has run its time and, if so, downloads the
	 * next one. The image is only swapped on the handler thread once it arrives.
	 */
	protected TimerTask adFlipperTimeTask = new TimerTask() {
		@Override
		public void run() {
			// bnADSwitching stays true from the start of a download until it succeeds or fails, so
			// later ticks can't start a second download meanwhile.
			if(bnADSwitching == false && !bnFreezeAD) {
				rat.getADTaker().getData(new BasicCallBack<List<ADBean>>(){
					@Override
					public void recivedData(List<ADBean> items) {
						
						adItems = items;
						// A null or empty ad list leaves the current banner as it is.
						if(adItems == null || adItems.size() <= 0) {
							return;
						}						
						final long intTimeDiff = System.currentTimeMillis() - intAdStartTime;
						// The banner stays while its intTiming is at least the elapsed ms.
						// Example: intTiming 5000 and 3000 ms elapsed keeps it; at 5001 ms the
						// switch starts. With intAdStartTime at 0 the elapsed value is the full
						// epoch time, so the first tick switches unless intTiming exceeds that.
						if(adItems.get(intAdIndex % adItems.size()).intTiming >= intTimeDiff) {
							return;
						}
						
						// Set before the asynchronous download. Every path that follows clears it,
						// in onFail or in the posted runnable.
						bnADSwitching = true;
						
						// Example: with 3 items and intAdIndex 4, the shown item is 4 % 3 = 1 and
						// the one fetched is 5 % 3 = 2.
						final ADBean currentItem =  adItems.get((intAdIndex + 1) % adItems.size());
						currentItem.downloadBanner(rat,new BasicCallBack<Drawable>(){
							
							@Override
							public void onFail(Exception ex) {
								Log.d(getClass().getName(),
										"Fail to download image",ex);
								// intAdIndex is not advanced here and the start time is reset to
								// 0, so the next tick retries the same next item at once.
								bnADSwitching = false;
								intAdStartTime = 0;
							}

							@Override
							public void recivedData(Drawable dwImage) {
								// Copied into a final local so the anonymous Runnable can use it.
								final Drawable dwImage2 = dwImage;
								_Handler.post(new Runnable(){
									@Override
									public void run() {
										// Advancing the index first makes intAdIndex % size point
										// at the image being shown, matching the click handler and
										// logFig below.
										intAdIndex ++;
										if(dwImage2 != null) {
											((BitmapDrawable)dwImage2).setAntiAlias(true);
										}
										btnADBanner.setImageDrawable(dwImage2);
										bnADSwitching = false;
										intAdStartTime = System.currentTimeMillis();
										// Frees the banner that was just replaced, at (intAdIndex
										// - 1) % size. With a single item, old and new are the
										// same entry, so nothing is freed.
										if(adItems.size() > 1) {
											adItems.get((intAdIndex - 1) % adItems.size()).freeMemory();
										}
										
										adItems.get(intAdIndex % adItems.size()).logFig();	// log shown image
									}});
							}});
					}

					@Override
					public void onFail(Exception ex) {
						if(_AbstractResourceTaker.ISDEBUG) {
							Log.d(getClass().getName(),
								"ADItem on Timer fail",ex);
						}
					}});
			}
		}
	};
	
	// this variable is controlling the behavior of ShowGroup when load ShowData
	// if showGroup shown means this show group still in "show" state
	// this list is being update when user click on shown group ( shown -> hidden "OR" hidden -> shown)
	private List<String> openedShowGroupIdList = new ArrayList<String>();

    /**
     * Reads the venue id and an optional start date, chooses date formats for the current
     * language, then builds the views before initData starts the downloads.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        // Rebuilt here because the field initializer runs before the current locale is available.
        datedaysdf = new SimpleDateFormat("dd/MM(E)",rat.getCurrentLocale());

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            this.strVenueId = extras.getString(EXTRA_VENUEID);
            rat.getLogTool().logItem("cinema", strVenueId);	//LOG_cinemaId
            
            if(ResourceTaker.ISDEBUG) 
            	Log.d(this.getClass().getName(), "get venue id: " + strVenueId);
            
            // A yyyy-MM-dd date that parses becomes the preferred date. A bad one is logged and
            // today, set by the field initializer, stays in place.
            if(extras.getString(EXTRA_DATE) != null) {
            	try {
					this.dtTargetDate.setTime(sdf.parse(extras.getString(EXTRA_DATE)));
					this.strTargetDate = sdf.format(dtTargetDate.getTime());
				} catch (ParseException e) {
	            	if(ResourceTaker.ISDEBUG) 
	                	Log.d(this.getClass().getName(), "Invalid Date parameter: " + extras.getString(EXTRA_DATE));
				}
            }
        }
        
        // zh_TW takes its formats from rat, including a month/day pattern with Chinese characters.
        // The else branch uses the current locale with a 12-hour clock.
        if (rat.getCurrentLang().equals("zh_TW"))
		{
        	datedaysdf = rat.getSimpleDateFormatLocale(rat.getCurrentLang(),"dd/MM(E)");
        	datedaysdf2 = rat.getSimpleDateFormatLocale2(rat.getCurrentLang(),"MM\u6708dd\u65e5 (E)");
        	showSdf2 = new SimpleDateFormat("HH:mm");
            
            if(ResourceTaker.ISDEBUG) {
            	Log.d(this.getClass().getName(), "Use Custom DateFormatSymbol...");    
            }
		}
        else
        {
        	showSdf2 = new SimpleDateFormat("hh:mm aaa",rat.getCurrentLocale());
        	
        	if(ResourceTaker.ISDEBUG) {
        		Log.d(this.getClass().getName(), "Use Default DateFormatSymbol...");    
        	}
        }
      
        // buildLayout must run first: the download callbacks write into views it looks up.
        buildLayout();     
        initData();
       
    	rat.getLogTool().logItem("section", "cinemalist");
    }    
    
	/**
	 * Inflates the screen and wires the back, location, date gallery and ad banner controls.
	 */
	protected void buildLayout() {
		setContentView(R.layout.cinema);
		hideTabOption();
		// resize the top banner
		rat.resizeImageView(findViewById(R.id.topBannerLayout),R.drawable.topbanner);
		
		txtBackBtn = (TextView)findViewById(R.id.btn_back);
		rldateListRelativeLayout = (RelativeLayout) findViewById(R.id.dateListRelativeLayout);
		
		txtCinemaName = (TextView)findViewById(R.id.textCinemaName);
		lytShowGroupList = (LinearLayout)findViewById(R.id.showgrouplist);
		
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}});
		
		// Opens the map screen for this venue, passing the same venue id extra.
		findViewById(R.id.butLocation).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(CinemaActivity.this, CinemaMapActivity.class);
				i.putExtra(EXTRA_VENUEID, strVenueId);
				startActivity(i);
			}
		});
		
		// Selecting a date sets strTargetDate from dateList at the same position. Gallery
		// positions therefore have to line up with dateList indexes.
		glyDateList = (Gallery) findViewById(R.id.galleryDateList);
		glyDateList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView,
					int position, long id) {

				try {
					// When there are no dates, the gallery shows a single placeholder label for
					// today while dateList is empty. Selecting it returns here and leaves the
					// schedule as it is.
					if(dateList.size() <= position)
						return;
					
					strTargetDate = dateList.get(position);
					dtTargetDate.setTime(sdf.parse(strTargetDate));
					
					// Regrouping and redrawing for the new date are posted to _Handler rather than
					// done inside the listener.
					_Handler.post(
            		new Runnable() {
						@Override
						public void run() {
							processTargetDateData();
							loadScheduleData();
							
							dismissLoading();
						}});
					
				} catch (ParseException e) {}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}});
		
		llAdView = (LinearLayout) findViewById(R.id.ADMODView);
		
		btnADBanner = (ImageView) findViewById(R.id.ADView);
		// Acts on the banner now shown, adItems[intAdIndex % size]. The "BROWSER" mode opens the
		// URL in an external app; any other mode shows it in a webDialog inside the app.
		btnADBanner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(adItems != null && adItems.size() > 0) {
					final ADBean adBean = adItems.get(intAdIndex % adItems.size());
					if(adBean != null) {
						if (adBean.strUrlMode.equals("BROWSER"))  
						{
							Uri uri = Uri.parse(adBean.strUrl);
							Intent i = new Intent(Intent.ACTION_VIEW, uri);					
							_self.startActivity(i);
						}
						else
						{
							Dialog ADDialog = new webDialog(_self,R.style.transparentDialogStyle ,adBean.strUrl);
							ADDialog.getWindow();
							ADDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							ADDialog.show();
						}
					}
				}
			}
		});
	}
	
	/**
	 * Shows a cancellable loading dialog and starts four downloads. Each of the first three
	 * callbacks sets its isCalled slot and calls completedDownload once slots 0 to 2 are all set.
	 * Any of those three failing shows an error dialog whose cancel closes the screen. Always
	 * returns true.
	 */
	protected boolean initData () 
	{
		showLoading(getResources().getString(R.string.loading_win_title),getResources().getString(R.string.loading_msg_downloadserver),
				new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}});
		
		 //Request MISCII
        isCalling[0] = (rat.getMiscTaker().getData(new BasicCallBack<MiscellaneousBean>(){
			@Override
			public void recivedData(MiscellaneousBean misc) {
				if(_AbstractResourceTaker.ISDEBUG) 
		        	Log.d(this.getClass().getName(), "MiscItem got");
				
				isCalling[0] = false;
				isCalled[0] = true; 
				miscBean = misc;
				
				// Both loadCinemaData and completedDownload's work are posted to _Handler. This
				// callback posts loadCinemaData before it can call completedDownload, so
				// loadCinemaData is always queued first, and venueBean is ready before
				// loadScheduleData checks it.
				_Handler.post(new Runnable(){
					@Override
					public void run() {
						loadCinemaData();
					}});
					
				if(isCalled[0] && isCalled[1] && isCalled[2]){
					completedDownload();
				}
			}

			@Override
			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG) 
		        	Log.d(this.getClass().getName(), "MiscItem fail",ex);
				
				String strMessage = getResources().getString(R.string.error_unknown);
				// Maps the exception to a message; the instanceof checks run in order and the
				// first match wins. Anything unmatched keeps the unknown-error text.
				if (ex instanceof SocketTimeoutException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				} else if (ex instanceof UnknownHostException) {
					strMessage = getResources().getString(R.string.error_no_network);
				} else if (ex instanceof SocketException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				} else if (ex instanceof HttpHostConnectException) {
					strMessage = getResources().getString(R.string.error_server_maintain);
				} 				
				
				showError("",strMessage,
						new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}});
			}}));
		 
        isCalling[1] = (rat.getShowGroupTaker().getData(new BasicCallBack<ShowGroupList>(){
			@Override
			public void recivedData(ShowGroupList groups) {
				if(_AbstractResourceTaker.ISDEBUG) 
		        	Log.d(this.getClass().getName(), "ShowGroupItem got");
				
				isCalling[1] = false;
				isCalled[1] = true;
				
				Date dtNow = new Date();
				List<ShowGroupBean> newList = new ArrayList<ShowGroupBean>();
				// Copies the groups into a new list. Only groups whose strAvailable is exactly "N"
				// are dropped; a null strAvailable is kept.
				for(ShowGroupBean sgb: groups) {
					if(!sgb.dtViewEndDateTime.after(dtNow)) {
						
					}
					if(sgb.strAvailable != null && sgb.strAvailable.equals("N")) {
						continue;
					}
					newList.add(sgb);
				}
				showGroupList = newList;
				
				if(isCalled[0] && isCalled[1] && isCalled[2]){
					completedDownload();
				}
			}

			@Override
			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG) 
		        	Log.d(this.getClass().getName(), "ShowGroupItem fail",ex);
				
				String strMessage = getResources().getString(R.string.error_unknown);
				if (ex instanceof SocketTimeoutException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				} else if (ex instanceof UnknownHostException) {
					strMessage = getResources().getString(R.string.error_no_network);
				} else if (ex instanceof SocketException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				} else if (ex instanceof HttpHostConnectException) {
					strMessage = getResources().getString(R.string.error_server_maintain);
				} 	
				
				showError("",strMessage,
						new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}});
			}}));
        
        isCalling[2] = rat.getShowTaker().getData(new BasicCallBack<List<ShowBean>>(){
			@Override
			public void recivedData(List<ShowBean> shows) 
			{
				try
				{
					// The date lists are created here, before isCalled[2] is set.
					// completedDownload can only run after this, so the lists are never null by
					// the time it runs.
					showList = shows;
					dateList = new ArrayList<String>();
					displayDateList = new ArrayList<String>();

					// Switches the dialog text to "processing". The dialog stays open until
					// completedDownload's posted runnable dismisses it.
					showLoading(getResources().getString(R.string.loading_win_title),getResources().getString(R.string.loading_msg_processing),
							new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}});
					
					isCalling[2] = false;
					isCalled[2] = true;
					
					if(isCalled[0] && isCalled[1] && isCalled[2]){
						completedDownload();
					}
				}
				catch(Exception ex)
				{
					if(_AbstractResourceTaker.ISDEBUG)
			        	Log.d(this.getClass().getName(), "ShowGroupItem fail",ex);
					
					// The same mapping as the other failures, plus CLAPIException. In debug builds
					// that case shows the exception's own message instead.
					String strMessage = getResources().getString(R.string.error_unknown);
					if (ex instanceof SocketTimeoutException) {
						strMessage = getResources().getString(R.string.error_network_timeout);
					} else if (ex instanceof UnknownHostException) {
						strMessage = getResources().getString(R.string.error_no_network);
					} else if (ex instanceof SocketException) {
						strMessage = getResources().getString(R.string.error_network_timeout);
					} else if (ex instanceof HttpHostConnectException) {
						strMessage = getResources().getString(R.string.error_server_maintain);
					} else if (ex instanceof CLAPIException) {
						strMessage = getResources().getString(R.string.error_server_maintain);
						
						if(ResourceTaker.ISDEBUG) {
							strMessage = ex.getMessage();
						}
					} 
					
					showError("",strMessage,
							new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}});
				}
			}

			@Override
			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG)
		        	Log.d(this.getClass().getName(), "ShowGroupItem fail",ex);
				
				String strMessage = getResources().getString(R.string.error_unknown);
				if (ex instanceof SocketTimeoutException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				} else if (ex instanceof UnknownHostException) {
					strMessage = getResources().getString(R.string.error_no_network);
				} else if (ex instanceof SocketException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				} else if (ex instanceof HttpHostConnectException) {
					strMessage = getResources().getString(R.string.error_server_maintain);
				} 	
				
				showError("",strMessage,
						new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}});
			}
        }, null, strVenueId);
        
        
        // The ad source is not part of the three-way wait. It starts the ads by itself as soon as
        // it arrives. On failure a message is built, but no dialog is shown.
        isCalling[3] = rat.getADSourceTaker().getData(new BasicCallBack<Map<String, String>>(){
			@Override
			public void recivedData(Map<String, String> adSources) {

				
				isCalling[3] = false;
				isCalled[3] = true;
				mpAD = adSources;
				
				if(isCalled[3]){
					initalAD();
				}
			}

			@Override
			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG) 
		        	Log.d(this.getClass().getName(), "ADSource fail",ex);
				
				String strMessage = getResources().getString(R.string.error_unknown);
				if (ex instanceof SocketTimeoutException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				} else if (ex instanceof UnknownHostException) {
					strMessage = getResources().getString(R.string.error_no_network);
				} else if (ex instanceof SocketException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				} else if (ex instanceof HttpHostConnectException) {
					strMessage = getResources().getString(R.string.error_server_maintain);
				} else if (ex instanceof CLAPIException) {
					strMessage = getResources().getString(R.string.error_server_maintain);
					
					if(ResourceTaker.ISDEBUG) {
						strMessage = ex.getMessage();
					}
				} 	
				
			}}
			);
        
        return true;
	}

	/**
	 * Runs once slots 0 to 2 are all set. It collects the selectable dates, keeps or replaces
	 * strTargetDate, then posts the gallery setup and first schedule draw to _Handler.
	 */
	private void completedDownload() {
		// check date list and display date list
		if((showGroupList != null) && (showGroupList.size() > 0)) { // Show Group List
	    	// A date is kept only when a show belongs to a listed group and its sales window
	    	// contains the current time. Shows of dropped groups add no dates.
	    	for(ShowGroupBean sgb : showGroupList) {	// ShowGroup
	    		String strSBBID = sgb.strId;
	    		if(showList != null && showList.size() > 0) {	
       	 			for(ShowBean sb : showList) {	// Show Time
       	 				String showGroupId = sb.strShowGroupId;
       	 				if(strSBBID.equals(showGroupId)) {
       	 					String strDateStr = sdf.format(sb.dtShowDateTime);		//YYYY MM DD
   		 					String strDisplayDate = datedaysdf.format(sb.dtShowDateTime);		//mm/dd Sat
   		 					Date dtShowStartDate = sb.dtSalesStartDateTime;
   		 					Date dtShowEndDate = sb.dtSalesEndDateTime;
   		 					Date dtnow = new Date();
   		 					
   		 					// Both ends are exclusive: a show whose sales start exactly now is
   		 					// skipped.
   		 					if(dtShowStartDate.before(dtnow) && dtShowEndDate.after(dtnow)) {
   		 						if(!dateList.contains(strDateStr)) {
   		 							dateList.add(strDateStr);
   		 						}	
   		 					}
       	 				}
       	 			}
	    		}
	    	}

	    	// sorting the date list
	    	Collections.sort(dateList);
	    	// Builds the gallery labels in the same sorted order as dateList. A label already
	    	// present is skipped; that would shift positions against dateList.
	    	for(String strDateList : dateList) {
	    		Date dtDisplayDate; 
	    		try {
					dtDisplayDate = sdf.parse(strDateList);
					String strDisplayDate = datedaysdf.format(dtDisplayDate);
		    		if(!displayDateList.contains(strDisplayDate)) {
		    			displayDateList.add(strDisplayDate);
	    			}
				} catch (ParseException e) {}	    		
	    	}
	    	// If the requested date has no bookable shows, the earliest listed date is used.
	    	// Example: asking for 2020-05-03 when dateList is [2020-05-04, 2020-05-05] selects
	    	// 2020-05-04.
	    	if(!dateList.contains(strTargetDate) && dateList.size() > 0) {
	    		strTargetDate = dateList.get(0);
	    		try {
					dtTargetDate.setTime(sdf.parse(strTargetDate));
				} catch (ParseException e) {}
	    	}
	    	
	    	System.gc();
		}
		
		_Handler.post(
			new Runnable() {
				@Override
				public void run() {
					// With no dates, a label for today is added so the gallery is never empty.
					if(displayDateList.size() < 1)
					{
						String strDisplayDate = datedaysdf.format(new Date());
						displayDateList.add(strDisplayDate);
					}
						
					// Each label is shown with the R.id.textDate view inside
					// R.layout.moviedetaildateitem.
					ArrayAdapter<String> dateAdapter = new ArrayAdapter<String>(CinemaActivity.this,
							R.layout.moviedetaildateitem, R.id.textDate, displayDateList);
					glyDateList.setAdapter(dateAdapter);
					// The gallery starts at the target date, so its first selection keeps it.
					glyDateList.setSelection(Math.max(0, dateList.indexOf(strTargetDate)));
					
					processTargetDateData(); // call this func to initialize the default array
					loadScheduleData();
					rldateListRelativeLayout.setVisibility(View.VISIBLE);
					dismissLoading();
				}});
	}
	
	/**
	 * Regroups shows for strTargetDate into currentDateShowGroupList and currentDateShowTimeList.
	 * If either download list is null or empty, it leaves both untouched.
	 */
	private void processTargetDateData() {
		// collect the show groups and their show timings of the selected target date
		
		// Only process when there are show group and show timing
		if(showList != null && showList.size() > 0 && showGroupList != null && showGroupList.size() > 0) {
			List<String> showGroupIdList = new ArrayList<String>();
			currentDateShowGroupList = new ArrayList<ShowGroupBean>();
			currentDateShowTimeList = new HashMap<String, List<ShowBean>>();
    		
	    	// Shows are matched by their yyyy-MM-dd string, so every time on that calendar day
	    	// counts, including early-morning ones.
	    	for(ShowBean sb : showList) {	// showlist
	    		String strDateStr = sdf.format(sb.dtShowDateTime);		//YYYY MM DD
	    		if(strTargetDate.equals(strDateStr)) {
	    			// get-then-put builds one list per group id. A show whose group is not in
	    			// showGroupList still gets a list here, but no header is ever drawn for it.
	    			List<ShowBean> timingList = currentDateShowTimeList.get(sb.strShowGroupId);
	    			if(timingList == null) {
	    				timingList = new ArrayList<ShowBean>();
	    			}
	    			timingList.add(sb);
	    			currentDateShowTimeList.put(sb.strShowGroupId, timingList);
	    			
	    			// showGroupIdList stops the same group from being added twice when it has
	    			// several shows that day.
	    			if(!showGroupIdList.contains(sb.strShowGroupId)) {
	    				for(ShowGroupBean sgb : showGroupList) {
	    					if(sgb.strId.equals(sb.strShowGroupId)) {
	    						currentDateShowGroupList.add(sgb);
	    						showGroupIdList.add(sgb.strId);
	    						
	    						// Default open all
	    						openedShowGroupIdList.add(sgb.strId);
	    						
	    						break;
	    					}
	    				}
	    			}
	    		}
	    	}

	    	// sort the showGroup & time
	    	Collections.sort(currentDateShowGroupList, 
	    			new ShowGroupTaker2.showGoroupComparator());
	    	// Each group's times end up in ascending start order (CompareShowTime).
	    	for(List<ShowBean> timingList : currentDateShowTimeList.values()) {
	    		Collections.sort(timingList, new CompareShowTime());
	    	}

			if(_AbstractResourceTaker.ISDEBUG) {
				Log.d(this.getClass().getName(), "currentDateShowTimeList size:" + currentDateShowTimeList.size());
			}
		}
	}
	
	/**
	 * Finds the venue matching strVenueId in the misc data and puts its name in the header. If
	 * several match, the last one wins; if none match, venueBean stays null and loadScheduleData
	 * draws nothing.
	 */
	private void loadCinemaData() {
		List<VenueBean> venueList = miscBean.venueList;
		for (VenueBean vb : venueList) {
			if(vb.strId.equals(strVenueId))
				venueBean = vb;
		}

		if(venueBean != null) // this cinema bean can be get for the selected venue
		{
			if(_AbstractResourceTaker.ISDEBUG) {
				Log.d(this.getClass().getName(), venueBean.strName_eng);
			}
			
			txtCinemaName.setText( rat.getCurrentLang().equals("zh_TW")?venueBean.strName_tc:venueBean.strName_eng );
			
			// Long names shrink the header text by 3 px: more than 17 characters for zh_TW, more
			// than 25 for en_US.
			if(venueBean.strName_tc.length() > 17 && rat.getCurrentLang().equals("zh_TW"))
				txtCinemaName.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, txtCinemaName.getTextSize() - 3);
			if(venueBean.strName_eng.length() > 25 && rat.getCurrentLang().equals("en_US"))
				txtCinemaName.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, txtCinemaName.getTextSize() - 3);
		}
	}
	
	/**
	 * Rebuilds lytShowGroupList for the target date: one header and one block of time rows per
	 * group, or a single "no movie" header when there is nothing to show.
	 */
	private void loadScheduleData() {
		if(venueBean == null) { 
			return;
		}
		
		if(showList != null && showList.size() > 0 && currentDateShowGroupList != null && currentDateShowGroupList.size() > 0) {
			lytShowGroupList.removeAllViews();
			
			// Names longer than 10 characters for zh_TW, or 34 for en_US, shrink by 3 px. The film
			// category "III" shows an extra icon.
			for(ShowGroupBean sgb: currentDateShowGroupList) {
				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				final View showGroupHeader = layoutInflater.inflate(R.layout.moviedetailvenueheader,null);
				final String strShowGroupId = sgb.strId;
				// Adding the id here means the contains check at the end of this loop always finds
				// it, so every group is drawn expanded on each rebuild.
				openedShowGroupIdList.add(strShowGroupId);
				final ImageView venueBtn = (ImageView)showGroupHeader.findViewById(R.id.opencinemasch);	
					
				final LinearLayout venueTiming = new LinearLayout(this);
				
				final ImageView imgClassThree = (ImageView)showGroupHeader.findViewById(R.id.imageClassThree);
				
				venueTiming.setOrientation(LinearLayout.VERTICAL);
				String strRate = sgb.strFilmCategory_eng;
				imgClassThree.setVisibility(strRate.equals("III") ? View.VISIBLE : View.GONE);
				TextView txtshowGroupName = (TextView) showGroupHeader.findViewById(R.id.cinamaname);
				txtshowGroupName.setText( rat.getCurrentLang().equals("zh_TW")?sgb.strName_tc:sgb.strName_eng );
				
				if(sgb.strName_tc.length() > 10 && rat.getCurrentLang().equals("zh_TW"))
				{
					txtshowGroupName.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, txtshowGroupName.getTextSize() - 3);
				}
				else if(sgb.strName_eng.length() > 34 && rat.getCurrentLang().equals("en_US"))
				{
					txtshowGroupName.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, txtshowGroupName.getTextSize() - 3);
				}
				
				    // Tapping a header toggles its time rows and icon and records the open or
				    // closed state in openedShowGroupIdList.
				    showGroupHeader.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// toggle the timing list of this show group
						if(venueTiming.getVisibility() == View.VISIBLE ) {
							openedShowGroupIdList.remove(strShowGroupId);
							venueTiming.setVisibility(View.GONE);
							venueBtn.setImageResource(R.drawable.btn_close);
						} else {
							openedShowGroupIdList.add(strShowGroupId);
							venueTiming.setVisibility(View.VISIBLE);
							venueBtn.setImageResource(R.drawable.btn_expand);
						}
					}
				});
				
				lytShowGroupList.addView(showGroupHeader, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				
				
				// Times are placed in rows of intViewSize cells. A row is attached when it fills
				// up or after the last show, then a fresh row is inflated.
				int intShowIndex = 0;
				
				View view1 =  layoutInflater.inflate(R.layout.moviedetailvenueline,null);
				// The cell count is detected from the layout by probing textTiming7 down to
				// textTiming4, so layout variants with 4 to 7 cells work. Fewer than 4 throws.
				int intViewSize = 7;
				TextView [] viewList = null;
				
				if(view1.findViewById(R.id.textTiming7) != null) {
					intViewSize = 7;
				} else if(view1.findViewById(R.id.textTiming6) != null) {
					intViewSize = 6;
				} else if(view1.findViewById(R.id.textTiming5) != null) {
					intViewSize = 5;
				} else if(view1.findViewById(R.id.textTiming4) != null) {
					intViewSize = 4;
				} else {
					throw new RuntimeException("moviedetailvenueline is invalid");
				}
				
				viewList = this.getTextViewList(view1, intViewSize);
				
				List<ShowBean> showBeanList = currentDateShowTimeList.get(sgb.strId);
				if(showBeanList != null)
				for(final ShowBean sb: showBeanList) 
				{
					// Example with 7 cells and 9 shows: shows 1 to 7 fill row one, which is
					// attached at intShowIndex 7. Shows 8 and 9 use cells 0 and 1 of row two,
					// attached at 9. Cells never reached keep their layout defaults.
					TextView curTextView = viewList[intShowIndex % intViewSize];
					curTextView.setBackgroundResource(R.drawable.ticket_white);
					curTextView.setText(showSdf.format(sb.dtShowDateTime));
					curTextView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) 
						{
							GregorianCalendar gcCal = new GregorianCalendar();
							Date dtShowTime = sb.dtShowDateTime;  
							gcCal.setTime(dtShowTime);
							
							// Shows starting at 06:00 or later open the detail screen directly.
							// Earlier ones first ask for confirmation, since they belong to the
							// next calendar day.
							if(gcCal.get(GregorianCalendar.HOUR_OF_DAY) >= 6){
								Intent i = new Intent(CinemaActivity.this, ShowDetailActivity.class);
								i.putExtra("SHOWGROUPID", strShowGroupId);
								i.putExtra("SHOWID", sb.strId);
								i.putExtra("VENUEID", sb.strVenueId);
								i.putExtra("DATE", strTargetDate);
								i.putExtra("FROM", "MOVIEDETAIL");
								startActivity(i);
							}
							else
							{
								// Example: a show at 01:30 on 12 Mar gives a show date of 12 Mar
								// and a display date of 11 Mar, the day before.
								String strShowDate = datedaysdf2.format(dtShowTime);
								
								GregorianCalendar gcYesterday = new GregorianCalendar();
								gcYesterday.setTime(dtShowTime);
								gcYesterday.add(Calendar.DATE, -1);  
								
								String strShowTime = showSdf2.format(dtShowTime);
								String strWarningMsg = getString(R.string.midnight_msg);
								String strDisplayDate = datedaysdf2.format(gcYesterday.getTime());
								// Fills the three placeholders in the midnight_msg template. The
								// confirm button opens the same screen as the direct path, with
								// the same extras.
								strWarningMsg = strWarningMsg.replaceAll("%%%SHOWDATE%%%", strShowDate)
															.replaceAll("%%%SHOWTIME%%%", strShowTime)
															.replaceAll("%%%DISPLAYTIME%%%", strDisplayDate);
								
								AlertDialog.Builder alertBldr = new AlertDialog.Builder(_self);
								alertBldr.setMessage(strWarningMsg);
								alertBldr.setCancelable(false);
								alertBldr.setPositiveButton( getString(R.string.confirm) , new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) 
									{
										Intent i = new Intent(CinemaActivity.this, ShowDetailActivity.class);
										i.putExtra("SHOWGROUPID", strShowGroupId);
										i.putExtra("SHOWID", sb.strId);
										i.putExtra("VENUEID", sb.strVenueId);
										i.putExtra("DATE", strTargetDate);
										i.putExtra("FROM", "MOVIEDETAIL");
										startActivity(i);
								    }
								});
								alertBldr.setNegativeButton( getString(R.string.cancel), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});									
								alertBldr.show();
							}
						}
					});
					intShowIndex++;
					// The second test attaches the last, partly filled row. When the count is an
					// exact multiple of intViewSize, the row inflated right after is never used.
					if((intShowIndex % intViewSize == 0) || (showBeanList.size() == intShowIndex)) {
						venueTiming.addView(view1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						
						view1 =  layoutInflater.inflate(R.layout.moviedetailvenueline, null);
						viewList = this.getTextViewList(view1, intViewSize); 
					}
				}
				
				lytShowGroupList.addView(venueTiming, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				// The block is added after its header, so header and times stay paired in
				// lytShowGroupList.
				if(!openedShowGroupIdList.contains(strShowGroupId)) { 
					venueTiming.setVisibility(View.GONE);
					venueBtn.setImageResource(R.drawable.btn_close);
				} else {
					venueTiming.setVisibility(View.VISIBLE);
					venueBtn.setImageResource(R.drawable.btn_expand);
				}
			}
		} else {
			// Clears any earlier list and shows one header with the "no movie available" text and
			// no toggle icon.
			lytShowGroupList.removeAllViews();
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final View showGroupHeader = layoutInflater.inflate(R.layout.moviedetailvenueheader,null);
			TextView txtshowGroupName = (TextView) showGroupHeader.findViewById(R.id.cinamaname);
			txtshowGroupName.setText(R.string.no_movie_avaliable);
			((ImageView)showGroupHeader.findViewById(R.id.opencinemasch)).setVisibility(View.GONE);
			lytShowGroupList.addView(showGroupHeader, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}
	
	/**
	 * Returns the first intViewSize timing cells of a row. The first three are always looked up,
	 * so every row layout needs textTiming1 to textTiming3.
	 */
	private TextView[] getTextViewList(View parent, int intViewSize) {
		TextView[] result = new TextView[intViewSize];
		result[0] = (TextView)parent.findViewById(R.id.textTiming1);
		result[1] = (TextView)parent.findViewById(R.id.textTiming2);
		result[2] = (TextView)parent.findViewById(R.id.textTiming3);
		if(intViewSize >= 4) {
			result[3] = (TextView)parent.findViewById(R.id.textTiming4);
		}
		
		if(intViewSize >= 5) {
			result[4] = (TextView)parent.findViewById(R.id.textTiming5);
		}
		
		if(intViewSize >= 6) {
			result[5] = (TextView)parent.findViewById(R.id.textTiming6);
		}
		
		if(intViewSize >= 7) {
			result[6] = (TextView)parent.findViewById(R.id.textTiming7);
		}
		
		return result;
	}

	/**
	 * Orders shows by start time, earliest first.
	 */
	protected class CompareShowTime implements Comparator<ShowBean> {
		@Override
		public int compare(ShowBean o1, ShowBean o2) {
			return o1.dtShowDateTime.compareTo(o2.dtShowDateTime);
		}

	}
	
	/**
	 * Starts ads based on mpAD's "ADSOURCE": a posted Google AdView with "ADPARAM" as its key, the
	 * AdControl view with "ADPARAM" as its SID, or the banner flipper timer. The flipper serves
	 * both its own named source and any unrecognized value.
	 */
	public void initalAD(){
		// Once the screen closes, onDestroy cancels the timer, which then takes no task.
		if (isFinishing()) return;
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);	
		String strADSource = mpAD.get("ADSOURCE"); 

		
		// The AdView is created and added inside a runnable posted to _Handler.
		if(strADSource.equals("ADMOB")){
			_Handler.post(new Runnable() {
	            @Override
	            public void run() {

	        		String strADMODKey = mpAD.get("ADPARAM");

	        		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);	
	        		adView = new AdView(CinemaActivity.this, AdSize.BANNER,strADMODKey);
	        		llAdView.addView(adView, layoutParams);
	        		adView.loadAd(new AdRequest());
	            }
	        });
		}
		else if(strADSource.equals("MTELAD")){
	        adFlipperTimer.scheduleAtFixedRate(adFlipperTimeTask, 0, ADTIMER_PERIOD);
		}
		else if(strADSource.equals("PIXELAD")) {
			 
			// The AdControl comes from the inflated layout, so the layout must contain
			// R.id.adControl for this branch.
			String strPixelKey = mpAD.get("ADPARAM");
			AdControl adControl=(AdControl) this.findViewById(R.id.adControl);
			AdControl.OnAdCompletedListener oncomplete=new AdControl.OnAdCompletedListener(){  
                 public void OnAdCompleted(){   
                     Log.d("AdControl test", "Loaded!"); 
                 }   
             };   
             adControl.setOnAdCompletedListener(oncomplete); 
             
             
             adControl.setSID(strPixelKey); 
		}
		else{
			// Unknown sources fall back to the same flipper timer as the branch above.
			adFlipperTimer.scheduleAtFixedRate(adFlipperTimeTask, 0, ADTIMER_PERIOD);
		}
	}
	
	/**
	 * Releases the AdView, stops the flipper timer and its task, and frees data held by the ad
	 * taker before the activity goes away.
	 */
	@Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        // Cancelling both the timer and the task stops any further ticks once the screen is
        // destroyed.
        this.adFlipperTimer.cancel();
        this.adFlipperTimeTask.cancel();
        this.rat.getADTaker().freeMemory();
        super.onDestroy();
    }

	/**
	 * Both onStart and onResume lift the freeze that onPause sets, so rotation starts again when
	 * the screen returns.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		bnFreezeAD = false;
	}
	@Override
	protected void onResume() {
		super.onResume();
		bnFreezeAD = false;
	}
	
	/**
	 * Ticks keep firing while paused, but the freeze flag makes each one skip all ad work.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		bnFreezeAD = true;
	}
}
