/*
 * Shows the seat plan for one show in a WebView and lets the user pick seats before moving on to
 * ticket type selection. onCreate reads the extras and builds the layout. initData then starts
 * three downloads that share the isCalling and isCalled flags, and whichever arrives last posts
 * loadScheduleData. That method picks the show, its ticket limit and hall rules, fills the labels,
 * fetches prices and loads the seat plan HTML with injected scripts. The page calls addSeat
 * through ViewController to toggle seats, and confirm hands show and seats to the current
 * transaction.
 */
package com.evnevo.uacinemaapps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.Beans.MiscellaneousBean;
import com.evnevo.CityLine.Beans.ShowBean;
import com.evnevo.CityLine.Beans.ShowGroupBean;
import com.evnevo.CityLine.Beans.ShowGroupList;
import com.evnevo.CityLine.Beans.TicketPriceBean;
import com.evnevo.CityLine.Beans.TicketTypeBean;
import com.evnevo.CityLine.Beans.TixMaxBean;
import com.evnevo.CityLine.Beans.VenueBean;
import com.evnevo.CityLine.Beans.VenueFacilityBean;
import com.evnevo.CityLine.CLTransactionUtil;
import com.evnevo.Tools.Net.NetUtil;
import com.evnevo.Tools.Threading.MapIOThread;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;

public class SelectSeatActivity extends _AbstractActivity{
	
	public static final boolean SHOWOVERVIEWONDEFAULT=false;
	
	/**
	 * Parses and formats the date extra in year-month-day form; EXTRASDF_DATE below is this same
	 * instance.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	
	//Name Tag
	public static final String EXTRA_VENUEID = "VENUEID";
	public static final String EXTRA_SHOWGROUPID = "SHOWGROUPID";
	public static final String EXTRA_SHOWID="SHOWID";
	public static final String EXTRA_DATE="DATE";
	public static final String EXTRA_USERNAME="USERNAME";

	public static final SimpleDateFormat EXTRASDF_DATE=sdf;
	
	public static final String EXTRA_FROM="FROM";
	
	public static final String EXTRAVALUE_FROM_MOVIEDETAIL="MOVIEDETAIL";
	public static final String EXTRAVALUE_FROM_CINEMA="CINEMA";
		
	/**
	 * When true, both addSeat and the confirm check skip the adjacency rules; loadScheduleData
	 * sets it for halls whose English name contains either of two listed words.
	 */
	public boolean bnAllowNonAdjacent=false;
	
	/**
	 * Index 0 tracks the miscellaneous data, 1 the show group list and 2 the show list;
	 * isCalled[i] turns true when that download's data arrives, and loadScheduleData is posted
	 * only once all three are true.
	 */
	private boolean[] isCalling = new boolean[3];
	private boolean[] isCalled = new boolean[3];

	/*Layout*/
	TextView txtBackBtn;
	ImageView imgClassThree;
	/**
	 * Replaced in onCreate by formatters for the current locale, so these defaults only matter
	 * before that.
	 */
	private SimpleDateFormat showDateSdf = new SimpleDateFormat("dd/MM(E)"); 
	private SimpleDateFormat showTimeSdf = new SimpleDateFormat("HH:mm");
	
	TextView txtShowDate;
	TextView txtShowTime;
	TextView txtShowHall;
	TextView txtShowPrice;
	TextView txtConfirmBut;
	TextView txtShowVenue;
	TextView txtMovieName;

	Gallery glyTimeList;
	WebView wvSeatPlan;
	
	/**
	 * When true, onDestroy logs out the current transaction; the confirm handler clears it before
	 * starting the ticket type screen, and onResume and a back key press set it again.
	 */
	public Boolean bnIsLogoutWhileBack = true;

    List<ShowGroupBean> showGroupList;
	ShowGroupBean showGroupBean;
    List<ShowBean> showList;
	ShowBean showBean;
	MiscellaneousBean miscBean;
	
	Boolean bnHvDiscount=false;
	
	/*Data*/
	String strSeatPlanHTML;
	/**
	 * Segment of the first seat picked into an empty selection; while adjacency is enforced, later
	 * seats must come from this segment.
	 */
	String strSelectedSegmentId = null;
	/**
	 * Seat ids in pick order; selectedSeatSortList holds the same ids as keys with their sort
	 * order from the page, and addSeat adds to and removes from both together.
	 */
	List<String> selectedSeatList = new ArrayList<String>();
	Map<String, Integer> selectedSeatSortList = new HashMap<String, Integer>();
	
	List<String> ticketTypeList = new ArrayList<String>();
	/**
	 * Maximum seats per selection, taken from the show's "PER TRANSACTION" limit in
	 * loadScheduleData; addSeat refuses a new seat once the list size equals it.
	 */
	int intTixMax;
	String strVenueName="";
	String strVenueId="";
	String strShowGroupId="";
	Calendar dtTargetDate = Calendar.getInstance();
	/**
	 * Today's date, kept unless a parsable date extra arrives; it is sent with the show download
	 * and forwarded to the next screen.
	 */
	String strTargetDate=sdf.format(dtTargetDate.getTime());
	String strShowId="";
	String strDataFrom=EXTRAVALUE_FROM_MOVIEDETAIL;
	String strUserName="";
	
