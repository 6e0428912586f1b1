/*
 * Shows one show group's details and its per-day, per-venue schedule of show times, and runs a
 * banner ad. onCreate reads the intent extras into the target day and the sales window and picks
 * locale-specific formats. buildLayout then wires the views, and initData starts four asynchronous
 * fetches: misc venue data, show groups, shows and the ad source. Each fetch marks its own slot in
 * isCalling/isCalled; when slots 0–2 are all done, completedDownload fills the date gallery and
 * runs processTargetDateData then loadScheduleData for strTargetDate and strTargetRegion. The
 * gallery and the district tabs rerun that same pair. Slot 3 alone triggers initalAD, which may
 * start a one-second timer that swaps banner images.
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
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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

public class MovieDetailActivity extends _AbstractTabActivity {
	/**
	 * Intent extra keys read in onCreate; EXTRA_DATE is parsed with the "yyyy-MM-dd" format
	 * exposed as EXTRASDF_DATE, and the two show-date extras with "yyyy-MM-dd HH:mm:ss".
	 */
	public static final String EXTRA_SHOWID = "SHOWID";
	public static final String EXTRA_DATE = "DATE";
	public static final String EXTRA_SHOWSTARTDATE = "SHOWSTARTDATE";
	public static final String EXTRA_SHOWENDDATE = "SHOWENDDATE";
	/**
	 * Day keys are compared as strings in dateList, strTargetDate and processTargetDateData, so
	 * all of them must use this format. Because the fields are zero-padded and ordered year,
	 * month, day, sorting the strings is also chronological.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * 24-hour show time printed on each ticket in the venue rows, independent of the
	 * language-dependent showSdf2.
	 */
	private static final SimpleDateFormat showSdf = new SimpleDateFormat("HH:mm");
	private static final SimpleDateFormat sdfdatetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * These three formats are replaced in onCreate with locale-aware ones. datedaysdf labels
	 * gallery items; datedaysdf2 and showSdf2 only fill the early-morning warning text.
	 */
	private SimpleDateFormat datedaysdf = new SimpleDateFormat("dd/MM(E)");
	private SimpleDateFormat datedaysdf2 = new SimpleDateFormat("MMM dd (E)");
	private SimpleDateFormat showSdf2 = new SimpleDateFormat("hh:mm aaa");
	/**
	 * Slots 0–3 are the misc, show group, show and ad-source fetches. isCalling takes the value
	 * each getData call returned and is cleared in its success callback; isCalled turns true on
	 * success. Only slots 0–2 gate completedDownload.
	 */
	private boolean isCalling[] = new boolean[4];
	private boolean isCalled[] = new boolean[4];
	public static final SimpleDateFormat EXTRASDF_DATE = sdf;
	/**
	 * True when the scroll view sat at its bottom just before the cinema list was rebuilt, so the
	 * rebuilt list can be scrolled back to the bottom.
	 */
	public boolean bnIsLast = false;
	private AdView adView;
	/**
	 * Replaced by the ad-source fetch; initalAD reads its "ADSOURCE" and "ADPARAM" entries.
	 */
	Map<String, String> mpAD = new HashMap<String, String>();
	ScrollView scrMain;
	LinearLayout llMain;
	LinearLayout llAdView;
	TextView txtDistrictAll;
	TextView txtDistrictHKI;
	TextView txtDistrictKLN;
	TextView txtDistrictNT;
	TextView txtDistrictMacau;
	RelativeLayout rldateListRelativeLayout;
	LinearLayout lldistrictListLinearLayout;
	ImageView imgClassThree;
	ImageView btnADBanner;
	List<ADBean> adItems = new ArrayList<ADBean>();
	/**
	 * The selected day as a calendar and as an sdf key. Both start as today and every writer
	 * updates them together, because processTargetDateData matches on the string.
	 */
	Calendar dtTargetDate = Calendar.getInstance();
	String strTargetDate = sdf.format(dtTargetDate.getTime());
	String strShowGroupId ="";
	/**
	 * Either "ALL" or one of the codes "1" to "4" set by the district tabs; processTargetDateData
	 * filters venues with it.
	 */
	String strTargetRegion = "ALL";
	/**
	 * Sales window passed to getDateList; each stays at the moment of creation if its extra is
	 * missing or fails to parse.
	 */
	Calendar gcShowStartDate = Calendar.getInstance();
	Calendar gcShowEndDate = Calendar.getInstance();
	TextView txtBackBtn;
	TextView txtMovieName;
	TextView txtMovieDirector;
	TextView txtMovieCast;
	TextView txtMovieLanguage;
	TextView txtMovieLength;
	TextView txtMovieRate;
	TextView txtMovieDescription;
	Gallery glyDateList;
	ImageView imgMovieThumb;
	LinearLayout lytCinemaList;
	/**
	 * All shows fetched for this group. dateList holds sorted sdf keys of the days that have a
	 * show whose sales window contains now.
	 */
	List<ShowBean> showList;
	List<String> dateList;
	List<ShowGroupBean> showGroupList;
	/**
	 * Same days as dateList in datedaysdf form, index-aligned with it so a gallery position maps
	 * back to a day key.
	 */
	List<String> displayDateList;
	/**
	 * Rebuilt for strTargetDate by processTargetDateData: the venues shown for the current region,
	 * and per venue id the shows of that day sorted by start time.
	 */
	List<VenueBean> currentDateVenueList;
	Map<String, List<ShowBean>> currentDateShowTimeList;
	MiscellaneousBean miscBean;
	ShowGroupBean showGroupBean;
	/**
	 * Timer period in milliseconds; each tick checks whether the current banner has been shown
	 * longer than its intTiming.
	 */
	protected static final int ADTIMER_PERIOD = 1000;
	/**
	 * Set in onPause so timer ticks do nothing while the screen is not in front.
	 */
	protected boolean bnFreezeAD = false;
	/**
	 * Time the current banner appeared. Zero makes the next tick switch at once, and the
	 * download-failure path resets it to zero so the switch is retried on the following tick.
	 */
	protected long intAdStartTime = 0;
	/**
	 * Grows without wrapping; modulo adItems.size() it gives the banner on screen. With 3 items
	 * and index 4, banner 1 is shown and banner 2 is fetched next.
	 */
	protected int intAdIndex = 0;
	/**
	 * True from the start of a banner download until it is displayed or fails, so overlapping
	 * one-second ticks never start a second download.
	 */
	protected boolean bnADSwitching = false;
	protected Timer adFlipperTimer = new Timer();
	/**
	 * Runs on the Timer thread, so every view change is posted to _Handler.
	 */
	protected TimerTask adFlipperTimeTask = new TimerTask() {
		@Override
		public void run() {
			if (!bnADSwitching && !bnFreezeAD){
				final MovieDetailActivity self = MovieDetailActivity.this;
				rat.getADTaker().getData(new BasicCallBack<List<ADBean>>() {
					@Override
					public void recivedData(List<ADBean> items) {
						// The taker's current list replaces adItems on every tick, so the modulo
						// indexes below always use the fresh size.
						self.adItems = items;
						if (self.adItems != null && self.adItems.size() > 0) {
							final long intTimeDiff = System.currentTimeMillis() - intAdStartTime;
							// Switches once the shown banner's intTiming is below the elapsed
							// milliseconds. Example: intTiming 5000 and the banner appeared 6000
							// ms ago, so the next one is fetched.
							if (adItems.get(intAdIndex % adItems.size()).intTiming< intTimeDiff) {
								bnADSwitching = true;
								// The next banner is downloaded before the index moves, so a click
								// during the download still opens the banner on screen.
								ADBean currentItem = adItems.get((intAdIndex + 1) % adItems.size());
								currentItem.downloadBanner(rat, new BasicCallBack<Drawable>(){

									@Override
									public void onFail(Exception ex) {
										Log.d(getClass().getName(), "Fail to download image", ex);
										bnADSwitching = false;
										intAdStartTime=0;
									}

									@Override
									public void recivedData(Drawable image) {
										final Drawable dwImage = image;
										_Handler.post(new Runnable(){

											@Override
											public void run() {
												// The index advances only once the new image is
												// ready, keeping the click handler and the visible
												// banner in step.
												MovieDetailActivity.this.intAdIndex++;
												if (dwImage != null){
													((BitmapDrawable)dwImage).setAntiAlias(true);
												}
												btnADBanner.setImageDrawable(dwImage);
												bnADSwitching = false;
												intAdStartTime = System.currentTimeMillis();
												// Frees the banner just replaced; with a single item
												// that banner is also the new one, so it is kept.
												if (adItems.size() > 1){
													adItems.get((intAdIndex-1) % adItems.size()).freeMemory();
												}
												adItems.get(intAdIndex % adItems.size()).logFig();
											}});
									}});	
							}	
						}

					}

					@Override
					public void onFail(Exception ex) {
						if (_AbstractResourceTaker.ISDEBUG){
							Log.d(getClass().getName(), "ADItem on Timer fail", ex);
						}						
					}});
			}

		}};
		/**
		 * Ids of venues whose show times are expanded. loadScheduleData adds every venue it draws,
		 * so after each rebuild all venue rows open expanded; header clicks remove or re-add the
		 * id.
		 */
		private List<String> openedVenueIdList = new ArrayList<String>();

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Locale-aware formats are set first; the "zh_TW" branch below swaps in formats
			// supplied by rat.
			datedaysdf = new SimpleDateFormat("dd/MM(E)",rat.getCurrentLocale());
			datedaysdf2 = new SimpleDateFormat("MMM dd (E)",rat.getCurrentLocale());
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// The group id is logged and later matched against ShowGroupBean.strId in
				// loadMovieData.
				strShowGroupId = extras.getString(EXTRA_SHOWID);
				rat.getLogTool().logItem("movie", strShowGroupId);
				if (extras.getString(EXTRA_DATE)!= null){
					try {
						// Parsing then re-formatting normalises the key. If parsing fails, the
						// target day stays today and a later fallback may still move it to the
						// first bookable day.
						dtTargetDate.setTime(sdf.parse(extras.getString(EXTRA_DATE)));
						strTargetDate = sdf.format(dtTargetDate.getTime());
					} catch (ParseException e) {
						if (ResourceTaker.ISDEBUG){
							Log.w(getClass().getName(), "Invalid Date parameter: " + extras.getString(EXTRA_DATE));
						}
					}
				}
			}
			if (extras != null && extras.getString(EXTRA_SHOWSTARTDATE)!= null){
				try {
					if (ResourceTaker.ISDEBUG){
						Log.d(getClass().getName(), "EXTRA_SHOWSTARTDATE parameter: " + extras.getString(EXTRA_SHOWSTARTDATE));
					}
					// Start and end of the sales window sent with the show request in initData.
					gcShowStartDate.setTime(sdfdatetime.parse(extras.getString(EXTRA_SHOWSTARTDATE)));
					
				} catch (ParseException e) {
					if (ResourceTaker.ISDEBUG){
						Log.w(getClass().getName(), "Invalid Date parameter: " + extras.getString(EXTRA_SHOWSTARTDATE));
					}
				}
			}
			if (extras != null && extras.getString(EXTRA_SHOWENDDATE)!= null){
				try {
					if (ResourceTaker.ISDEBUG){
						Log.d(getClass().getName(), "EXTRA_SHOWENDDATE parameter: " + extras.getString(EXTRA_SHOWENDDATE));
					}
					gcShowEndDate.setTime(sdfdatetime.parse(extras.getString(EXTRA_SHOWENDDATE)));
				} catch (ParseException e) {
					if (ResourceTaker.ISDEBUG){
						Log.w(getClass().getName(), "Invalid Date parameter: " + extras.getString(EXTRA_SHOWENDDATE));
					}
				}
			}
			// "zh_TW" uses the rat-supplied day formats and a 24-hour time; every other language
			// uses a 12-hour time with an am/pm marker in the current locale.
			if (rat.getCurrentLang().equals("zh_TW")){
				datedaysdf = rat.getSimpleDateFormatLocale(rat.getCurrentLang(),"dd/MM(E)");
				datedaysdf2 = rat.getSimpleDateFormatLocale2(rat.getCurrentLang(),"MM月dd日 (E)");
				showSdf2 = new SimpleDateFormat("HH:mm");
				if (ResourceTaker.ISDEBUG){
					Log.d(getClass().getName(),"Use Custom DateFormatSymbol...");
				}
			}else{
				showSdf2 = new SimpleDateFormat("hh:mm aaa",rat.getCurrentLocale());
				if (ResourceTaker.ISDEBUG){
					Log.d(getClass().getName(),"Use Default DateFormatSymbol...");
				}
			}
			// buildLayout must run before initData, because the fetch callbacks write to the views
			// it finds.
			buildLayout();
			initData();
			rat.getLogTool().logItem("section", "moviedetail");
		}

		/**
		 * Inflates the layout, looks up each view into its field and attaches the banner,
		 * district, back, description and gallery listeners. Nothing is loaded here.
		 */
		protected void buildLayout() {
			final MovieDetailActivity self = this;		
			this.setContentView(R.layout.moviedetail);
			hideTabOption();
			rat.resizeImageView(findViewById(R.id.topBannerLayout), R.drawable.topbanner);	
			txtBackBtn = (TextView)findViewById(R.id.btn_back);
			scrMain = (ScrollView)findViewById(R.id.scrollView1);
			llMain = (LinearLayout) findViewById(R.id.llscrollmain);
			txtMovieName = (TextView)findViewById(R.id.textMovieName);
			txtMovieDirector = (TextView)findViewById(R.id.textMovieDirector);
			txtMovieCast = (TextView)findViewById(R.id.textMovieCast);
			txtMovieLanguage = (TextView)findViewById(R.id.textMovieLang);
			txtMovieLength = (TextView)findViewById(R.id.textMovieLength);
			txtMovieRate = (TextView)findViewById(R.id.textMovieRate);
			txtMovieDescription = (TextView)findViewById(R.id.textMovieDescription);
			imgClassThree = (ImageView)findViewById(R.id.imageClassThree);
			llAdView = (LinearLayout) findViewById(R.id.ADMODView);
			rldateListRelativeLayout = (RelativeLayout) findViewById(R.id.dateListRelativeLayout);
			lldistrictListLinearLayout = (LinearLayout) findViewById(R.id.districtListLinearLayout);
			btnADBanner = (ImageView)findViewById(R.id.ADView);
			// Opens the banner on screen, found with the same index expression as the timer. Mode
			// "BROWSER" hands the URL to an external ACTION_VIEW intent; any other mode opens it
			// in a webDialog.
			btnADBanner.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {

					if (self.adItems!=null && self.adItems.size()>0){
						if (adItems.get(intAdIndex % adItems.size())!=null){
							ADBean adBean = adItems.get(intAdIndex % adItems.size());

							if (adBean.strUrlMode.equals("BROWSER")){				
								Uri uri = Uri.parse(adBean.strUrl);
								Intent target = new Intent(Intent.ACTION_VIEW, uri);
								_self.startActivity(target);
							}else{		
								Dialog ADDialog = new webDialog(_self,R.style.transparentDialogStyle,adBean.strUrl);
								ADDialog.getWindow();
								// The no-title feature has to be requested before show, or the
								// dialog keeps its title bar.
								ADDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								ADDialog.show();

							}
						}
					}
				}});
			// Each district tab follows the same pattern: do nothing if it is already active,
			// otherwise store its code, highlight itself, clear the other four and rebuild the
			// schedule on the handler.
			txtDistrictAll = (TextView)findViewById(R.id.district_all);
			txtDistrictAll.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					String currentRegion = "ALL";
					if(!currentRegion.equals(strTargetRegion)){
						strTargetRegion = "ALL";

						txtDistrictAll.setBackgroundResource(R.drawable.rounded_rectangle_border);
						txtDistrictHKI.setBackgroundDrawable(null);
						txtDistrictKLN.setBackgroundDrawable(null);
						txtDistrictNT.setBackgroundDrawable(null);
						txtDistrictMacau.setBackgroundDrawable(null);

						// The rebuild runs on a later pass of the handler instead of inside the
						// click, followed by dismissLoading.
						_Handler.post(new Runnable(){
							public void run() {
								processTargetDateData();
								loadScheduleData();
								dismissLoading();
							}});	
					}				
				}
			});
			txtDistrictHKI = (TextView)findViewById(R.id.district_hki);
			txtDistrictHKI.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					String currentRegion = "1";
					if(!currentRegion.equals(strTargetRegion)){
						strTargetRegion = "1";

						txtDistrictHKI.setBackgroundResource(R.drawable.rounded_rectangle_border);
						txtDistrictAll.setBackgroundDrawable(null);
						txtDistrictKLN.setBackgroundDrawable(null);
						txtDistrictNT.setBackgroundDrawable(null);
						txtDistrictMacau.setBackgroundDrawable(null);

						_Handler.post(new Runnable(){
							public void run() {
								processTargetDateData();
								loadScheduleData();
								dismissLoading();
							}});	
					}				
				}
			});
			txtDistrictKLN = (TextView)findViewById(R.id.district_kln);
			txtDistrictKLN.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					String currentRegion = "2";
					if(!currentRegion.equals(strTargetRegion)){
						strTargetRegion = "2";

						txtDistrictKLN.setBackgroundResource(R.drawable.rounded_rectangle_border);
						txtDistrictHKI.setBackgroundDrawable(null);
						txtDistrictAll.setBackgroundDrawable(null);
						txtDistrictNT.setBackgroundDrawable(null);
						txtDistrictMacau.setBackgroundDrawable(null);

						_Handler.post(new Runnable(){
							public void run() {
								processTargetDateData();
								loadScheduleData();
								dismissLoading();
							}});	
					}				
				}
			});
			txtDistrictNT = (TextView)findViewById(R.id.district_nt);
			txtDistrictNT.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					String currentRegion = "3";
					if(!currentRegion.equals(strTargetRegion)){
						strTargetRegion = "3";

						txtDistrictNT.setBackgroundResource(R.drawable.rounded_rectangle_border);
						txtDistrictHKI.setBackgroundDrawable(null);
						txtDistrictKLN.setBackgroundDrawable(null);
						txtDistrictAll.setBackgroundDrawable(null);
						txtDistrictMacau.setBackgroundDrawable(null);

						_Handler.post(new Runnable(){
							public void run() {
								processTargetDateData();
								loadScheduleData();
								dismissLoading();
							}});	
					}				
				}
			});
			txtDistrictMacau = (TextView)findViewById(R.id.district_macau);
			txtDistrictMacau.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					String currentRegion = "4";
					if(!currentRegion.equals(strTargetRegion)){
						strTargetRegion = "4";

						txtDistrictMacau.setBackgroundResource(R.drawable.rounded_rectangle_border);
						txtDistrictHKI.setBackgroundDrawable(null);
						txtDistrictKLN.setBackgroundDrawable(null);
						txtDistrictAll.setBackgroundDrawable(null);
						txtDistrictNT.setBackgroundDrawable(null);

						_Handler.post(new Runnable(){
							public void run() {
								processTargetDateData();
								loadScheduleData();
								dismissLoading();
							}});	
					}				
				}
			});
			// Initial highlight; strTargetRegion still holds its field default "ALL" at this
			// point.
			if(strTargetRegion.equals("ALL")){
				txtDistrictAll.setBackgroundResource(R.drawable.rounded_rectangle_border);
				txtDistrictHKI.setBackgroundDrawable(null);
				txtDistrictKLN.setBackgroundDrawable(null);
				txtDistrictNT.setBackgroundDrawable(null);
			}
			findViewById(R.id.btn_back).setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					finish();
				}});
			// Description starts collapsed. btn_close marks a collapsed section and btn_expand an
			// open one, the same convention the venue headers use.
			findViewById(R.id.descriptionbox).setVisibility(View.GONE);
			((ImageView)findViewById(R.id.opendescription)).setImageResource(R.drawable.btn_close);
			findViewById(R.id.descriptiontabheader).setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					View view = findViewById(R.id.descriptionbox);
					ImageView viewBtn = (ImageView)findViewById(R.id.opendescription);
					if (view.getVisibility()== View.VISIBLE){
						view.setVisibility(View.GONE);
						viewBtn.setImageResource(R.drawable.btn_close);
					}else{
						view.setVisibility(View.VISIBLE);
						viewBtn.setImageResource(R.drawable.btn_expand);
					}
				}});
			Log.d(getClass().getName(), findViewById(R.id.galleryDateList).getClass().getName());
			glyDateList = (Gallery)findViewById(R.id.galleryDateList);
			// Maps a gallery position back to its day key and rebuilds the schedule for it.
			glyDateList.setOnItemSelectedListener(new OnItemSelectedListener(){

				public void onItemSelected(AdapterView<?> parent, 
						View selectedView, int position, long id) {
					try {
						// Guards the placeholder case: when dateList is empty, completedDownload
						// shows one "today" label with no matching key, so selecting it changes
						// nothing.
						if (dateList.size()>position){
							// A ParseException cannot normally occur here, because every dateList
							// entry was produced by sdf.
							strTargetDate = dateList.get(position);
							dtTargetDate.setTime(sdf.parse(strTargetDate));
							_Handler.post(new Runnable(){
								public void run() {
									processTargetDateData();
									loadScheduleData();
									dismissLoading();
								}});
						}
					} catch (ParseException e) {
					}
				}
				public void onNothingSelected(AdapterView<?> parent) {
				}});

			imgMovieThumb = (ImageView)findViewById(R.id.moiveImage);
			lytCinemaList = (LinearLayout)findViewById(R.id.cinemalist);


		}

		/**
		 * Shows a loading dialog whose cancel closes the screen, then starts the four fetches.
		 * Their callbacks finish the work asynchronously; the method itself always returns true.
		 */
		protected boolean initData(){
			final MovieDetailActivity self = this;
			showLoading(this.getResources().getString(R.string.loading_win_title),
					this.getResources().getString(R.string.loading_msg_downloadserver)	,
					new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog) {
					self.finish();				
				}});
			this.isCalling[0]= this.rat.getMiscTaker().getData(new BasicCallBack<MiscellaneousBean>(){

				public void recivedData(MiscellaneousBean bean) {
					if (_AbstractResourceTaker.ISDEBUG){
						Log.d(getClass().getName(), "MiscItem got");
					}
					isCalling[0] = false;
					isCalled[0] = true;
					miscBean = bean;
					// Whichever of the three data callbacks arrives last triggers
					// completedDownload, so their completion order does not matter.
					if (isCalled[0] && isCalled[1] && isCalled[2]){
						completedDownload();
					}
				}

				public void onFail(Exception ex) {
					if (_AbstractResourceTaker.ISDEBUG){
						Log.d(getClass().getName(), "MiscItem fail", ex);
					}
					// Maps failures to messages: timeouts and socket errors to the network-timeout
					// text, unknown host to no network, refused connections and CLAPIException to
					// server maintenance, and any other exception to the unknown error. Debug
					// builds show the CLAPIException message itself. Cancelling the dialog closes
					// the screen.
					String strMessage = self.getResources().getString(R.string.error_unknown);
					if (ex instanceof SocketTimeoutException){
						strMessage = self.getResources().getString(R.string.error_network_timeout);
					}else if (ex instanceof UnknownHostException){
						strMessage = self.getResources().getString(R.string.error_no_network);
					}else if (ex instanceof SocketException){
						strMessage = self.getResources().getString(R.string.error_network_timeout);
					}else if (ex instanceof HttpHostConnectException){
						strMessage = self.getResources().getString(R.string.error_server_maintain);
					}else if (ex instanceof CLAPIException){
						strMessage = self.getResources().getString(R.string.error_server_maintain);
						if (ResourceTaker.ISDEBUG){
							strMessage = ex.getMessage();
						}
					}
					self.showError("", strMessage, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							self.finish();
						}
					} );
				}});
			// Show group fetch; its data fills the movie header, which loadScheduleData later
			// needs as showGroupBean.
			this.isCalling[1] = this.rat.getShowGroupTaker().getData(new BasicCallBack<ShowGroupList>(){

				public void recivedData(ShowGroupList groups) {
					if (_AbstractResourceTaker.ISDEBUG){
						Log.d(getClass().getName(), "ShowGroupItem got");
					}
					isCalling[1] = false;
					isCalled[1] = true;
					showGroupList = groups;
					// loadMovieData touches views, so it is posted to the handler, and it runs as
					// soon as groups arrive without waiting for the other fetches.
					_Handler.post(new Runnable(){

						public void run() {
							loadMovieData();
						}});
					if (isCalled[0] && isCalled[1] && isCalled[2]){
						completedDownload();
					}
				}

				public void onFail(Exception ex) {
					if (_AbstractResourceTaker.ISDEBUG){
						Log.d(getClass().getName(), "ShowGroupItem fail", ex);
					}
					String strMessage = self.getResources().getString(R.string.error_unknown);
					if (ex instanceof SocketTimeoutException){
						strMessage = self.getResources().getString(R.string.error_network_timeout);
					}else if (ex instanceof UnknownHostException){
						strMessage = self.getResources().getString(R.string.error_no_network);
					}else if (ex instanceof SocketException){
						strMessage = self.getResources().getString(R.string.error_network_timeout);
					}else if (ex instanceof HttpHostConnectException){
						strMessage = self.getResources().getString(R.string.error_server_maintain);
					}else if (ex instanceof CLAPIException){
						strMessage = self.getResources().getString(R.string.error_server_maintain);
						if (ResourceTaker.ISDEBUG){
							strMessage = ex.getMessage();
						}
					}
					self.showError("", strMessage, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							self.finish();
						}
					} );
				}});
			// Fetches the shows of strShowGroupId within gcShowStartDate and gcShowEndDate
			// (arguments after the callback), then derives the bookable day list.
			this.isCalling[2] = this.rat.getShowTaker().getDateList(new BasicCallBack<List<ShowBean>>(){

				public void recivedData(List<ShowBean> shows) {
					try{
						showList = shows;
						dateList = new ArrayList<String>();
						displayDateList = new ArrayList<String>();
						// Replaces the loading text with the processing message while the day list
						// is built.
						showLoading(self.getResources().getString(R.string.loading_win_title),
								self.getResources().getString(R.string.loading_msg_processing),new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										self.finish();
									}
						} );
						if (showList != null && showList.size()>0){


							// A day is listed only if one of its shows has a sales window strictly
							// containing now; the contains check collapses repeated days to one
							// entry.
							for(ShowBean sb : showList){
								Date dtShowStartDate = sb.dtSalesStartDateTime;
								Date dtShowEndDate = sb.dtSalesEndDateTime;
								Date dtnow = new Date();
								if(dtShowStartDate.before(dtnow) && dtShowEndDate.after(dtnow)){
									String strDateStr = sdf.format(sb.dtShowDateTime);
									String strDateStr2 = datedaysdf.format(sb.dtShowDateTime);
									if (!dateList.contains(strDateStr)){
										dateList.add(strDateStr);
									}
								}
							}
							// Sorting before building displayDateList keeps the two lists
							// index-aligned.
							Collections.sort(dateList);
							for(String strDateList : dateList){
								Date dtDisplayDate = sdf.parse(strDateList);
								String strDisplayDate = datedaysdf.format(dtDisplayDate);
								displayDateList.add(strDisplayDate);
							}
							// A requested date with no bookable shows falls back to the earliest
							// available date; with none, completedDownload shows today.
							if (!dateList.isEmpty() && !dateList.contains(strTargetDate)){
								strTargetDate = dateList.get(0);
								dtTargetDate.setTime(sdf.parse(strTargetDate));
							}
						}
						// Slot 2 is marked done even when no show qualifies; completedDownload
						// then shows a single "today" label and the empty-venue row.
						System.gc();
						isCalling[2] = false;
						isCalled[2] = true;
						if (isCalled[0] && isCalled[1] && isCalled[2]){
							completedDownload();
						}
					}catch (Exception ex){
						if (_AbstractResourceTaker.ISDEBUG){
							Log.d(getClass().getName(), "ShowGroupItem fail", ex);
						}
						String strMessage = self.getResources().getString(R.string.error_unknown);
						if (ex instanceof SocketTimeoutException){
							strMessage = self.getResources().getString(R.string.error_network_timeout);
						}else if (ex instanceof UnknownHostException){
							strMessage = self.getResources().getString(R.string.error_no_network);
						}else if (ex instanceof SocketException){
							strMessage = self.getResources().getString(R.string.error_network_timeout);
						}else if (ex instanceof HttpHostConnectException){
							strMessage = self.getResources().getString(R.string.error_server_maintain);
						}else if (ex instanceof CLAPIException){
							strMessage = self.getResources().getString(R.string.error_server_maintain);
							if (ResourceTaker.ISDEBUG){
								strMessage = ex.getMessage();
							}
						}
						self.showError("", strMessage, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								self.finish();
							}
						} );
					}
				}

				public void onFail(Exception ex) {
					if (_AbstractResourceTaker.ISDEBUG){
						Log.d(getClass().getName(), "ShowGroupItem fail", ex);
					}
					String strMessage = self.getResources().getString(R.string.error_unknown);
					if (ex instanceof SocketTimeoutException){
						strMessage = self.getResources().getString(R.string.error_network_timeout);
					}else if (ex instanceof UnknownHostException){
						strMessage = self.getResources().getString(R.string.error_no_network);
					}else if (ex instanceof SocketException){
						strMessage = self.getResources().getString(R.string.error_network_timeout);
					}else if (ex instanceof HttpHostConnectException){
						strMessage = self.getResources().getString(R.string.error_server_maintain);
					}else if (ex instanceof CLAPIException){
						strMessage = self.getResources().getString(R.string.error_server_maintain);
						if (ResourceTaker.ISDEBUG){
							strMessage = ex.getMessage();
						}
					}
					self.showError("", strMessage, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							self.finish();
						}
					} );
				}}, strShowGroupId,null,gcShowStartDate.getTime(),gcShowEndDate.getTime());	
			// Ad-source fetch, independent of the other three: initalAD runs as soon as it
			// succeeds. On failure a message is chosen but no ad is set up.
			this.isCalling[3] = this.rat.getADSourceTaker().getData(new BasicCallBack<Map<String,String>>(){
				public void recivedData(Map adSources) {
					isCalling[3] = false;
					isCalled[3] = true;
					mpAD = (Map<String, String>)adSources;
					if (_AbstractResourceTaker.ISDEBUG){
						Log.d(getClass().getName(), "ADSource got: " + mpAD.get("ADSOURCE"));
					}
					if (isCalled[3]){
						initalAD();
					}	
				}
				@Override
				public void onFail(Exception ex) {
					if (_AbstractResourceTaker.ISDEBUG){
						Log.d(getClass().getName(), "AD fail", ex);
					}
					String strMessage = self.getResources().getString(R.string.error_unknown);
					if (ex instanceof SocketTimeoutException){
						strMessage = self.getResources().getString(R.string.error_network_timeout);
					}else if (ex instanceof UnknownHostException){
						strMessage = self.getResources().getString(R.string.error_no_network);
					}else if (ex instanceof SocketException){
						strMessage = self.getResources().getString(R.string.error_network_timeout);
					}else if (ex instanceof HttpHostConnectException){
						strMessage = self.getResources().getString(R.string.error_server_maintain);
					}else if (ex instanceof CLAPIException){
						strMessage = self.getResources().getString(R.string.error_server_maintain);
						if (ResourceTaker.ISDEBUG){
							strMessage = ex.getMessage();
						}
					}
				}});
			if (!this.isCalling[0] && !this.isCalling[1] && !this.isCalling[2] && !this.isCalling[3]){
			}
			return true;
		}

		/**
		 * Posts the final setup to the UI thread. If no day qualified, today's label is added as a
		 * placeholder. The gallery selects strTargetDate's position, or 0 when it is absent
		 * because indexOf returns -1. Then the schedule is built and the date and district bars
		 * are revealed.
		 */
		private void completedDownload(){
			final MovieDetailActivity self = this;		
			this._Handler.post(new Runnable(){
				public void run() {
					if (self.displayDateList.size()<1){
						String strDisplayDate = self.datedaysdf.format(new Date());
						self.displayDateList.add(strDisplayDate);
					}
					ArrayAdapter<String> dateAdapter = new ArrayAdapter<String>(MovieDetailActivity.this, R.layout.moviedetaildateitem, R.id.textDate, self.displayDateList);
					glyDateList.setAdapter(dateAdapter);
					glyDateList.setSelection(Math.max(0, dateList.indexOf(strTargetDate)));
					processTargetDateData();				
					loadScheduleData();				
					rldateListRelativeLayout.setVisibility(View.VISIBLE);
					lldistrictListLinearLayout.setVisibility(View.VISIBLE);
					dismissLoading();
				}});

		}

		/**
		 * Needs showList and miscBean, so it is only called after slots 0–2 have succeeded. For
		 * each show on strTargetDate, it files the show under its venue id whatever the region. It
		 * adds the venue once, from miscBean.venueList, when the venue's region code matches, the
		 * target is "ALL", or the venue's code is empty. Shows whose venue fails the filter or is
		 * missing from venueList keep a timing list but get no row.
		 */
		private void processTargetDateData(){
			if (this.showList != null && this.showList.size()>0){			
				List<String> venueIdList = new ArrayList<String>();
				this.currentDateVenueList = new ArrayList<VenueBean>();
				currentDateShowTimeList = new HashMap<String, List<ShowBean>>();
				for(ShowBean sb : this.showList){
					String strDateStr = sdf.format(sb.dtShowDateTime);
					if (this.strTargetDate.equals(strDateStr)){

						List<ShowBean> timingList = currentDateShowTimeList.get(sb.strVenueId);
						if (timingList == null){
							timingList = new ArrayList<ShowBean>();				
						}
						timingList.add(sb);
						currentDateShowTimeList.put(sb.strVenueId, timingList);

						if (!venueIdList.contains(sb.strVenueId)){
							for (VenueBean vb : this.miscBean.venueList){
								if (vb.strId.equals(sb.strVenueId) && (vb.strRegionCode.equals(this.strTargetRegion) || this.strTargetRegion.equals("ALL") || vb.strRegionCode.equals(""))){
									if (_AbstractResourceTaker.ISDEBUG){
										Log.d(getClass().getName(),"vb.strId: "+vb.strId+"/vb.strRegionCode:"+vb.strRegionCode+"/strTargetRegion:"+this.strTargetRegion);
									}
									this.currentDateVenueList.add(vb);
									venueIdList.add(vb.strId);
									break;								
								}
							}
						}

					}
				}	
				// Each venue's shows are sorted by start time so tickets read left to right in
				// time order.
				for (List<ShowBean> timingList : currentDateShowTimeList.values()){
					Collections.sort(timingList,new CompareShowTime());
				}
			}
		}


		/**
		 * Picks the group whose strId equals strShowGroupId, the last one if several match, and
		 * fills the header texts in "zh_TW" or English. Nothing happens if no group matches.
		 */
		private void loadMovieData(){
			for (ShowGroupBean sgb : this.showGroupList){
				if(sgb.strId.equals(this.strShowGroupId)){
					showGroupBean = sgb;
				}
			}
			if (showGroupBean != null){
				txtMovieName.setText((rat.getCurrentLang().equals("zh_TW")?showGroupBean.strName_tc:showGroupBean.strName_eng));
				txtMovieDirector.setText((rat.getCurrentLang().equals("zh_TW")?showGroupBean.strDirector_tc:showGroupBean.strDirector_eng));
				txtMovieCast.setText((rat.getCurrentLang().equals("zh_TW")?showGroupBean.strCast_tc:showGroupBean.strCast_eng));
				txtMovieLanguage.setText((rat.getCurrentLang().equals("zh_TW")?showGroupBean.strSubtitle_tc:showGroupBean.strSubtitle_eng));
				txtMovieLength.setText((rat.getCurrentLang().equals("zh_TW")?showGroupBean.strDuration_tc:showGroupBean.strDuration_eng));
				txtMovieRate.setText((rat.getCurrentLang().equals("zh_TW")?showGroupBean.strFilmCategory_tc:showGroupBean.strFilmCategory_eng));
				// The class III icon is shown only for English category "III" and is never hidden
				// again.
				if (showGroupBean.strFilmCategory_eng.equals("III")){
					imgClassThree.setVisibility(View.VISIBLE);
				}
				String strSourceHTML;
				if (rat.getCurrentLang().equals("zh_TW")){
					strSourceHTML = showGroupBean.strDesc_tc;
				}else{
					strSourceHTML = showGroupBean.strDesc_eng;
				}
				if (strSourceHTML!=null){
					txtMovieDescription.setText(Html.fromHtml(strSourceHTML));
				}
				Drawable dwDefault = getResources().getDrawable(R.drawable.defaultimage);
				String strThumbnail;
				if (rat.getCurrentLang().equals("zh_TW")){
					strThumbnail = showGroupBean.strLargeImage_tc;
				}else{
					strThumbnail = showGroupBean.strLargeImage_eng;
				}
				// The large image is preferred; the thumbnail of the same language is the
				// fallback, and the default image is used when both are null.
				if (strThumbnail == null){
					if (rat.getCurrentLang().equals("zh_TW")){
						strThumbnail = showGroupBean.strThumbnail_tc;
					}else{
						strThumbnail = showGroupBean.strThumbnail_eng;
					}
				}

				if(strThumbnail!= null){
					if (! strThumbnail.startsWith("http://")&&strThumbnail.indexOf("http:/")==0){
						strThumbnail = strThumbnail.replaceAll("http:/", "http://");
					}
					// A drawable cached in rat for this group is reused. Otherwise the image is
					// queued for download and cached with setShowGroupDrawable before being shown.
					if (this.rat.getShowGroupDrawable(showGroupBean)!= null){
						imgMovieThumb.setImageDrawable(this.rat.getShowGroupDrawable(showGroupBean));
					}else{
						this.rat.queueDownloadImage(strThumbnail,this.rat.getDefImageUtil(),new BasicCallBack<Drawable>(){

							public void recivedData(Drawable image) {
								rat.setShowGroupDrawable(showGroupBean, image);
								final Drawable dwImage = image;
								_Handler.post(new Runnable(){

									public void run() {
										if (dwImage != null){
											((BitmapDrawable)dwImage).setAntiAlias(true);
										}
										imgMovieThumb.setImageDrawable(dwImage);
									}});
							}

							public void onFail(Exception ex) {	
								Log.d(getClass().getName(), "Fail to download image", ex);
								// A failed download shows loading_thumbnail, not the defaultimage
								// used when there is no URL at all.
								_Handler.post(new Runnable(){

									public void run() {
										Drawable dwDefault = getResources().getDrawable(R.drawable.loading_thumbnail);
										imgMovieThumb.setImageDrawable(dwDefault);
									}});
							}								
						});
					}
				}else{
					imgMovieThumb.setImageDrawable(dwDefault);
				}			
			}		
		}

		/**
		 * Rebuilds the cinema list for the current day and region from currentDateVenueList and
		 * currentDateShowTimeList. Each venue gets a clickable header followed by rows of
		 * show-time tickets. Without a show group it shows an error and an empty row.
		 */
		private void loadScheduleData(){
			if (this.showGroupBean != null){

				// At the bottom when scroll offset plus viewport height equals content height, and
				// the page has been scrolled at all. Example: content 2000, viewport 800, scrollY
				// 1200 gives true.
				bnIsLast = this.scrMain.getScrollY()>0 && (this.scrMain.getScrollY()+this.scrMain.getHeight()== this.llMain.getHeight());
				if (_AbstractResourceTaker.ISDEBUG){
					Log.d(getClass().getName(),"Scoll Last: "+bnIsLast);
				}

				// Old rows are removed first, so every rebuild starts from an empty list.
				lytCinemaList.removeAllViews();
				if (this.showList != null && this.showList.size()>0 && this.currentDateVenueList != null && this.currentDateVenueList.size()>0){			

					Collections.sort(this.currentDateVenueList, new MiscellaneousBean.venueComparator());
					for (VenueBean vb :this.currentDateVenueList){
						
						
						LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);	
						View venueHeader = layoutInflater.inflate(R.layout.moviedetailvenueheader, null);
						final String strVenueId = vb.strId;
						// Every drawn venue is recorded as open, which makes the visibility check
						// at the end of this loop always expand it.
						openedVenueIdList.add(strVenueId);
						final ImageView venueBtn = (ImageView)venueHeader.findViewById(R.id.opencinemasch);
						final LinearLayout venueTiming = new LinearLayout(this);
						venueTiming.setOrientation(LinearLayout.VERTICAL);
						
						((TextView)venueHeader.findViewById(R.id.cinamaname)).setText((rat.getCurrentLang().equals("zh_TW")?vb.strName_tc:vb.strName_eng));
						// Toggles this venue's timings and records the state. When expanding while
						// at the bottom, it scrolls down again so the newly shown rows stay in
						// view.
						venueHeader.setOnClickListener(new OnClickListener(){
							public void onClick(View v) {
								if (venueTiming.getVisibility()== View.VISIBLE){
									openedVenueIdList.remove(strVenueId);
									venueTiming.setVisibility(View.GONE);
									venueBtn.setImageResource(R.drawable.btn_close);
					
								}else{
									openedVenueIdList.add(strVenueId);
									venueTiming.setVisibility(View.VISIBLE);
									venueBtn.setImageResource(R.drawable.btn_expand);
									bnIsLast = scrMain.getScrollY()>0 && (scrMain.getScrollY()+scrMain.getHeight()== llMain.getHeight());
									if (bnIsLast){
										_Handler.post(new Runnable(){

											public void run() {
												scrMain.smoothScrollTo(0, llMain.getHeight());
											}});
									}
								}
							}			
						});
						lytCinemaList.addView(venueHeader,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
						int intShowIndex = 0;
						// The number of textTiming ids in the moviedetailvenueline layout, from 7
						// down to 4, sets how many tickets fit per row; a layout with fewer than
						// four is rejected with a RuntimeException.
						View view = layoutInflater.inflate(R.layout.moviedetailvenueline, null);
						int intViewSize = 0;
						if (view.findViewById(R.id.textTiming7)!= null){
							intViewSize = 7;
						}else if (view.findViewById(R.id.textTiming6)!= null){
							intViewSize = 6;
						}else if (view.findViewById(R.id.textTiming5)!= null){
							intViewSize = 5;
						}else if (view.findViewById(R.id.textTiming4)!= null){
							intViewSize = 4;
						}else{
							throw new RuntimeException("moviedetailvenueline is invalid");
						}
						TextView[] viewList = getTextViewList(view,intViewSize);
						List<ShowBean> showBeanList = currentDateShowTimeList.get(vb.strId);
						if (ResourceTaker.ISDEBUG){
							Log.d(getClass().getName(),"Cinema: "+vb.strId+" have "+showBeanList.size()+" shows");
						}
						if (showBeanList != null){
							for (final ShowBean sb :showBeanList){
								// The slot is the show index modulo the row width. Example: 9
								// shows with 4 slots give rows of 4, 4 and 1, and show 8 lands in
								// slot 0 of the third row.
								TextView curTextView = viewList[intShowIndex%intViewSize];
								if (ResourceTaker.ISDEBUG){
									Log.d(getClass().getName(),"Cinema: intShowIndex % intViewSize: "+intShowIndex % intViewSize);
								}
								// Only filled slots get the ticket background and a listener;
								// unused slots in the last row keep the layout's defaults.
								curTextView.setBackgroundResource(R.drawable.ticket_white);
								curTextView.setText(showSdf.format(sb.dtShowDateTime));
								curTextView.setOnClickListener(new OnClickListener(){

									public void onClick(View view) {
										// The hour is read in the device's default time zone, like
										// the formats that print the time.
										GregorianCalendar gcCal = new GregorianCalendar();
										Date dtShowTime = sb.dtShowDateTime;
										gcCal.setTime(dtShowTime);
										// Shows before 6am count as the previous day's schedule, so ask for confirmation first
										if (gcCal.get(Calendar.HOUR_OF_DAY)>=6){
											Intent target = new Intent(MovieDetailActivity.this, ShowDetailActivity.class);
											target.putExtra("SHOWGROUPID", strShowGroupId);
											target.putExtra("SHOWID", sb.strId);
											target.putExtra("VENUEID", sb.strVenueId);
											target.putExtra("DATE", strTargetDate);	
											target.putExtra("FROM", "MOVIEDETAIL");
											startActivity(target);
											
										}else{											
											// Fills the three placeholders of midnight_msg with
											// the show's date, its time and the previous day's
											// date. A show at 01:30 is thus also described under
											// the day before.
											String strShowDate = datedaysdf2.format(dtShowTime);
											GregorianCalendar gcYesterday = new GregorianCalendar();
											gcYesterday.setTime(dtShowTime);
											gcYesterday.add(Calendar.DAY_OF_MONTH, -1);
											String strShowTime = showSdf2.format(dtShowTime);
											String strWarningMsg = getString(R.string.midnight_msg);
											String strDisplayDate = datedaysdf2.format(gcYesterday.getTime());
											
											strWarningMsg = strWarningMsg.replaceAll("%%%SHOWDATE%%%", strShowDate);
											strWarningMsg = strWarningMsg.replaceAll("%%%SHOWTIME%%%", strShowTime);
											strWarningMsg = strWarningMsg.replaceAll("%%%DISPLAYTIME%%%", strDisplayDate);
											
											AlertDialog.Builder alertBldr = new AlertDialog.Builder(_self);
											alertBldr.setMessage(strWarningMsg);
											// Not cancelable, so only the confirm and cancel
											// buttons close the warning.
											alertBldr.setCancelable(false);
											alertBldr.setPositiveButton(MovieDetailActivity.this.getString(R.string.confirm), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													
													Intent target = new Intent(MovieDetailActivity.this, ShowDetailActivity.class);
													target.putExtra("SHOWGROUPID", strShowGroupId);
													target.putExtra("SHOWID", sb.strId);
													target.putExtra("VENUEID", sb.strVenueId);
													target.putExtra("DATE", strTargetDate);	
													target.putExtra("FROM", "MOVIEDETAIL");			
													startActivity(target);
												}
											});
											alertBldr.setNegativeButton(MovieDetailActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.cancel();
												}
											});
											
											
											alertBldr.show();
			
										}
																	
									}});
								intShowIndex++;
								// A row is added when it is full or when the last show has been
								// placed, and a fresh row is inflated. After the last show that
								// fresh row is never added.
								if ((intShowIndex % intViewSize == 0) ||(showBeanList.size() ==intShowIndex)){								
									if (ResourceTaker.ISDEBUG){
										Log.d(getClass().getName(),"Add View: "+view.hashCode());
									}
									
									venueTiming.addView(view,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));	
									view =  layoutInflater.inflate(R.layout.moviedetailvenueline, null);
									viewList = getTextViewList(view,intViewSize);
								}						
							}
					
						}
						// The timings container is added right after its header, so the header
						// toggles the block directly beneath it.
						lytCinemaList.addView(venueTiming,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));

						if (!openedVenueIdList.contains(strVenueId)){
							venueTiming.setVisibility(View.GONE);
							venueBtn.setImageResource(R.drawable.btn_close);				
						}else{
							venueTiming.setVisibility(View.VISIBLE);
							venueBtn.setImageResource(R.drawable.btn_expand);
						}
					}
					// Restoring the bottom position is posted so it runs after the new rows have
					// been laid out and llMain has its new height.
					if (bnIsLast){
						_Handler.post(new Runnable(){

							public void run() {
								scrMain.smoothScrollTo(0, llMain.getHeight());
							}});
					}
				}else{
					// Empty state: a single header with the no-cinema text and no toggle icon.
					LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);	
					View venueHeader = layoutInflater.inflate(R.layout.moviedetailvenueheader, null);
					((TextView)venueHeader.findViewById(R.id.cinamaname)).setText(R.string.no_cinema_avaliable);
					((ImageView)venueHeader.findViewById(R.id.opencinemasch)).setVisibility(View.GONE);		
					lytCinemaList.addView(venueHeader,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
				}	

			}else{
				// No group matched strShowGroupId; the error dialog closes the screen on cancel,
				// and the empty row fills the list meanwhile.
				this.showError("", this.getResources().getString(R.string.error_loadingshowgroup_missing), 
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								MovieDetailActivity.this.finish();
							}
				} );

				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);	
				View venueHeader = layoutInflater.inflate(R.layout.moviedetailvenueheader, null);
				((TextView)venueHeader.findViewById(R.id.cinamaname)).setText(R.string.no_cinema_avaliable);
				((ImageView)venueHeader.findViewById(R.id.opencinemasch)).setVisibility(View.GONE);		
				lytCinemaList.addView(venueHeader,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
			}
		}
		/**
		 * Collects the first intViewSize ticket views of a row. The first three are always looked
		 * up; callers pass 4 to 7, so the array is always large enough.
		 */
		private TextView[] getTextViewList(View parent,int intViewSize){
			TextView[] result = new TextView[intViewSize];
			result[0]= (TextView)parent.findViewById(R.id.textTiming1);
			result[1]= (TextView)parent.findViewById(R.id.textTiming2);
			result[2]= (TextView)parent.findViewById(R.id.textTiming3);
			if (intViewSize>=4){
				result[3]= (TextView)parent.findViewById(R.id.textTiming4);
			}
			if (intViewSize>=5){
				result[4]= (TextView)parent.findViewById(R.id.textTiming5);
			}
			if (intViewSize>=6){
				result[5]= (TextView)parent.findViewById(R.id.textTiming6);
			}
			if (intViewSize>=7){
				result[6]= (TextView)parent.findViewById(R.id.textTiming7);
			}
			return result;
		}


		/**
		 * Sets up the ad chosen by "ADSOURCE". "ADMOB" adds a banner AdView with the "ADPARAM" key
		 * to llAdView on the handler. "PIXELAD" configures the AdControl from the layout with that
		 * key. "MTELAD" and any other value start the banner timer.
		 */
		public void initalAD() {
			// Once the screen closes, onDestroy cancels the timer, which then takes no task.
			if (isFinishing()) return;
			android.view.ViewGroup.LayoutParams lpADMODview = new android.view.ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
			final MovieDetailActivity self= this;
			String strADSource = mpAD.get("ADSOURCE");

			if (strADSource.equals("ADMOB")){
				this._Handler.post(new Runnable(){

					public void run() {
						String strADMODKey = mpAD.get("ADPARAM");
						android.view.ViewGroup.LayoutParams lpADMODview = new android.view.ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
						self.adView = new AdView(self, AdSize.BANNER, strADMODKey);
						self.llAdView.addView(self.adView, lpADMODview);
						self.adView.loadAd(new AdRequest());	
					}});
			}else if(strADSource.equals("MTELAD")){
				// No initial delay and intAdStartTime still 0, so the first tick fetches the ad
				// list and switches to a banner at once.
				adFlipperTimer.scheduleAtFixedRate(adFlipperTimeTask, 0, ADTIMER_PERIOD);
			}
			else if(strADSource.equals("PIXELAD")){
				String strPixelKey = mpAD.get("ADPARAM");
				AdControl adControl;
				adControl = (AdControl)findViewById(R.id.adControl);

				AdControl.OnAdCompletedListener oncomplete = new AdControl.OnAdCompletedListener()
				{
					public void OnAdCompleted()
					{
						Log.d("AdControl test", "Loaded!");
					}
				};
				adControl.setOnAdCompletedListener(oncomplete);
				adControl.setSID(strPixelKey);
			}else{
				adFlipperTimer.scheduleAtFixedRate(adFlipperTimeTask, 0, ADTIMER_PERIOD);
			}
		}
		/**
		 * Stops the AdView and the timer, then frees the ad taker's memory. A cancelled Timer
		 * accepts no further schedules, which is why initalAD returns early once finishing.
		 */
		@Override
		public void onDestroy() {
			if (adView!= null){
				adView.destroy();
			}
			this.adFlipperTimer.cancel();
			this.adFlipperTimeTask.cancel();
			this.rat.getADTaker().freeMemory();
			super.onDestroy();
		}
		@Override
		protected void onStart() {
			super.onStart();
			// onStart and onResume let timer ticks run again; onPause stops them through
			// bnFreezeAD.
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
			this.bnFreezeAD = true;
		}


		/**
		 * Orders shows by ascending start time; used to sort each venue's timing list.
		 */
		protected class CompareShowTime implements Comparator<ShowBean>{

			public int compare(ShowBean o1, ShowBean o2) {
				return o1.dtShowDateTime.compareTo(o2.dtShowDateTime);
			}		
		}
	}
