/*
 * Shows the list of cinema venues with an advertising area beneath it. On creation it builds the
 * screen, then asks rat for venue data and for the ad source settings. Both answers arrive through
 * callbacks that post view work to _Handler. The venue data is sorted and wrapped in
 * CinemaListAdapter, whose clicks open a venue's detail or map screen. The ad settings pick one of
 * three displays: a Google AdView banner, a PixelAd control, or a once-a-second timer that rotates
 * banner images, which onPause freezes and onDestroy cancels.
 */
package com.evnevo.uacinemaapps;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.evnevo.AndroidApp.AD.ADBean;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.Beans.MiscellaneousBean;
import com.evnevo.CityLine.Beans.ShowGroupBean;
import com.evnevo.CityLine.Beans.VenueBean;
import com.evnevo.CityLine.CLAPIException;
import com.nuthon.pixelad.AdControl;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.conn.HttpHostConnectException;

public class CinemaListActivity extends _AbstractTabActivity{

	/**
	 * Data object handler
	 */
	ListView ltItemList = null;
	/**
	 * Index 0 tracks the venue data request and index 1 the ad settings request; each holds what
	 * its getData call returned and is cleared when that data arrives.
	 */
	private boolean[] isCalling = new boolean[3];		//For the threads
	/**
	 * Set to true once the matching request has delivered its data.
	 */
	private boolean[] isCalled = new boolean[3];		//For the threads
	MiscellaneousBean miscBean;
	List<ShowGroupBean> showGroupList;
	/**
	 * Ad source settings, replaced by the settings callback; initalAD reads its ADSOURCE and
	 * ADPARAM keys.
	 */
	Map<String,String> mpAD = new HashMap<String,String>();
	
	ImageView btnADBanner;
	/**
	 * Banners in rotation order, replaced by the list the ad taker returns on each timer tick;
	 * intAdIndex modulo its size picks the one on screen.
	 */
	List<ADBean> adItems = new ArrayList<ADBean>();
	LinearLayout llAdView;
	private AdView adView;
	