	/*Config*/
	Boolean bnShowWarning = false;
	Boolean bnShow3DWarning = false;
	
	/**
	 * Time of the last accepted confirm tap in milliseconds; starting at zero lets the first tap
	 * through.
	 */
	long lgcurrentms = 0L;
	
	
	/*Activity*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = this.getIntent().getExtras();
		
		// Schedule labels follow the app's current locale, for example the weekday name in the
		// show date.
		showDateSdf = new SimpleDateFormat("dd/MM(E)",rat.getCurrentLocale()); 
		showTimeSdf = new SimpleDateFormat("HH:mm",rat.getCurrentLocale());
		
	    if(extras!=null){
	    	strVenueId =extras.getString(EXTRA_VENUEID);
	    	strShowGroupId=extras.getString(EXTRA_SHOWGROUPID);
			strShowId=extras.getString(EXTRA_SHOWID);
			strUserName=extras.getString(EXTRA_USERNAME);
											
			// An unparsable date is only logged in debug mode; strTargetDate is assigned only
			// after the parse succeeds, so it and dtTargetDate both keep today's date on failure.
			if(extras.getString(EXTRA_DATE)!=null){
				try {
					dtTargetDate.setTime(EXTRASDF_DATE.parse(extras.getString(EXTRA_DATE)));
					strTargetDate=extras.getString(EXTRA_DATE);
				} catch (ParseException e) {
					if(rat.ISDEBUG){
						Log.d(this.getClass().getName(), "Invalid Date parameter: " + extras.getString(EXTRA_DATE));
					}
				}
			}

			//Get Data source
			strDataFrom=extras.getString(EXTRA_FROM);		
	    }
	    
	    // For zh_TW the date label uses a formatter with custom date symbols from rat instead of
	    // the locale one built above.
	    if(rat.getCurrentLang().equals("zh_TW")){
	    	showDateSdf=rat.getSimpleDateFormatLocale(rat.getCurrentLang(),"dd/MM(E)");
	    	if(rat.ISDEBUG){Log.d(this.getClass().getName(), "Use Custom DateFormatSymbol...");}
	    }else{
	    	if(rat.ISDEBUG){Log.d(this.getClass().getName(), "Use Default DateFormatSymbol...");}
	    }
	    
		// The layout must exist before initData, because the download callbacks end up filling
		// these views.
		buildLayout();
		initData();
		rat.getLogTool().logItem("section", "selectseat");
	}
	
	
	@Override
	public void onDestroy(){
	    super.onDestroy();
	    
	    // Skipped when the user went on to ticket type selection, so the transaction survives the
	    // hand-off; any failure while logging out is only logged.
	    if(bnIsLogoutWhileBack){
	    	try{
	    		rat.logoutCurrentTransaction();
	    	} catch (Exception ex){
	    		if(_AbstractResourceTaker.ISDEBUG){
	    			Log.e(this.getClass().getName(), "Error onDestroy: " + ex);
	    		}
	    	}
	    }		
	}
	
	
	@Override
	public void onResume(){
	    super.onResume();
	    // Coming back to this screen means a later destroy should log out again, even after a
	    // hand-off cleared the flag.
	    bnIsLogoutWhileBack = true;
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Only the first back event counts, not auto-repeats; the default handling then goes on as
	    // usual.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	        bnIsLogoutWhileBack = true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	
	/*UI*/
	protected void buildLayout(){
		setContentView(R.layout.selectseat);

		//Resize
		rat.resizeImageView(this.findViewById(R.id.topBannerLayout), R.drawable.topbanner);

		
		/*widget*/
		txtBackBtn = (TextView) findViewById(R.id.btn_back);
		imgClassThree = (ImageView) findViewById(R.id.imageClassThree);
		
		txtShowDate = (TextView) findViewById(R.id.textSchDate);
		txtShowTime = (TextView) findViewById(R.id.textSchTime);
		txtShowHall = (TextView) findViewById(R.id.textSchHall);
		txtShowPrice = (TextView) findViewById(R.id.textSchPrice);
		txtConfirmBut = (TextView) findViewById(R.id.btnConfirm);
		txtShowVenue = (TextView) findViewById(R.id.textCinemaName);
		txtMovieName = (TextView) findViewById(R.id.textMovieName);
		
		//Button
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Validates the selection and hands it to the transaction before opening the ticket type
		// screen.
		findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				long ms = System.currentTimeMillis();
				//Ignore repeated taps within 10 seconds
				if(lgcurrentms+10000<ms) {
					lgcurrentms = ms;
				
					//Checking No. of selected tix
					if(selectedSeatList.size() >0){
						//Check if the selected seats are adjacent
						Boolean bnAdjacentSeat=true;
						// Walks every sort order from the lowest to the highest selected one and
						// requires each to be present. Example: orders {5,6,8} reach 7, find
						// nothing and fail; this catches gaps left when a middle seat is
						// unselected after its neighbours were accepted by addSeat.
						if(!bnAllowNonAdjacent){
							int intMax=selectedSeatSortList.get(selectedSeatList.get(0));
							int intMin=selectedSeatSortList.get(selectedSeatList.get(0));
							for(Integer i:selectedSeatSortList.values()){
								if(intMax<i){intMax=i;};
								if(intMin>i){intMin=i;};
							}
							int intSortOrderCheck=intMin;
							while(intSortOrderCheck<=intMax){
								
								Boolean bnFound=false;
								for(int i:selectedSeatSortList.values()){
									if(i==intSortOrderCheck){bnFound=true;}
								}
								if(!bnFound){
									bnAdjacentSeat=false;
								}
								intSortOrderCheck++;
							}
						}
						
						
						if(bnAdjacentSeat){
							
							//Proceed to select ticket type
							Collections.sort(selectedSeatList);
							showLoading(	getResources().getString(R.string.loading_win_title),
											getResources().getString(R.string.loading_msg_processing),
											null);
							
							// Show and seats are recorded on the transaction before the next
							// screen starts; with no current transaction nothing is launched and
							// the loading dialog just closes in finally.
							try {
								CLTransactionUtil currentTran = rat.getCurrentTransaction();
								if(currentTran != null) {
									Intent target = new Intent(SelectSeatActivity.this,SelectTicketTypeActivity.class);
									
									target.putExtra(EXTRA_SHOWGROUPID, strShowGroupId);
									if(rat.ISDEBUG){Log.d(this.getClass().getName(), "put Extra strShowGroupId: " + strShowGroupId);}
									target.putExtra(EXTRA_SHOWID, strShowId);
									if(rat.ISDEBUG){Log.d(this.getClass().getName(), "put ExtrastrShowId: " + strShowId);}
									target.putExtra(EXTRA_VENUEID, strVenueId);
									if(rat.ISDEBUG){Log.d(this.getClass().getName(), "put ExtrastrVenueId: " + strVenueId);}
									
									if(rat.ISDEBUG){Log.d(this.getClass().getName(), "selectedSeatList.size(): " + selectedSeatList.size());}								
									rat.getCurrentTransaction().selectShow(showBean);
									rat.getCurrentTransaction().addSeats(selectedSeatList);
									
									target.putExtra(EXTRA_DATE, strTargetDate);
									if(rat.ISDEBUG){Log.d(this.getClass().getName(), "put Extra strTargetDate: " + strTargetDate);}
									target.putExtra(EXTRA_FROM, strDataFrom);
									target.putExtra(EXTRA_USERNAME, strUserName);
									// The ticket type screen goes on with the transaction; onResume asks for the logout again.
									bnIsLogoutWhileBack = false;
									startActivity(target);									
								}
							} catch(Exception e){
								if(rat.ISDEBUG){Log.e(this.getClass().getName(), "Error to SelectTicketTypeActivity: " + e);}
								String strMessage = getResources().getString(R.string.error_unknown);								
								
								// Cancelling the error dialog logs out the current transaction and
								// closes the loading dialog.
								showError("", strMessage, new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										rat.logoutCurrentTransaction();
										dismissLoading();
									}
								});
																
							} finally {
								// Runs on success too, so the loading dialog closes right after
								// startActivity returns.
								dismissLoading();
							}
						} else {
							String strMessage = getResources().getString(R.string.transaction_seat_notadjacent);		
							showError("", strMessage, null);
						}
					}else{
						String strMessage = getResources().getString(R.string.error_noseatselected);		
						showError("", strMessage, null);
					}					
				}
			}
		});
	
		wvSeatPlan = (WebView) findViewById(R.id.webViewSeatTable);
		wvSeatPlan.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// Script alerts from the seat plan are logged, shown as a dialog only in debug mode, and
		// confirmed at once so the page script continues; returning true keeps the WebView from
		// showing its own alert.
		wvSeatPlan.setWebChromeClient (new WebChromeClient() {
	        @Override
	        public boolean onJsAlert(WebView view, String url, String message, JsResult result)
	                {
	            	Log.d(this.getClass().getName(), "Data from webview" + message);
	            	
	            	if(rat.ISDEBUG){
		                AlertDialog.Builder alertBldr = new AlertDialog.Builder(_self);
		                alertBldr.setMessage(message);
		                alertBldr.setTitle("Alert");
		                alertBldr.show();
	            	}
	                            result.confirm();

	                            return true;
	            }
	       });
		// The seat plan depends on script, since the injected function.js is started from the
		// body's onload; pages may not open windows on their own.
		wvSeatPlan.getSettings().setJavaScriptEnabled(true);
		wvSeatPlan.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		wvSeatPlan.getSettings().setSupportZoom(true);
		wvSeatPlan.getSettings().setBuiltInZoomControls(true);
		wvSeatPlan.getSettings().setUseWideViewPort(true);
		
		// Exposed to the page as ViewController; the page script calls addSeat for a tapped seat,
		// and the returned boolean says whether that seat is now selected.
		wvSeatPlan.addJavascriptInterface(new _AbstractViewController(this,wvSeatPlan){
			
			boolean bnReloaded=false;
			
			public boolean addSeat(String strSeatId, String strSegmentId, String strSortOrder, String strTicketKey) {
	
				if(rat.ISDEBUG){Log.d(this.getClass().getName(), "strSeatId: "+strSeatId);}
				if(rat.ISDEBUG){Log.d(this.getClass().getName(), "strSegmentId: "+strSegmentId);}
				if(rat.ISDEBUG){Log.d(this.getClass().getName(), "strSortOrder: "+strSortOrder);}
				if(rat.ISDEBUG){Log.d(this.getClass().getName(), "strTicketKey: "+strTicketKey);}

				
				int intSortOrder=0;
				boolean bnSelect = true;
				// An unparsable sort order counts as 0 and then takes part in the min and max
				// range checks like any other order.
				try {
					intSortOrder = (Integer.parseInt(strSortOrder));
				} catch(Exception ex) {
				}
				/*
					A seat is selected if there is no selected seat yet, or if
					it is not selected yet, the maximum is not reached and
					either non-adjacent seats are allowed or it is next to the
					selected seats in the same segment.
					A seat that is already selected gets unselected.
				*/

				
				//Case 1: No Selected Seats
				if(selectedSeatList.isEmpty()){
					selectedSeatList.add(strSeatId);
					selectedSeatSortList.put(strSeatId,intSortOrder);
					strSelectedSegmentId=strSegmentId;
				}
				else if (selectedSeatList.size() >0){
					
					//Check if dup --> Unselect
					if(selectedSeatList.contains(strSeatId)){
						//Unselect Seat
						selectedSeatList.remove(strSeatId);
						selectedSeatSortList.remove(strSeatId);
						bnSelect = false;
	
					}
					else{
						// The limit check comes before adjacency, so a full selection refuses any
						// new seat with the no-more message.
						if(selectedSeatList.size() == intTixMax){
							//Maximum number of tickets reached
							String strMessage = getResources().getString(R.string.transaction_seat_nomore);		
							showError("", strMessage, null);
	
							bnSelect = false;
						} else {
							if(bnAllowNonAdjacent){
								selectedSeatList.add(strSeatId);
								selectedSeatSortList.put(strSeatId,intSortOrder);
								bnSelect = true;
							}else{
								//Must consecutive seats
								if(strSelectedSegmentId.equals(strSegmentId)){
									
									int intMax=selectedSeatSortList.get(selectedSeatList.get(0));
									int intMin=selectedSeatSortList.get(selectedSeatList.get(0));
									for(Integer i:selectedSeatSortList.values()){
										if(intMax<i){intMax=i;};
										if(intMin>i){intMin=i;};
									}
									if((intMin-1<=intSortOrder)&&(intSortOrder<=intMax+1))
									{
										selectedSeatList.add(strSeatId);
										selectedSeatSortList.put(strSeatId,intSortOrder);
										bnSelect = true;
									}else{
										if(rat.ISDEBUG){Log.d(this.getClass().getName(), "Not selectable, Min: "+intMin+" Max: "+intMax);}
										bnSelect = false;
										String strMessage = getResources().getString(R.string.transaction_seat_consecutiveseats);		
										showError("", strMessage, null);
									}
									
								}else{
									if(rat.ISDEBUG){Log.d(this.getClass().getName(), "Not selectable, VenueFacility: "+strVenueName+" CurSegmentId: "+strSegmentId+" strSelectedSegmentId: "+strSelectedSegmentId);}
									bnSelect = false;
									String strMessage = getResources().getString(R.string.transaction_seat_consecutiveseats);		
									showError("", strMessage, null);
								}
								
							}
						}
					}
				}
				else{
					selectedSeatList.add(strSeatId);
					selectedSeatSortList.put(strSeatId,intSortOrder);
					bnSelect = true;
				}
				
				if(rat.ISDEBUG){Log.d(this.getClass().getName(), "No of selected Tix:"+selectedSeatList.size());}
				//Send Return Message
				return bnSelect;
			}

			// Callable from the page script; it ignores its argument.
			public void setWidth(int parseInt) { }
		},"ViewController");	
		
	};
	
	
	/*Data*/
	
	protected boolean initData(){

		// Cancelling this loading dialog finishes the activity; the three downloads below may
		// complete in any order.
		showLoading(getResources().getString(R.string.loading_win_title), 
				    getResources().getString(R.string.loading_msg_downloadserver), 
				    new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				SelectSeatActivity.this.finish();
			}
		});
		
		// Each get call's boolean goes into isCalling; each callback sets its isCalled entry, and
		// whichever one completes the set calls completedDownload.
		isCalling[0] = rat.getMiscTaker().getData(new BasicCallBack<MiscellaneousBean>() {
			@Override
			public void onFail(Exception ex) {
	    		if(rat.ISDEBUG){Log.d(this.getClass().getName(), "MiscItem fail",ex);}
	    		String strMessage = getResources().getString(R.string.error_unknown);
	    		// The message is picked by exception type in the order written: a timeout or other
	    		// socket error gets the timeout text, an unknown host the no-network text, and
	    		// anything else keeps the unknown-error text. Cancelling the dialog finishes the
	    		// activity.
	    		if(ex instanceof SocketTimeoutException) {
	    			strMessage = getResources().getString(R.string.error_network_timeout);
	    		}
	    		else if(ex instanceof UnknownHostException) {
	    			strMessage = getResources().getString(R.string.error_no_network);
	    		}
	    		else if(ex instanceof SocketException) {
	    			strMessage = getResources().getString(R.string.error_network_timeout);
	    		}
	    		else if(ex instanceof HttpHostConnectException) {
	    			strMessage = getResources().getString(R.string.error_server_maintain);
	    		}
				showError("", strMessage, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						SelectSeatActivity.this.finish();
					}
				});
			}
			@Override
			public void recivedData(MiscellaneousBean bean) {
	    		if(rat.ISDEBUG){Log.d(this.getClass().getName(), "MiscItem got");}
				isCalling[0] = false;
				isCalled[0] = true;
				miscBean = bean;
				if(isCalled[0] && isCalled[1] && isCalled[2]) {
					completedDownload();
				}
			}
		});
		
		isCalling[1] = rat.getShowGroupTaker().getData(new BasicCallBack<ShowGroupList>() {
			@Override
			public void onFail(Exception ex) {
	    		if(rat.ISDEBUG){Log.d(this.getClass().getName(), "ShowGroupItem fail",ex);}
	    		String strMessage = getResources().getString(R.string.error_unknown);
	    		if(ex instanceof SocketTimeoutException) {
	    			strMessage = getResources().getString(R.string.error_network_timeout);
	    		}
	    		else if(ex instanceof UnknownHostException) {
	    			strMessage = getResources().getString(R.string.error_no_network);
	    		}
	    		else if(ex instanceof SocketException) {
	    			strMessage = getResources().getString(R.string.error_network_timeout);
	    		}
	    		else if(ex instanceof HttpHostConnectException) {
	    			strMessage = getResources().getString(R.string.error_server_maintain);
	    		}
				showError("", strMessage, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						SelectSeatActivity.this.finish();
					}
				});
			}
			@Override
			public void recivedData(ShowGroupList list) {
	    		if(rat.ISDEBUG){Log.d(this.getClass().getName(), "ShowGroupItem got");}
				isCalling[1] = false;
				isCalled[1] = true;
				showGroupList = list;
				// loadMovieData is posted as soon as the group list arrives, before this callback
				// can call completedDownload, so with posts run in order showGroupBean is set
				// before loadScheduleData reads it.
				_Handler.post(new Runnable() {
					@Override
					public void run() {
						loadMovieData();
					}					
				});
				if(isCalled[0] && isCalled[1] && isCalled[2]) {
					completedDownload();
				}
				
			}
		});
		
		// The show list is requested with the target date, venue id and show group id taken from
		// the extras.
		isCalling[2] = rat.getShowTaker().getDataByVenueDate(new BasicCallBack<List<ShowBean>>() {
			@Override
			public void onFail(Exception ex) {
	    		if(rat.ISDEBUG){Log.d(this.getClass().getName(), "ShowGroupItem fail",ex);}
	    		String strMessage = getResources().getString(R.string.error_unknown);
	    		if(ex instanceof SocketTimeoutException) {
	    			strMessage = getResources().getString(R.string.error_network_timeout);
	    		}
	    		else if(ex instanceof UnknownHostException) {
	    			strMessage = getResources().getString(R.string.error_no_network);
	    		}
	    		else if(ex instanceof SocketException) {
	    			strMessage = getResources().getString(R.string.error_network_timeout);
	    		}
	    		else if(ex instanceof HttpHostConnectException) {
	    			strMessage = getResources().getString(R.string.error_server_maintain);
	    		}
				showError("", strMessage, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						SelectSeatActivity.this.finish();
					}
				});
			}
			@Override
			public void recivedData(List<ShowBean> showBeans) {
				// Any exception while storing the list or posting the next step is reported the
				// same way as a failed download.
				try {
					showList = showBeans;
					isCalling[2] = false;
					isCalled[2] = true;
						if(isCalled[0] && isCalled[1] && isCalled[2]) {
							completedDownload();
						}
					} catch (Exception ex) {
			    		if(rat.ISDEBUG){Log.d(this.getClass().getName(), "ShowGroupItem fail",ex);}
			    		String strMessage = getResources().getString(R.string.error_unknown);
			    		if(ex instanceof SocketTimeoutException) {
			    			strMessage = getResources().getString(R.string.error_network_timeout);
			    		}
			    		else if(ex instanceof UnknownHostException) {
			    			strMessage = getResources().getString(R.string.error_no_network);
			    		}
			    		else if(ex instanceof SocketException) {
			    			strMessage = getResources().getString(R.string.error_network_timeout);
			    		}
			    		else if(ex instanceof HttpHostConnectException) {
			    			strMessage = getResources().getString(R.string.error_server_maintain);
			    		}
						showError("", strMessage, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								SelectSeatActivity.this.finish();
							}
						});
					}

			}
		},strTargetDate,strVenueId,strShowGroupId);

		if(!isCalling[0] && !isCalling[1] && !isCalling[2]) {
			
		}
		
		return true;
		
	}
	
	/**
	 * Defers loadScheduleData to _Handler instead of running it inside the download callback.
	 */
	private void completedDownload() {
		_Handler.post(new Runnable() {
			@Override
			public void run() {
				loadScheduleData();
			}
		});
	}
	
	/**
	 * Picks the bean whose id matches strShowGroupId; if several match the last one wins, and if
	 * none does showGroupBean stays null and loadScheduleData skips the movie info.
	 */
	private void loadMovieData(){
		
		for(ShowGroupBean sgb:showGroupList){
			if(sgb.strId.equals(strShowGroupId)){
				showGroupBean=sgb;
			}
		}
		
	}

	private void loadScheduleData(){
		// This dialog is closed by the seat plan worker's finally block, or stays under the error
		// shown when no show matches.
		showLoading(getResources().getString(R.string.loading_win_title), 
					getResources().getString(R.string.loading_msg_processing), 
					new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				SelectSeatActivity.this.finish();
			}
		});
	
		int intIndex=0;
		
		//Select Show
		for(ShowBean sb:showList){
			// Finds the show whose id equals strShowId and reads its ticket limit.
			if(sb.strId.equals(strShowId)){
				showBean = sb;
				
				//Load Ticket Limit
		        List<TixMaxBean> TixMaxList = showBean.TicketMaxList;
		        for(TixMaxBean tmb: TixMaxList){
		        	if(rat.ISDEBUG){Log.d(this.getClass().getName(), "Ticket Type:"+tmb.strType);}
		        	if(rat.ISDEBUG){Log.d(this.getClass().getName(), "No of Ticket Type:"+tmb.intMax);}
		        	// The "PER TRANSACTION" entry wins and ends the loop, while each other entry
		        	// met before it sets the limit to 1. Example: a list holding another type and
		        	// then PER TRANSACTION with 4 gives 4; a list without that type gives 1.
		        	if(tmb.strType.equals("PER TRANSACTION")){
		        		intTixMax=tmb.intMax;
		        		break;
		        	}else{
		        		intTixMax=1;
		        	}

		        }
		        if(rat.ISDEBUG){Log.d(this.getClass().getName(), "intTixMax:"+intTixMax);}
		        
			}
			intIndex++;
		}
		
		if(showBean!=null){
			for(VenueFacilityBean vfb:miscBean.venueFacilityList){
				if(vfb.strId.equals(showBean.strVenueFacilityId)){
					// Halls whose English name contains either listed word allow non-adjacent
					// picks; strVenueName is then kept for debug logging.
					if((vfb.strName_eng.toLowerCase().indexOf("chaplin")>=0)||(vfb.strName_eng.toLowerCase().indexOf("hitchcock")>=0)){
						bnAllowNonAdjacent=true;
						strVenueName=vfb.strName_eng;
					}
				}
			}
		}
		
		if(showBean!=null){
			/* Show Schedule Info */
			txtShowDate.setText(showDateSdf.format(showBean.dtShowDateTime));
			txtShowTime.setText(showTimeSdf.format(showBean.dtShowDateTime));
			for(VenueFacilityBean vfb:miscBean.venueFacilityList){	
				if(vfb.strId.equals(showBean.strVenueFacilityId)){
					// en_US shows English names; any other language shows strName_tc.
					txtShowHall.setText(rat.getCurrentLang().equals("en_US") ? vfb.strName_eng : vfb.strName_tc);
				}
			}
			/*Load Venue Name*/
			for(VenueBean vb:miscBean.venueList){
				if(vb.strId.equals(strVenueId)){
					txtShowVenue.setText(rat.getCurrentLang().equals("en_US") ? vb.strName_eng : vb.strName_tc);
				}
			}
			
			/* Movie Info */
			if(showGroupBean!=null) {							
				// Category III sets the flag read by showWarning. A screen type containing "3d"
				// sets the flag read by show3DWarning, and the English movie name is checked
				// instead when no screen type is set.
				if(showGroupBean.strFilmCategory_eng.equals("III")) {
					bnShowWarning = true;
				}
				//Load TCorEN
			    if(rat.getCurrentLang().equals("en_US")){
			    	txtMovieName.setText(showGroupBean.strName_eng);
			    }else{
			    	txtMovieName.setText(showGroupBean.strName_tc);
			    }

				String strScreenType=showGroupBean.strScreenType_eng;
				if(strScreenType==null){strScreenType=showGroupBean.strName_eng;}
				if(strScreenType.toLowerCase().indexOf("3d")>=0){
					bnShow3DWarning = true;
				}
			}
			
			
			
			// Left empty until the price callback fills it.
			txtShowPrice.setText("");
			// Prices arrive asynchronously and are applied on _Handler.
			rat.getTicketPriceTaker().getData(strShowId, new BasicCallBack<List<TicketPriceBean>>(){
				@Override
				public void recivedData(final List<TicketPriceBean> priceBeans){
					_Handler.post(new Runnable(){
						@Override
						public void run() {
							//Load Price
							double ftMinPrice=-1;
							double ftMaxPrice=-1;
							for(TicketPriceBean tpb: priceBeans){
								// Each price's ticket type is looked up in the misc ticket type
								// list, and code X or Y marks a discount; break leaves only the
								// inner loop, so every price still counts toward min and max.
								for (TicketTypeBean ttb_misc : miscBean.ticketTypeList) {
									if (ttb_misc.strId
											.equals(tpb.strTicketType)) {
										if (ResourceTaker.ISDEBUG) {
											Log.d(this.getClass().getName(),
													"TicketTypeBean id: "
															+ ttb_misc.strId
															+ "("
															+ ttb_misc.strTicketCode
															+ ")/TicketPriceBean ticket type: "
															+ tpb.strTicketType);
										}
										String strTicketCode = ttb_misc.strTicketCode;
										if (strTicketCode.equals("X")
												|| strTicketCode.equals("Y")) {
											bnHvDiscount = true;
											break;
										}
									}
								}
								if (ResourceTaker.ISDEBUG) {
									Log.d(this.getClass().getName(),
											"bnHvDiscount: "
													+ (bnHvDiscount ? "true"
															: "false"));
								}
								if(tpb.ftPriceAmount>ftMaxPrice){ftMaxPrice=tpb.ftPriceAmount; };
								if(ftMinPrice==-1 || tpb.ftPriceAmount<ftMinPrice){ftMinPrice=tpb.ftPriceAmount; };
							}
							// The offer dialog is shown each time prices arrive, with its text
							// chosen by bnHvDiscount.
							showLoginWithSpecialOfferWarning();
							//Add Director Club Handling Fees
							if(strVenueId.equals("11")){
								// For venue id 11 the fixed fee constant is added to the displayed
								// price.
								ftMaxPrice=ftMaxPrice+ResourceTaker.CTL_DIRECTORCLUB_FIXFEE;
							}
							
							// The label shows the highest price with at most one decimal, so 85.0
							// prints as "$85" and 92.5 as "$92.5".
							txtShowPrice.setText("$"+(new DecimalFormat("##0.#")).format(ftMaxPrice));
						}
					});	
				}
				
				@Override
				public void onFail(Exception ex) {
					showError("", getResources().getString(R.string.error_unknown), null);
				}

		    	
			});
		
			// kickOff runs once start() is called and returns the given map unchanged; the seat
			// plan is fetched and rewritten inside it.
			new MapIOThread(new HashMap()){
				@Override
				public Map kickOff(Map map) throws Throwable {
					try{
						// Load Seat Plan in WebView
						if(rat.ISDEBUG){Log.d(this.getClass().getName(), "Loading seatplan: "+showBean.strSeatPlan);}
						// Read with the shared HTTP timeout; any failure falls through to the
						// catch below.
						String strHtml = NetUtil.getResult(showBean.strSeatPlan, ResourceTaker.HTTP_TIMEOUT);
						// Each backslash becomes the text %27 and each question mark becomes %3f
						// before the page is loaded.
						strHtml = strHtml.replaceAll("\\\\", "%27");
						strHtml = strHtml.replaceAll("\\?", "%3f");
						// jQuery and function.js from assets go in as inline scripts before the
						// closing head tag, written either as </HEAD> or </HEADER>. Each insert
						// lands directly before that tag, so jQuery ends up ahead of function.js,
						// and replaceAll only matches these exact upper-case tags.
						if(strHtml.indexOf("</HEAD>")>-1) {
							strHtml = strHtml.replaceAll("</HEAD>", 
										"<script language=\"JavaScript\" type=\"text/javascript\">"+
										  ResourceTaker.pathRE(rat.readAssetFileByString("js/jquery-1.6.1.min.js"))+
										"</script></HEAD>");
							strHtml = strHtml.replaceAll("</HEAD>", 
										"<script language=\"JavaScript\" type=\"text/javascript\">"+
										  rat.readAssetFileByString("js/function.js")+
										"</script></HEAD>");
						}
						else if(strHtml.indexOf("</HEADER>")>-1) {
							strHtml = strHtml.replaceAll("</HEADER>", 
										"<script language=\"JavaScript\" type=\"text/javascript\">"+
										  ResourceTaker.pathRE(rat.readAssetFileByString("js/jquery-1.6.1.min.js"))+
										"</script></HEADER>");
							strHtml = strHtml.replaceAll("</HEADER>", 
										"<script language=\"JavaScript\" type=\"text/javascript\">"+
										  rat.readAssetFileByString("js/function.js")+
										"</script></HEADER>");
						}
						// Adds an onload that calls init() once the page loads, and sets a black
						// background.
						strHtml = strHtml.replaceAll("<BODY", "<BODY onload=\"init()\" bgcolor=\"black\"");
						final String strPage = strHtml;
						_Handler.post(new Runnable() {
							@Override
							public void run() {
								// The seat plan URL serves as base URL, so relative links in the
								// page resolve against it; the load is posted to _Handler instead
								// of running on this worker.
								wvSeatPlan.loadDataWithBaseURL(showBean.strSeatPlan, strPage, "text/html", "ISO8859-1", null);
							}
						});
						// Keeps the page as rewritten, scripts included.
						strSeatPlanHTML = strHtml;
					} catch(Exception ex) {
			    		if(rat.ISDEBUG){Log.d(this.getClass().getName(), "ShowGroupItem fail",ex);}
									    		String strMessage = getResources().getString(R.string.error_unknown);
									    		if(ex instanceof SocketTimeoutException) {
								    			strMessage = getResources().getString(R.string.error_network_timeout);
								    		}
								    		else if(ex instanceof UnknownHostException) {
								    			strMessage = getResources().getString(R.string.error_no_network);
								    		}
								    		else if(ex instanceof SocketException) {
								    			strMessage = getResources().getString(R.string.error_network_timeout);
								    		}
								    		else if(ex instanceof HttpHostConnectException) {
								    			strMessage = getResources().getString(R.string.error_server_maintain);
								    		}
																// Cancelling the error dialog leaves a blank black
																// page in the WebView.
																showError("", strMessage, new DialogInterface.OnCancelListener() {
																	@Override
																	public void onCancel(DialogInterface dialogInterface) {
																		wvSeatPlan.loadData("<html><body bgcolor=\"black\"></body></html>", "text/html", "UTF-8");
																	}
																});
					}finally {
						// Closes the dialog opened by loadScheduleData whether or not the plan
						// loaded.
						dismissLoading();
					}
					return map;
				}
			}.start();
		
		
			if(!bnShowWarning && !bnShow3DWarning){
			}
		} else {
			// No show matched strShowId; cancelling the error finishes the activity.
			showError("", getResources().getString(R.string.error_loadingshow_missing), new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					SelectSeatActivity.this.finish();
				}
			});
		}
	}

	
	void showLoginWithSpecialOfferWarning() {
        // Not cancelable, so only the confirm button closes it; the text depends on bnHvDiscount,
        // set while prices were scanned.
        AlertDialog.Builder alertBldr = new AlertDialog.Builder(_self);
        if(bnHvDiscount){
        	alertBldr.setMessage(getString(R.string.login_success_with_discountoffer));
        }else{
        	alertBldr.setMessage(getString(R.string.login_success_with_no_discountoffer_for_movie));
        }
        alertBldr.setCancelable(false);
        alertBldr.setPositiveButton(getString(R.string.confirm),  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
        alertBldr.show();
    }
	
	void showWarning(){
		if(rat.ISDEBUG){Log.d(this.getClass().getName(), "showWarning: "+bnShowWarning);}
		// Shows the category warning only when bnShowWarning is set, and confirming it chains to
		// show3DWarning; a movie with only the 3D flag therefore gets no dialog from here.
		if(bnShowWarning) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.warning_title);
			builder.setMessage(R.string.warning_msg);
			builder.setPositiveButton(R.string.warning_confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					show3DWarning();
				}
			});
			builder.show();

		}
	}

	void show3DWarning(){
		// The 3D notice appears only when bnShow3DWarning is set, and its confirm button just
		// closes it.
		if(bnShow3DWarning) {
			AlertDialog.Builder alertBldr = new AlertDialog.Builder(_self);
			alertBldr.setMessage(getString(R.string.warning3d_msg));
			alertBldr.setPositiveButton(getString(R.string.confirm),  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertBldr.show();
		}
	}
	
}
