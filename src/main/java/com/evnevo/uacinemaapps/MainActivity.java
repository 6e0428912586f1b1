/*
 * Runs the movie-list screen. On create it notes whether it was opened from the loading screen,
 * wires a grid/list toggle and a clickable ad banner, then initData asks rat's takers for
 * miscellaneous data, the show-group list and the ad source. The two content callbacks share the
 * isCalled flags so the loading dialog closes only when both have arrived, and the show-group
 * callback filters the list and builds the grid through loadMovieList. The ad-source result
 * decides in initalAD between an AdMob banner, a PixelAd control and a one-second timer that
 * rotates banner images. onPause freezes that rotation, onStart and onResume release it, and
 * onDestroy cancels the timer.
 */
package com.evnevo.uacinemaapps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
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
import com.evnevo.CityLine.Beans.ShowGroupList;
import com.evnevo.CityLine.CLAPIException;
import com.nuthon.pixelad.AdControl;
import com.nuthon.pixelad.SplashAdControl;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends _AbstractTabActivity{
	
	/**
	 * Intent extra key; when its value is "LOADING", bnFromLoading is set and initalAD also sets
	 * up the splash ad control.
	 */
	public  static final String EXTRA_FROM = "EXFRA_FROM";
	
	/**
	 * Slots are 0 for miscellaneous data, 1 for show groups and 2 for the ad source. isCalling
	 * takes the value getData returns and is cleared in the success callback; isCalled turns true
	 * only on success and is never reset.
	 */
	private boolean[] isCalling = new boolean[3];
	private boolean[] isCalled = new boolean[3];
	
	MiscellaneousBean miscBean;
	List<ShowGroupBean> showGroupList;
	
	TextView btnViewType;	
	
	/**
	 * Holds the view built for each view type (1 grid, 2 list), so switching back to a type only
	 * changes visibility instead of building a new adapter.
	 */
	Map<Integer, View> mpViewType = new HashMap<Integer, View>();
	
	View vwCurrentViewType = null;
	/**
	 * -1 means nothing is shown yet, so the first loadMovieList(1) call passes its "different
	 * type" check.
	 */
	int intCurrentViewType = -1;
	
	GridView ltItemList = null;
	ListView ltItemList2 = null;
	
	Boolean bnFromLoading = false;
	/**
	 * Replaced by the ad-source response; initalAD reads only the "ADSOURCE" and "ADPARAM" keys.
	 */
	Map<String, String> mpAD = new HashMap<String, String>();
	
	LinearLayout llAdView;
	private AdView adView;
		
	/**
	 * Formats the show start and end dates put into the detail-screen intent.
	 */
	private static final SimpleDateFormat sdfdatetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	//AD Slider
	ImageView btnADBanner;
	/**
	 * Replaced by every ad-taker response on each timer tick; the banner click handler reads the
	 * same list with the same modulo index.
	 */
	List<ADBean> adItems = new ArrayList<ADBean>();
	
	/**
	 * True between onPause and the next onStart or onResume; while set, timer ticks do nothing,
	 * but the timer keeps firing.
	 */
	protected boolean bnFreezeAD = false;
	/**
	 * Time in milliseconds when the current banner appeared. It is reset to 0 after a failed
	 * download, so the next tick sees a large elapsed time and retries at once.
	 */
	protected long intAdStartTime = 0;
	protected static final int ADTIMER_PERIOD = 1000;
	/**
	 * Only ever incremented and always taken modulo the list size. For example, with 3 items and
	 * index 4, the shown banner is item 1.
	 */
	protected int intAdIndex = 0;
	/**
	 * Set while a banner download is pending so later ticks do not start a second download before
	 * the first one finishes.
	 */
	protected boolean bnADSwitching = false;
	protected Timer adFlipperTimer = new Timer();
	/**
	 * Runs on the Timer's own thread once per second; view changes are posted to _Handler and not
	 * made here.
	 */
	protected TimerTask adFlipperTimeTask = new TimerTask(){
		@Override
		public void run() {
			if(!bnADSwitching&&!bnFreezeAD){
				rat.getADTaker().getData(new BasicCallBack<List<ADBean>>(){
					public void recivedData(List<ADBean> responseData) {
						adItems = responseData;
						if(adItems!=null && adItems.size() >0){
							// intTiming is compared with a millisecond difference. Example:
							// intTiming 5000, banner shown at 10000 and a tick at 15500 gives 5500
							// > 5000, so the banner switches.
							long intTimeDiff = System.currentTimeMillis() - intAdStartTime;
							if(adItems.get(intAdIndex % adItems.size()).intTiming<intTimeDiff){
								bnADSwitching = true;
								// The banner fetched is the next one, not the current one. With 3
								// items and intAdIndex 4, item 1 is shown and item 2 is
								// downloaded.
								ADBean currentItem = adItems.get((intAdIndex+1) % adItems.size());					
								currentItem.downloadBanner(rat, new BasicCallBack<Drawable>(){
									public void recivedData(Drawable responseData) {
										final Drawable dwImage = responseData;

										_Handler.post(new Runnable(){
											public void run() {				
												// The index moves only when the new image is about
												// to be set, so a click always resolves to the
												// banner being shown.
												intAdIndex++;
												if(dwImage!=null){
													// Assumes the downloaded drawable is a
													// BitmapDrawable; anti-aliasing smooths it when the
													// ImageView scales it.
													BitmapDrawable bmTemp = (BitmapDrawable) dwImage;
													bmTemp.setAntiAlias(true);
												}
												btnADBanner.setImageDrawable(dwImage);
												bnADSwitching = false;
												intAdStartTime = System.currentTimeMillis();
												//Free Memory
												if(adItems.size()>1){
													// With one item the previous banner is also the one
													// now shown, so its memory is freed only when there
													// are at least two.
													adItems.get((intAdIndex-1) % adItems.size()).freeMemory();
												}
												
												// Called once each time a banner becomes the shown
												// one.
												adItems.get((intAdIndex) % adItems.size()).logFig();
											}
										});
									}
									public void onFail(Exception ex) {
										Log.d(this.getClass().getName(), "Fail to download image", ex);
										// Clearing the flag lets the next tick try again; a start
										// time of 0 makes that retry happen at once.
										bnADSwitching = false;
										intAdStartTime = 0;
									}
								});
							}
						}
					}
					// A failed list fetch is only logged in debug builds; the next tick, one
					// second later, asks again.
					public void onFail(Exception ex) {
						if(_AbstractResourceTaker.ISDEBUG)
							Log.d(getClass().getName(), "ADItem on Timer fail", ex);
					}
				});
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below, or those calls return null.
        setContentView(R.layout.main);        
        highlightTabMovie();
        
        Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String strFrom = null;
			if(extras.getString(EXTRA_FROM)!=null)
				strFrom = extras.getString(EXTRA_FROM);
			if(strFrom!=null && strFrom.equals("LOADING")){
				bnFromLoading = true;
			}
		}

        rat.resizeImageView(findViewById(R.id.topBannerLayout),R.drawable.topbanner);
		ltItemList = (GridView) findViewById(R.id.MainList);
		ltItemList2 = (ListView) findViewById(R.id.MainList2);		
		btnViewType = (TextView) findViewById(R.id.btn_viewtype);
		// When the grid (1) is shown, this switches to the list (2) and changes the button to the
		// grid icon; from any other state, including -1 before data arrives, it goes to the grid.
		// Until showGroupList exists, only the button image changes.
		btnViewType.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
        		if(_AbstractResourceTaker.ISDEBUG)
        			Log.d(getClass().getName(), "btnViewType clicked: "+intCurrentViewType);
				if(intCurrentViewType==1){
					_Handler.post(new Runnable(){
						public void run(){
							btnViewType.setBackgroundResource(R.drawable.btn_icon_view);
							loadMovieList(2);
						}
					});		
				}else{
					_Handler.post(new Runnable(){
						public void run(){
							btnViewType.setBackgroundResource(R.drawable.btn_list_view);
							loadMovieList(1);
						}
					});		
				}
			}
		});
		
		llAdView = (LinearLayout) this.findViewById(R.id.ADMODView);
		btnADBanner = (ImageView) findViewById(R.id.ADView);
		btnADBanner.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Uses the same intAdIndex modulo size as the timer, and guards against a missing
				// or empty list.
				if(adItems!=null && adItems.size()>0 && adItems.get(intAdIndex % adItems.size())!=null)
				{		
					ADBean adBean = adItems.get(intAdIndex % adItems.size());						
					// "BROWSER" opens the URL in an external app via ACTION_VIEW; any other mode
					// shows it in a webDialog inside this screen.
					if(adBean.strUrlMode.equals("BROWSER")){
						Uri uri = Uri.parse(	adBean.strUrl);
						Intent target = new Intent(Intent.ACTION_VIEW,uri);
						_self.startActivity(target);
					}else{
						Dialog ADDialog = new webDialog(_self, R.style.transparentDialogStyle, adBean.strUrl);
						Window window = ADDialog.getWindow();
						// A window feature must be requested before the dialog's content is
						// created, so this call has to come before show.
						ADDialog.requestWindowFeature (android.view.Window.FEATURE_NO_TITLE);
						ADDialog.show();
					}
				}			
			}
		});		
        
        // Runs after every view lookup, because the data callbacks use ltItemList, btnADBanner and
        // llAdView.
        initData();       
               
        rat.getLogTool().logItem("section","movielisttoday");        
        
    }
	/**
	 * If either getRunningData call throws, a loading dialog is shown, and cancelling it finishes
	 * the screen. In both cases the three getData requests still go out. The dialog is closed by
	 * the content callbacks. The method returns true.
	 */
	protected boolean initData(){
		
		
		try{ 
			rat.getMiscTaker().getRunningData();		
			rat.getShowGroupTaker().getRunningData();		
			
		}catch(Exception e){
			showLoading(getResources().getString(R.string.loading_win_title), 
					getResources().getString(R.string.loading_msg_downloadserver),
        			new DialogInterface.OnCancelListener(){
						public void onCancel(DialogInterface dialog) {
							MainActivity.this.finish();
						}        				
        			}
        	);
		}		
				
		isCalling[0] = rat.getMiscTaker().getData(new BasicCallBack<MiscellaneousBean>(){
			public void recivedData(MiscellaneousBean responseData) {	
				if(_AbstractResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), "MiscItem got");				
				isCalling[0] = false;
	    		isCalled[0] = true;		
	    		miscBean = responseData;
	    		
	    		// Whichever of the two content callbacks arrives second closes the loading dialog.
	    		// If the show groups come first, isCalled[0] is still false and the dialog stays
	    		// up until the miscellaneous data arrives.
	    		if(isCalled[0] && isCalled[1])
	    			dismissLoading();
			}
			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), "MiscItem fail", ex);
				// Timeout and socket errors show the timeout text, an unknown host shows the
				// no-network text, CLAPIException shows the maintenance text (or its raw message
				// in debug builds), and anything else shows the unknown-error text.
				String strMessage = getResources().getString(R.string.error_unknown);
				if(ex instanceof SocketTimeoutException){
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof UnknownHostException){
					strMessage = getResources().getString(R.string.error_no_network);
				}else if(ex instanceof SocketException){
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof org.apache.http.conn.HttpHostConnectException){
					strMessage = getResources().getString(R.string.error_server_maintain);
				}else if(ex instanceof CLAPIException){
					strMessage = getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG)
						strMessage = ex.getMessage();
				}
        		
        		// The error dialog offers no retry; cancelling it finishes the screen.
        		showError("",strMessage,
        			new DialogInterface.OnCancelListener(){
						public void onCancel(DialogInterface dialog) {
							MainActivity.this.finish();
						}
        				
        			}
        		);	
			}
		});
		
		isCalling[1] = rat.getShowGroupTaker().getData(new BasicCallBack<ShowGroupList>(){
			public void recivedData(ShowGroupList responseData) {		
				if(_AbstractResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), "ShowGroupItem got");
				isCalling[1] = false;
	    		isCalled[1] = true;						
				
				
				// The filter runs against the current time at arrival and keeps a group only if
				// its view end time is later than now (debug builds skip this time test) and it is
				// not marked "N". A null availability counts as available. For example, a group
				// ending tomorrow with null availability is kept, while one marked "N" is dropped
				// even in debug builds.
				Date dtNow = new Date();
				List<ShowGroupBean> newList = new ArrayList<ShowGroupBean>();
				for(ShowGroupBean sgb: responseData){
					if((ResourceTaker.ISDEBUG || sgb.dtViewEndDateTime.after(dtNow)) && 
							(sgb.strAvailable ==null || !sgb.strAvailable.equals("N"))
						){
						if(_AbstractResourceTaker.ISDEBUG)
							Log.d(getClass().getName(), "getShowGroupBean: valid showgroup: "+sgb.strName_eng);
						newList.add(sgb);
					}else{
						if(_AbstractResourceTaker.ISDEBUG){
							Log.d(getClass().getName(), "getShowGroupBean: skipped showgroup: "+
								sgb.strName_eng + " Reason: " + ((sgb.dtViewStartDateTime.before(dtNow))?"true":"false")+
								"/"+((sgb.dtViewEndDateTime.after(dtNow))?"true":"false")+"/"+"|"+
								((sgb.dtStartDateTime.before(dtNow))?"true":"false")+
								"/"+((sgb.dtEndDateTime.after(dtNow))?"true":"false")+"|"+
								"("+(sgb.strAvailable==null?"true":"false")+"/"+(!sgb.strAvailable.equals("N")?"true":"false")+")" +
									" EndDate: "+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(sgb.dtViewEndDateTime) +
									" Show Start Date: "+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(sgb.dtStartDateTime)
								);
						}
					}
				}
				// Replaces the list before the grid is built; adapters made earlier keep the list
				// they were given.
				showGroupList = newList;
				_Handler.post(new Runnable(){
					@Override
					public void run() {						
						// This builds the grid only when type 1 is not already current. If the
						// list view was chosen earlier, it stays on screen.
						loadMovieList(1);						
					}					
				});

				if(isCalled[0] && isCalled[1])
	    			dismissLoading();
			}
			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), "ShowGroupItem fail", ex);
				// Same message mapping as the miscellaneous-data failure; here too, cancelling the
				// error dialog finishes the screen.
				String strMessage = getResources().getString(R.string.error_unknown);
				if(ex instanceof SocketTimeoutException){
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof UnknownHostException){
					strMessage = getResources().getString(R.string.error_no_network);
				}else if(ex instanceof SocketException){
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof org.apache.http.conn.HttpHostConnectException){
					strMessage = getResources().getString(R.string.error_server_maintain);
				}else if(ex instanceof CLAPIException){
					strMessage = getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG)
						strMessage = ex.getMessage();
				}
        		
        		showError("",strMessage,
        			new DialogInterface.OnCancelListener(){
						public void onCancel(DialogInterface dialog) {
							MainActivity.this.finish();
						}
        				
        			}
        		);	
			}
		});
		
		
		// Independent of the loading dialog; success hands the map to initalAD.
		isCalling[2] = rat.getADSourceTaker().getData(new BasicCallBack<Map<String, String>>(){
			public void recivedData(Map responseData) {		

				isCalling[2] = false;
	    		isCalled[2] = true;		
	    		mpAD =responseData;	    		

				if(isCalled[2])
	    			initalAD();
			}
			// The message is computed, but no dialog is shown and initalAD is not called, so the
			// screen carries on without ads.
			public void onFail(Exception ex) {
				if(_AbstractResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), "AD fail", ex);
				String strMessage = getResources().getString(R.string.error_unknown);
				if(ex instanceof SocketTimeoutException){
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof UnknownHostException){
					strMessage = getResources().getString(R.string.error_no_network);
				}else if(ex instanceof SocketException){
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if(ex instanceof org.apache.http.conn.HttpHostConnectException){
					strMessage = getResources().getString(R.string.error_server_maintain);
				}else if(ex instanceof CLAPIException){
					strMessage = getResources().getString(R.string.error_server_maintain);
					if(ResourceTaker.ISDEBUG)
						strMessage = ex.getMessage();
				}        		
			}
		});
		
		if(!isCalling[0] && !isCalling[1] && isCalling[2]){
		}
		
		return true;
		
	}
	
	/**
	 * Does nothing if intViewType is already shown. intViewType must be 1 (grid) or 2 (list). A
	 * view type that was built before is only made visible again; its adapter still holds the
	 * showGroupList it was created with. Nothing is built before showGroupList arrives; its
	 * arrival builds the grid.
	 */
	protected void loadMovieList(int intViewType){
		if(intCurrentViewType!=intViewType && showGroupList!=null){
			intCurrentViewType = intViewType;
			// A cached view means this type's adapter was built earlier, with the list as it was
			// then.
			View vwTargetView = mpViewType.get(intViewType);					
			if(vwTargetView!=null){
				if(_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(), "vwTargetView!=null");
				if(vwCurrentViewType!=null)
					vwCurrentViewType.setVisibility(View.GONE);
			}else{
				if(vwCurrentViewType!=null)
					vwCurrentViewType.setVisibility(View.GONE);
				
				// One adapter instance serves as data source, selection listener and click
				// listener.
				if(intViewType==1){
					//grid
					ImageAdapter ia = new ImageAdapter(showGroupList);
					
					ltItemList.setAdapter(ia);
					ltItemList.setOnItemSelectedListener(ia);
					ltItemList.setOnItemClickListener(ia);
										
					vwTargetView =	ltItemList;
				}else if(intViewType==2){
					//list
					ListImageAdapter ia = new ListImageAdapter(showGroupList);
					ltItemList2.setAdapter(ia);					
					ltItemList2.setOnItemSelectedListener(ia);
					ltItemList2.setOnItemClickListener(ia);					
					
					vwTargetView =	ltItemList2;					
				}				
				// Cached so later toggles reuse this view rather than creating a new adapter.
				mpViewType.put(intViewType, vwTargetView);
			}
			vwCurrentViewType = vwTargetView;
			vwCurrentViewType.setVisibility(View.VISIBLE);
			
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press (repeat count 0) asks for confirmation and is handled here without
		// calling super; confirming ends the whole process with System.exit(0). Held-key repeats
		// and other keys go to super.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.exit_msg);
			
			builder.setPositiveButton(R.string.exit_confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						System.exit(0);
					}
				});
			builder.setNegativeButton(R.string.exit_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
			builder.show();
			
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
    /**
     * Grid adapter: binds each ShowGroupBean to a mainitem row, with a picture that is cached per
     * bean in rat and downloaded on a miss.
     */
    public class ImageAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener,AdapterView.OnItemClickListener {
        private Context mContext;       
        
        List<ShowGroupBean> showGroupList;
        
        public ImageAdapter(List<ShowGroupBean> showGroupList ) {
            // The list is captured here; later replacements of the activity's showGroupList do not
            // reach this adapter.
            this.showGroupList = showGroupList;            
            
            if(_AbstractResourceTaker.ISDEBUG)
    			Log.d(this.getClass().getName(), "Gallery ImageView Width: "+rat.getScreenWidth());            
        }

        public int getCount() {
            return showGroupList.size();
        }

        /**
         * Returns the position, not the bean; onItemClick reads the bean straight from
         * showGroupList.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	View view = convertView;
            // Reuses a recycled row when one is given and inflates mainitem only when there is
            // none.
            if (view == null) {
            	LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.mainitem, null);
            }
        	
        	final ImageView imgCurrentImage = (ImageView)view.findViewById(R.id.moiveImage);
        	final TextView txtTitleView = (TextView)view.findViewById(R.id.itemTitle);
        	txtTitleView.setTextAppearance(_self, R.style.CodeFont_Black_Bold);
        	final ImageView imgClassThree = (ImageView)view.findViewById(R.id.imageClassThree);
			
			final ShowGroupBean sgBean = showGroupList.get(position);

			String strLargeImage_tc = sgBean.strLargeImage_tc;
			String strRate = sgBean.strFilmCategory_eng;
			String strThumbnail = null;
			
			// For "zh_TW" the Chinese name and the large image are used, falling back to the
			// Chinese thumbnail. Any other language uses the English fields and a text size of 13.
			if(rat.getCurrentLang().equals("zh_TW")){
				if(strRate.equals("III")){
					txtTitleView.setText(sgBean.strName_tc);	
				}else{
					txtTitleView.setText(sgBean.strName_tc);
				}	
				
				if(sgBean.strLargeImage_tc != null) {
					strThumbnail = sgBean.strLargeImage_tc;
				} else {
					strThumbnail = sgBean.strThumbnail_tc;	
				}
				
			}else{
				if(strRate.equals("III")){
					txtTitleView.setText(sgBean.strName_eng);
				}else{
					txtTitleView.setText(sgBean.strName_eng);	
				}
				
				if(sgBean.strLargeImage_eng != null) {
					strThumbnail = sgBean.strLargeImage_eng;
				} else {
					strThumbnail = sgBean.strThumbnail_eng;	
				}
				
				txtTitleView.setTextSize(13);						
			}	
			
			Drawable dwDefault = MainActivity.this.getResources().getDrawable(R.drawable.loading_thumbnail);
			
			// The placeholder is set first so a recycled row does not keep the previous movie's
			// picture while the new one loads; the tag tells a late download whose row it is.
			imgCurrentImage.setImageDrawable(dwDefault);									
			imgCurrentImage.setTag(sgBean);
			
			if(strThumbnail!=null){
				// Fixes a URL that starts with "http:/" but lacks the second slash by inserting
				// it.
				if(!strThumbnail.startsWith("http://")&&strThumbnail.indexOf("http:/")==0){
					strThumbnail=strThumbnail.replaceAll("http:/", "http://");
				}
				
				// The cache is keyed by bean in rat and shared with the list adapter, so whichever
				// view downloads a bean's picture first supplies it to both.
				if(rat.getShowGroupDrawable(sgBean)!=null){
					imgCurrentImage.setImageDrawable(rat.getShowGroupDrawable(sgBean));
				}else
				rat.queueDownloadImage(strThumbnail, rat.getDefImageUtil(), new BasicCallBack<Drawable>(){
					public void recivedData(Drawable responseData) {		
						
						// The result is cached even if the row has since been rebound, so the next
						// bind of this bean skips the download.
						rat.setShowGroupDrawable(sgBean, responseData);
						
						final Drawable dwImage = responseData;
						
						_Handler.post(new Runnable(){
							public void run() {
								if(imgCurrentImage.getTag()!=sgBean) return;
								if(dwImage!=null){
									BitmapDrawable bmTemp = (BitmapDrawable) dwImage;
									bmTemp.setAntiAlias(true);
								}
								
								imgCurrentImage.setImageDrawable(dwImage);
								
								
							}
						});												
					}
					// On failure the placeholder is put back, but only if the row still shows this
					// bean.
					public void onFail(Exception ex) {
						Log.d(this.getClass().getName(), "Fail to download image", ex);
						_Handler.post(new Runnable(){
							public void run(){
								if(imgCurrentImage.getTag()!=sgBean) return;
								Drawable dwDefault = MainActivity.this.getResources().getDrawable(R.drawable.loading_thumbnail);
								imgCurrentImage.setImageDrawable(dwDefault);								
							}
						});						
					}
				});
			}else{
				imgCurrentImage.setImageDrawable(dwDefault);
			}

            return view;
        }
        
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		}
		public void onNothingSelected(AdapterView<?> parent) {
			 Log.w(this.getClass().getName(), "Nothing Selected in Gallery view");	
		}
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
        	// Opens the detail screen with the show id plus its start and end dates in yyyy-MM-dd
        	// HH:mm:ss form.
        	ShowGroupBean showGroupBean = showGroupList.get(position);
        	if(showGroupBean!=null){
        		String strTitle = showGroupBean.strScreenType_eng;
        		
				if(strTitle == null) {
					strTitle = showGroupBean.strName_eng;
				}
				
				int index3d = strTitle.toLowerCase().indexOf("3d");
				
        		Intent target = new Intent(MainActivity.this, MovieDetailActivity.class);
        		target.putExtra("SHOWID", showGroupBean.strId);
				target.putExtra("SHOWSTARTDATE", sdfdatetime.format(showGroupBean.dtStartDateTime));
				target.putExtra("SHOWENDDATE", sdfdatetime.format(showGroupBean.dtEndDateTime));
        		
    			MainActivity.this.startActivity(target);
        	}
		}
    }
    
    /*
     * List Version Adapter
     */
    public class ListImageAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener,AdapterView.OnItemClickListener{
        private Context mContext;       
        
        List<ShowGroupBean> showGroupList;
        
        /**
         * List adapter: like ImageAdapter, but it uses mainlistitem rows, adds duration and rating
         * text, always uses the thumbnail rather than the large image, and downloads through the
         * low-quality image util.
         */
        public ListImageAdapter(List<ShowGroupBean> showGroupList ) {
            this.showGroupList = showGroupList;
            
            
            if(_AbstractResourceTaker.ISDEBUG)
    			Log.d(this.getClass().getName(), "ImageView Width: "+rat.getScreenWidth());            
        }

        @Override
        public int getCount() {
            return showGroupList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	View view = convertView;
            if (view == null) {
            	LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.mainlistitem, null);
            }
        	
        	final ImageView imgCurrentImage = (ImageView)view.findViewById(R.id.moiveImage);

        	final TextView txtMovieLength = (TextView) view.findViewById(R.id.textMovieLength);
        	final TextView txtMovieRate = (TextView)view.findViewById(R.id.textMovieRate);
        	final TextView txtTitleView = (TextView)view.findViewById(R.id.itemTitle);
			
			final ShowGroupBean sgBean = showGroupList.get(position);

			String strThumbnail_tc = sgBean.strThumbnail_tc;
			String strRate = sgBean.strFilmCategory_eng;
			// Label text that is placed in front of the duration value below.
			String lengthLong = getResources().getString(R.string.main_movie_length);
			String strThumbnail = null;
			
			if(rat.getCurrentLang().equals("zh_TW")){
				if(strRate.equals("III")){
					txtTitleView.setText(sgBean.strName_tc);		
				}else{
					txtTitleView.setText(sgBean.strName_tc);
				}	
				txtMovieLength.setText(lengthLong+ sgBean.strDuration_tc);
				// The leading space separates the rating from the text before it in the row.
				txtMovieRate.setText(" " + sgBean.strFilmCategory_tc);
				strThumbnail = sgBean.strThumbnail_tc;
			}else{
				if(strRate.equals("III")){
					txtTitleView.setText(sgBean.strName_eng);
				}else{
					txtTitleView.setText(sgBean.strName_eng);	
				}
				
				txtMovieLength.setText(lengthLong+ sgBean.strDuration_eng);
				txtMovieRate.setText(" " + sgBean.strFilmCategory_eng);
				
				strThumbnail = sgBean.strThumbnail_eng;
				
				txtTitleView.setTextSize(13);						
			}	
			
			Drawable dwDefault = MainActivity.this.getResources().getDrawable(R.drawable.loading_thumbnail);
			
			imgCurrentImage.setImageDrawable(dwDefault);									
			imgCurrentImage.setTag(sgBean);
			
			if(strThumbnail!=null){
				if(!strThumbnail.startsWith("http://")&&strThumbnail.indexOf("http:/")==0){
					strThumbnail=strThumbnail.replaceAll("http:/", "http://");
				}
				
				if(rat.getShowGroupDrawable(sgBean)!=null){
					imgCurrentImage.setImageDrawable(rat.getShowGroupDrawable(sgBean));
				}else
				rat.queueDownloadImage(strThumbnail, rat.getLowQImageUtil(), new BasicCallBack<Drawable>(){
					@Override
					public void recivedData(Drawable responseData) {		
						
						rat.setShowGroupDrawable(sgBean, responseData);
						
						final Drawable dwImage = responseData;
						
						_Handler.post(new Runnable(){
							public void run() {
								if(imgCurrentImage.getTag()!=sgBean) return;
								if(dwImage!=null){
									BitmapDrawable bmTemp = (BitmapDrawable) dwImage;
									bmTemp.setAntiAlias(true);
								}
								
								imgCurrentImage.setImageDrawable(dwImage);
								
								
							}
						});												
					}
					@Override
					public void onFail(Exception ex) {
						Log.d(this.getClass().getName(), "Fail to download image", ex);
						_Handler.post(new Runnable(){
							public void run(){
								if(imgCurrentImage.getTag()!=sgBean) return;
								Drawable dwDefault = MainActivity.this.getResources().getDrawable(R.drawable.loading_thumbnail);
								imgCurrentImage.setImageDrawable(dwDefault);								
							}
						});						
					}
				});
			}else{
				imgCurrentImage.setImageDrawable(dwDefault);
			}

            return view;
        }
        
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			 Log.w(this.getClass().getName(), "Nothing Selected in Gallery view");	
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
        	// Same navigation as the grid: the show id plus formatted start and end dates go to
        	// MovieDetailActivity.
        	ShowGroupBean showGroupBean = showGroupList.get(position);
        	if(showGroupBean!=null){
        		String strTitle = showGroupBean.strScreenType_eng;
        		
				if(strTitle == null) {
					strTitle = showGroupBean.strName_eng;
				}
				
				int index3d = strTitle.toLowerCase().indexOf("3d");
				
        		Intent target = new Intent(MainActivity.this, MovieDetailActivity.class);
        		target.putExtra("SHOWID", showGroupBean.strId);
				target.putExtra("SHOWSTARTDATE", sdfdatetime.format(showGroupBean.dtStartDateTime));
				target.putExtra("SHOWENDDATE", sdfdatetime.format(showGroupBean.dtEndDateTime));
				  
    			MainActivity.this.startActivity(target);
        	}
		}
    }
    

	public void initalAD(){
		// Once the screen closes, onDestroy cancels the timer, which then takes no task.
		if (isFinishing()) return;
		ViewGroup.LayoutParams lpADModLayoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// "ADMOB" adds an AdView keyed by ADPARAM; "MTELAD" starts the banner timer; "PIXELAD"
		// gives ADPARAM to the layout's AdControl as its SID; any other value also starts the
		// banner timer.
		String strADSource = mpAD.get("ADSOURCE");

		if (strADSource.equals("ADMOB")) {

			// The AdView is created and attached inside a post to _Handler, as the other view
			// changes in this class are.
			_Handler.post(new Runnable() {

				public void run() {
					String strADMODKey = mpAD.get("ADPARAM");
					ViewGroup.LayoutParams lpADModLayoutParams = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);

					adView = new AdView(MainActivity.this, AdSize.BANNER,
							strADMODKey);
					llAdView.addView(adView, lpADModLayoutParams);
					adView.loadAd(new AdRequest());
				}

			});
		} else if (strADSource.equals("MTELAD")) {
			// Fires immediately, then once per second. A java.util.Timer or TimerTask can be
			// scheduled only once; after onDestroy cancels them, scheduling again throws
			// IllegalStateException.
			adFlipperTimer.scheduleAtFixedRate(adFlipperTimeTask,
					0, ADTIMER_PERIOD); // Timer			
		} else if (strADSource.equals("PIXELAD")) {
			String strPixelKey = mpAD.get("ADPARAM");
			// The PixelAd control comes from the layout, and only its SID and a completion log
			// listener are set here.
			AdControl adControl = (AdControl) findViewById(R.id.adControl);
			AdControl.OnAdCompletedListener oncomplete = new AdControl.OnAdCompletedListener(){
				
				public void OnAdCompleted() {
					Log.d("AdControl test","Loaded!");
				}
				
			};
			adControl.setOnAdCompletedListener(oncomplete);
			adControl.setSID(strPixelKey);
			
		}else{
			// Any unrecognised source falls back to the banner timer, which is subject to the same
			// schedule-once rule as the MTELAD branch.
			adFlipperTimer.scheduleAtFixedRate(adFlipperTimeTask,
					0, ADTIMER_PERIOD); // Timer
		}
		// Only when opened from the loading screen: the splash SID starts as the default string
		// and is replaced by ADPARAM when the second ad source reports "PIXELAD". Any exception
		// while reading that source keeps the default.
		if(bnFromLoading){
			String strPixelSplashKey = "YOUR_PIXELAD_SPLASH_SID";
		
				try{
					Map<String,String> mpSource2 = rat.getADSourceTaker2().getCurrentData();
					String strADSource2 = mpSource2.get("ADSOURCE");
					if (strADSource2.equals("PIXELAD")) {
						strPixelSplashKey = mpSource2.get("ADPARAM");
					}
					else if (strADSource2.equals("NOAD")) {
						strPixelSplashKey = "YOUR_PIXELAD_SPLASH_SID";
					}
				}catch(Exception e){
					
				}
				
			
			SplashAdControl spAdControl = (SplashAdControl) findViewById(R.id.splashAdControl);
			spAdControl.setSID(strPixelSplashKey);
		}
		

	}



	/**
	 * Destroys the AdMob view if one was made, cancels the timer and its task so no more ticks
	 * run, and frees the ad taker's memory, all before super.onDestroy.
	 */
	@Override
	public void onDestroy() {
		if (adView != null) {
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
		// Lets timer ticks rotate banners again once the screen is visible.
		this.bnFreezeAD = false;
	}

	@Override	
	protected void onResume() {
		super.onResume();
		this.bnFreezeAD = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Ticks keep firing while paused but return at once, so no banner downloads happen in the
		// background.
		this.bnFreezeAD = true;
	}
}