	/**
	 * ADTimer
	 */
	protected boolean bnFreezeAD = false;
	/**
	 * Time in milliseconds when the current banner was shown; resetting it to 0 makes the elapsed
	 * time on the next tick very large, so the switch is tried again at once.
	 */
	protected long intAdStartTime = 0;
	/**
	 * Counts switches and only grows; every use takes it modulo adItems.size(), so it still picks
	 * a valid banner when the list changes length.
	 */
	protected int intAdIndex = 0;
	/**
	 * True while a banner download is running, so later ticks return instead of starting a second
	 * download.
	 */
	protected boolean bnADSwitching = false;
	protected Timer adFlipperTimer = new Timer();
	protected final static int ADTIMER_PERIOD = 1000;	//a sec
	/**
	 * Runs every ADTIMER_PERIOD ms on the Timer's thread. Each tick refetches the banner list and,
	 * once the current banner's intTiming has passed, downloads the next one and swaps it in.
	 * Example: with 3 banners, intAdIndex 4 shows banner 1; when its time is up banner 2 is
	 * downloaded and intAdIndex becomes 5.
	 */
	protected TimerTask adFlipperTimeTask = new TimerTask() {
	    public void run() {
	    	if(bnADSwitching){
	    		return;	//switching
	    	}
	    	if(bnFreezeAD){
	    		return;	//freeze;	
	    	}
	    	rat.getADTaker().getData(new BasicCallBack<List<ADBean>>(){
				@Override
				public void recivedData(List<ADBean> items) {
					adItems = items;
					
					if(adItems!=null && adItems.size()>0){
						//Switch to the next banner once the current one has been shown long enough
			    		long intTimeDiff = System.currentTimeMillis() - intAdStartTime;
			    		// Example: an intTiming of 5000 with the banner shown 6200 ms ago gives
			    		// 5000 < 6200, so the switch starts.
			    		if(adItems.get(intAdIndex%adItems.size()).intTiming < intTimeDiff ){
			    			bnADSwitching = true;
			    			ADBean currentItem = adItems.get((intAdIndex+1)%adItems.size());
			    			currentItem.downloadBanner(rat, new BasicCallBack<Drawable>(){
								@Override
								public void recivedData(Drawable image) {
									final Drawable dwImage = image;
									_Handler.post(new Runnable(){
										@Override
										public void run() {
											// The index moves only after the new image is ready,
											// so a click during the download still opens the
											// banner on screen.
											intAdIndex++;
											if(dwImage!=null){
												((BitmapDrawable)dwImage).setAntiAlias(true);
											}
											btnADBanner.setImageDrawable(dwImage);
											//Reset to normal layout
											bnADSwitching = false;
											intAdStartTime = System.currentTimeMillis();
											
											//free the memory
											if(adItems.size()>1){
												// Frees the banner just replaced; skipped for a
												// single banner, where the previous and current
												// index name the same item.
												adItems.get((intAdIndex-1)%adItems.size()).freeMemory();
											}
											adItems.get(intAdIndex%adItems.size()).logFig();
			
										}
									});
								}

								@Override
								public void onFail(Exception ex) {
									Log.d(getClass().getName(), "Fail to download image", ex);
									bnADSwitching = false;
									// The flag is cleared so the next tick is not skipped, and the
									// zero start time makes it retry the switch.
									intAdStartTime = 0;
								}
			    				
			    			});
			    		}
			    		
					}
					
				}
				
				@Override
				public void onFail(Exception ex) {
					if(_AbstractResourceTaker.ISDEBUG){
						Log.d(getClass().getName(), "ADItem on Timer fail", ex);
					}
				}
	    	});
	    	
	    }
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// buildLayout must run before initData, because the data callbacks write to ltItemList and
		// llAdView, which it looks up.
		super.onCreate(savedInstanceState);
		//Create the layout
		buildLayout();
		//Initial data
		initData();
		rat.getLogTool().logItem("section", "cinemalist");	//section display
	}
	

	
	/**
 	* Make a Activity 
 	*/
	protected void buildLayout(){
		setContentView(R.layout.cinemalist);
		highlightTabCinema();
		rat.resizeImageView(this.findViewById(R.id.topBannerLayout) , R.drawable.topbanner );
		ltItemList = (ListView) findViewById(R.id.cinemalist);
		llAdView = (LinearLayout) findViewById(R.id.ADMODView);
		btnADBanner = (ImageView) findViewById(R.id.ADView);
		// A click opens the banner currently shown, picked by the same intAdIndex modulo size as
		// the timer: BROWSER mode hands the URL to an external viewer, any other mode opens it in
		// webDialog over this screen.
		btnADBanner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(adItems!=null && adItems.size()>0 && adItems.get(intAdIndex%adItems.size())!=null){
					ADBean adBean = adItems.get(intAdIndex%adItems.size());
					if(adBean.strUrlMode.equals("BROWSER")){
						//ACTION_VIEW.
						Uri uri = Uri.parse(adBean.strUrl);
						Intent intent = new Intent(Intent.ACTION_VIEW,uri);
						_self.startActivity(intent);
					}else{
						Dialog ADDialog = new webDialog(_self, R.style.transparentDialogStyle,adBean.strUrl);
						ADDialog.getWindow();
						ADDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);	
						ADDialog.show();
					}
				}
			}
		});
	}
	

		
	/**
	 * Starts both requests and returns without waiting; results come only through the callbacks. A
	 * failure of getRunningData shows a loading dialog whose cancel closes the screen. Always
	 * returns true.
	 */
	protected boolean initData(){
		try{
			//Call service for synchronize server datetime
			rat.getMiscTaker().getRunningData();
		}catch(Exception e){
			//Can not downloading server datetime, the server may be shutting down
			showLoading(this.getResources().getString(R.string.loading_win_title),
					this.getResources().getString(R.string.loading_msg_downloadserver),
					new DialogInterface.OnCancelListener(){
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					}
			);
		}
		
		//Miscellaneous Data
		isCalling[0] = rat.getMiscTaker().getData(new BasicCallBack<MiscellaneousBean>(){
			// Venues are ordered by defaultSortVenueList, then sorted again with venueComparator,
			// and stored back so the adapter reads the sorted list. The adapter is built only
			// after miscBean is set, because its field initialiser sizes an array from
			// miscBean.venueList.
			@Override
			public void recivedData(MiscellaneousBean misc) {
				if(_AbstractResourceTaker.ISDEBUG){
					Log.d(getClass().getName(), "MiscItem got");
				}
				isCalling[0] = false;
				isCalled[0] = true;
				//Preprocess
				miscBean = misc;
				List<VenueBean> vList = miscBean.venueList;
				vList = miscBean.defaultSortVenueList(vList);
				Collections.sort(vList, new MiscellaneousBean.venueComparator());
				miscBean.venueList = vList;
				//Show the result
				_Handler.post(new Runnable(){
					public void run() {
						CinemaListAdapter adapter = new CinemaListAdapter();
						ltItemList.setAdapter(adapter);
						ltItemList.setOnItemSelectedListener(adapter);
						ltItemList.setOnItemClickListener(adapter);
						ltItemList.setOnItemLongClickListener(adapter);
					}
				});
	            if(isCalled[0]){
	            	dismissLoading();
	            }
			}
			// Picks a message by exception type; any other exception keeps the generic unknown
			// error. Cancelling the error dialog closes the screen.
			@Override
			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG){
					Log.d(getClass().getName(), "MiscItem fail", ex);
				}
				String strMessage=CinemaListActivity.this.getResources().getString(R.string.error_unknown);
				if (ex instanceof java.net.SocketTimeoutException){
					strMessage=CinemaListActivity.this.getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof java.net.UnknownHostException){
					strMessage=CinemaListActivity.this.getResources().getString(R.string.error_no_network);
				}else if(ex instanceof java.net.SocketException){
					strMessage=CinemaListActivity.this.getResources().getString(R.string.error_network_timeout);
				}else if (ex instanceof org.apache.http.conn.HttpHostConnectException){
					strMessage=CinemaListActivity.this.getResources().getString(R.string.error_server_maintain);
				}
				showError("",strMessage,new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
			}
		});
		
		//AD source settings
		isCalling[1] = rat.getADSourceTaker().getData(new BasicCallBack<Map<String,String>>(){
			// Stores the settings and starts the ad display that they select.
			public void recivedData(Map data) {
				isCalling[1] = false;
				isCalled[1] = true;
				mpAD = (Map<String,String>) data;
				if(isCalled[1]){
					initalAD();
				}
			}
			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG){
					Log.d(getClass().getName(), "AD fail", ex);
				}
				//The message is resolved but not shown to the user
				String strMessage=CinemaListActivity.this.getResources().getString(R.string.error_unknown);
				if (ex instanceof java.net.SocketTimeoutException){
					strMessage = CinemaListActivity.this.getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof java.net.UnknownHostException){
					strMessage = CinemaListActivity.this.getResources().getString(R.string.error_no_network);
				}else if(ex instanceof java.net.SocketException){
					strMessage = CinemaListActivity.this.getResources().getString(R.string.error_network_timeout);
				}else if (ex instanceof org.apache.http.conn.HttpHostConnectException){
					strMessage = CinemaListActivity.this.getResources().getString(R.string.error_server_maintain);
				}else if (ex instanceof com.evnevo.CityLine.CLAPIException){
					strMessage = CinemaListActivity.this.getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG){
						ex.getMessage();
					}
				}
			}			
		});
				
		if(!isCalling[0] && !isCalling[1]){
			
		}
		return true;
	}
	
	/**
	 * Set up the advertisement according to the AD source settings
	 */
	public void initalAD(){
		// Once the screen closes, onDestroy cancels the timer, which then takes no task.
		if (isFinishing()) return;
		
		// ADMOB adds an AdView keyed by ADPARAM, PIXELAD gives ADPARAM to the layout's AdControl,
		// and MTELAD or any other value starts the banner timer.
		String strADSource = mpAD.get("ADSOURCE");
		if(strADSource.equals("ADMOB")){
			// The AdView is created and attached inside a Runnable posted to _Handler.
			_Handler.post(new Runnable(){
			    public void run() {
					// Create the adView
					String strADMODKey = mpAD.get("ADPARAM");
					ViewGroup.LayoutParams adviewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
					adView = new AdView(CinemaListActivity.this, AdSize.BANNER, strADMODKey);
					llAdView.addView(adView, adviewParams);
					adView.loadAd(new AdRequest());
			    }
			});
		}else if(strADSource.equals("MTELAD")){
			// A delay of 0 runs the first tick immediately, then one every second.
			adFlipperTimer.scheduleAtFixedRate(adFlipperTimeTask, 0, ADTIMER_PERIOD);
		}else if(strADSource.equals("PIXELAD")){
			String strPixelKey = mpAD.get("ADPARAM");
			AdControl adControl = (AdControl) findViewById(R.id.adControl);
			AdControl.OnAdCompletedListener oncomplete = new AdControl.OnAdCompletedListener(){
				@Override
				public void OnAdCompleted() {
					Log.d("AdControl test", "Loaded!");
				}
			};
			adControl.setOnAdCompletedListener(oncomplete);
			adControl.setSID(strPixelKey);
		}else{
			adFlipperTimer.scheduleAtFixedRate(adFlipperTimeTask, 0, ADTIMER_PERIOD);
		}
	}
	
	
	@Override
	public void onDestroy() {
	    // adView exists only under ADMOB. Cancelling both the Timer and its task stops further
	    // ticks before the ad taker frees its banners.
	    if(adView!=null){
	    	adView.destroy();
	    }
		adFlipperTimer.cancel();
		adFlipperTimeTask.cancel();
		rat.getADTaker().freeMemory();
		super.onDestroy();
	}
	
    @Override
    protected void onStart() {
        super.onStart();
        // onStart and onResume both clear the freeze so rotation continues when the screen
        // returns.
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
        // Ticks keep firing while paused but return at once, so no banner is fetched or
        // downloaded.
        bnFreezeAD = true;
    }	

	/**
	 * List view adapter
	 *
	 */
	public class CinemaListAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener,AdapterView.OnItemLongClickListener,AdapterView.OnItemClickListener{
	    
		private Context mContext;
		
	    /**
	     * One slot per venue, sized when the adapter is built; miscBean must already be loaded
	     * when it is constructed.
	     */
	    private View[] listView = new View[miscBean.venueList.size()];
		
		/**
		 * Constructor: CinemaListAdapter shows up all cinemas
		 */
		public CinemaListAdapter(){
			if(_AbstractResourceTaker.ISDEBUG){
				Log.d(getClass().getName(), "Gallery ImageView Width: "+rat.getScreenWidth());
			}
		}
		
		/**
		 * Must have
		 */
		@Override
		public int getCount() {
			return miscBean.venueList.size();
		}

		@Override
		public Object getItem(int position) {
			// The item is its own position; clicks look the venue up in miscBean.venueList by
			// position instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {	
			// Reuses convertView when given and inflates cinemaitem only for a new row.
			View view = convertView;
			List<VenueBean> venueList = miscBean.venueList;
			VenueBean vBean = venueList.get(position);
			if(view==null){
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.cinemaitem, null);
			}
			
			TextView txtTitleView = (TextView) view.findViewById(R.id.itemCinemaName);
			TextView txtAddressView = (TextView) view.findViewById(R.id.itemCinemaAddress);
			
			//Cinema title
			if(rat.getCurrentLang().equals("zh_TW")){
				// Under zh_TW the _tc name and address are shown, otherwise the _eng ones; the
				// name is underlined over its full length.
				SpannableString content = new SpannableString(vBean.strName_tc);
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				txtTitleView.setText(content);
				//Cinema address
				String strAddress = vBean.strAddr_tc;
				// The address is cut before its first "<br" in any letter case. Example: "12 Main
				// St<BR>Floor 3" gives index 10 and leaves "12 Main St"; an index of 0 or -1 keeps
				// the whole string.
				int intBRIndex = strAddress.toLowerCase().indexOf("<br");
				if(intBRIndex>0){
					strAddress = strAddress.substring(0, intBRIndex);
				}
				txtAddressView.setText(strAddress);
			}else{
				SpannableString content = new SpannableString(vBean.strName_eng);
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				txtTitleView.setText(content);
				//Cinema address
				String strAddress = vBean.strAddr_eng;
				int intBRIndex = strAddress.toLowerCase().indexOf("<br");
				if(intBRIndex>0){
					strAddress = strAddress.substring(0, intBRIndex);
				}
				txtAddressView.setText(strAddress);	
			}
			if(ResourceTaker.ISDEBUG){
				Log.d(getClass().getName(), venueList.size()+"Cinema "+vBean.strName_tc+":"+vBean.strId);
			}
			return view;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
		}
		
		/**
	     * The selection changed and no longer has focus.
		 */
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			Log.w(getClass().getName(), "Nothing Selected in List view");
		}

		/**
		 * Listener when an item click
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position indexes venueList directly, in the same order getView uses.
			VenueBean venueBean = miscBean.venueList.get(position);
			//Capture touch among outside area
			if (venueBean != null) {
				Intent intent = new Intent(CinemaListActivity.this, CinemaActivity.class);
				intent.putExtra("VENUEID", venueBean.strId);
				startActivity(intent);
			}
		}
		
		/**
		 * Listener when an item is long clicked
		 */
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Opens the map screen for the same venue ID; returning true consumes the event so no
			// click follows.
			VenueBean venueBean = miscBean.venueList.get(position);
			//Capture touch among outside area
			if (venueBean != null) {
				Intent intent = new Intent(CinemaListActivity.this, CinemaMapActivity.class);
				intent.putExtra("VENUEID", venueBean.strId);
				startActivity(intent);
			}
			return true;
		}

	}

}
