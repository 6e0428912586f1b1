/*
 * Shows the details of one screening: its time, venue, hall, price and seat plan. It also leads
 * the user through a member or card-based login before seat selection. onCreate reads the venue,
 * show group, show and date from the intent extras, builds the views and then calls initData.
 * initData starts three asynchronous downloads: lookup data, show groups and the shows for that
 * venue and date. Each callback checks the isCalled flags, so completedDownload runs only once all
 * three have arrived. completedDownload sorts the shows by time, fills the time gallery and calls
 * loadScheduleData, which fills the labels, requests the price and fetches the seat-plan HTML on a
 * worker thread before loading it into the WebView. Picking another time in the gallery runs
 * loadScheduleData again for that show. Either login dialog creates a transaction on a worker
 * thread and, on success, starts SelectSeatActivity with this screen's extras.
 */
package com.evnevo.uacinemaapps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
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
import com.evnevo.CityLine.Beans.VenueBean;
import com.evnevo.CityLine.Beans.VenueFacilityBean;
import com.evnevo.CityLine.CLAPIException;
import com.evnevo.CityLine.CLTransactionUtil;
import com.evnevo.Tools.Net.NetUtil;
import com.evnevo.Tools.Threading.MapIOThread;
import com.evnevo.Tools.encrypt.ExcryptException;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.conn.HttpHostConnectException;

public class ShowDetailActivity extends _AbstractActivity {

	/**
	 * Slot 0 tracks the lookup data, slot 1 the show groups and slot 2 the shows. isCalling holds
	 * the value each request call returned and is cleared when its data arrives. isCalled is set
	 * on arrival and gates completedDownload.
	 */
	private boolean[] isCalling = new boolean[3];
	private boolean[] isCalled = new boolean[3];
	/**
	 * These keys are read from this activity's intent and written again into the intent for
	 * SelectSeatActivity by both login dialogs.
	 */
	public static final String EXTRA_SHOWGROUPID = "SHOWGROUPID";
	public static final String EXTRA_SHOWID = "SHOWID";
	public static final String EXTRA_VENUEID = "VENUEID";
	public static final String EXTRA_DATE = "DATE";
	public static final String EXTRA_FROM = "FROM";
	public static final String EXTRAVALUE_FROM_MOVIEDETAIL = "MOVIEDETAIL";
	public static final String EXTRAVALUE_FROM_CINEMA = "CINEMA";
	public static final boolean SHOWOVERVIEWONDEFAULT = false;

	/**
	 * EXTRA_DATE strings are parsed with this year-month-day pattern in onCreate and passed on
	 * unchanged. strTargetDate is first built with it from today's date.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	public static final SimpleDateFormat EXTRASDF_DATE = sdf;

	/**
	 * These use the default locale and are replaced in onCreate with formatters built on the app's
	 * current locale. showDateSdf yields day/month plus the weekday name, and showTimeSdf yields
	 * 24-hour time.
	 */
	private SimpleDateFormat showDateSdf = new SimpleDateFormat("dd/MM(E)");
	private SimpleDateFormat showTimeSdf = new SimpleDateFormat("HH:mm");

	String strVenueId = "";
	String strShowGroupId = "";
	/**
	 * Holds today until a valid EXTRA_DATE replaces it. strTargetDate is updated only after a
	 * successful parse, so the two stay in step.
	 */
	Calendar dtTargetDate = Calendar.getInstance();
	String strTargetDate = sdf.format(dtTargetDate.getTime());
	/**
	 * Identifies the show being displayed. The gallery listener changes it, and loadScheduleData
	 * and the login dialogs read it.
	 */
	String strShowId = "";
	String strDataFrom = EXTRAVALUE_FROM_MOVIEDETAIL;

	ShowGroupBean showGroupBean;
	ShowBean showBean;
	MiscellaneousBean miscBean;
	List<ShowGroupBean> showGroupList;
	List<ShowBean> showList;

	Gallery glyTimeList;
	String strSeatPlanHTML;
	List<String> selectedSeatList;

	WebView wvSeatPlan;
	/**
	 * Set by loadMovieData and loadScheduleData from the film category and screen type.
	 * showWarning and show3DWarning test these before opening their dialogs.
	 */
	Boolean bnShowWarning = false;
	Boolean bnShow3DWarning = false;
	ImageView imgClassThree;

	TextView txtMovieName;
	TextView txtBackBtn, txtShowTime, txtShowDate, txtShowPrice, txtShowVenue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The formatters are rebuilt here because the app's locale (rat) can differ from the
		// device default.
		this.showDateSdf = new SimpleDateFormat("dd/MM(E)", rat.getCurrentLocale());
		this.showTimeSdf = new SimpleDateFormat("HH:mm", rat.getCurrentLocale());
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			this.strVenueId = extras.getString(EXTRA_VENUEID);
			this.strShowGroupId = extras.getString(EXTRA_SHOWGROUPID);
			this.strShowId = extras.getString(EXTRA_SHOWID);

			// A date that fails to parse is only logged in debug builds. The target date then
			// stays today.
			if (extras.getString(EXTRA_DATE) != null) {
				try {
					this.dtTargetDate.setTime(EXTRASDF_DATE.parse(extras.getString(EXTRA_DATE)));
					this.strTargetDate = extras.getString(EXTRA_DATE);
				} catch (ParseException e) {
					if (ResourceTaker.ISDEBUG)
						Log.w(this.getClass().getName(), "Invalid Date parameter: " + extras.getString(EXTRA_DATE));
				}
			}

			this.strDataFrom = extras.getString(EXTRA_FROM);
		}

		// Only zh_TW gets a formatter from rat that supplies its own weekday symbols. Every other
		// language keeps the locale-based formatter from above.
		if (this.rat.getCurrentLang().equals("zh_TW")) {
			this.showDateSdf = rat.getSimpleDateFormatLocale(this.rat.getCurrentLang(), "dd/MM(E)");
			if (ResourceTaker.ISDEBUG)
				Log.d(this.getClass().getName(), "Use Custom DateFormatSymbol...");
		} else {
			if (ResourceTaker.ISDEBUG)
				Log.d(this.getClass().getName(), "Use Default DateFormatSymbol...");
		}

		// The views must exist before initData runs, because its callbacks write to txtMovieName
		// and the gallery.
		buildLayout();
		initData();
		this.rat.getLogTool().logItem("section", "showdetail");
	}

	protected void buildLayout() {
		setContentView(R.layout.movieschedule);
		rat.resizeImageView(this.findViewById(R.id.topBannerLayout), R.drawable.topbanner);
		txtBackBtn = (TextView) this.findViewById(R.id.btn_back);
		imgClassThree = (ImageView) this.findViewById(R.id.imageClassThree);
		txtShowDate = (TextView)this.findViewById(R.id.textSchDate);
		txtShowTime = (TextView)this.findViewById(R.id.textSchTime);
		txtShowPrice= (TextView)this.findViewById(R.id.textSchPrice);
		txtShowVenue= (TextView)this.findViewById(R.id.textCinemaName);
		txtMovieName = (TextView)this.findViewById(R.id.textMovieName);
		
		this.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// Booking is allowed only while the current time lies strictly between the show's sales
		// start and end. Outside that window a generic error is shown instead. This relies on
		// showBean having been set by loadScheduleData.
		this.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Date dtShowStartDate = showBean.dtSalesStartDateTime;
				Date dtShowEndDate= showBean.dtSalesEndDateTime;
				Date dtnow = new Date();
				if (dtShowStartDate.before(dtnow) && dtShowEndDate.after(dtnow)){
					Dialog loginDialog = new ShowDetailActivity.LoginDialog(_self);
					loginDialog.getWindow();
					// requestWindowFeature must come before show(), because showing the dialog
					// runs its onCreate, which sets the content view.
					loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					loginDialog.show();									
				}else{
					String strMessage  = getResources().getString(R.string.error_unknown );
					showError("", strMessage, new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							dismissLoading();
						}
					});
				}
			}
		});
		this.findViewById(R.id.nonmemberlogin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Date dtShowStartDate = showBean.dtSalesStartDateTime;
				Date dtShowEndDate= showBean.dtSalesEndDateTime;
				Date dtnow = new Date();
				if (dtShowStartDate.before(dtnow) && dtShowEndDate.after(dtnow)){
					Dialog nonMemberloginDialog = new ShowDetailActivity.NonMemberLoginDialog(_self);
					nonMemberloginDialog.getWindow();
					nonMemberloginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					nonMemberloginDialog.show();	
				}else{
					String strMessage  = getResources().getString(R.string.error_unknown );
					showError("", strMessage, new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							dismissLoading();
						}
					});
				}
			}
		});
		// Opens the sign-up page in CommonWebActivity, using the English page for en_US and the
		// Chinese page for every other language. The loading dialog is dismissed in finally, so it
		// only spans starting the activity.
		this.findViewById(R.id.registeronliner).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					showLoading(getResources().getString(R.string.loading_win_title ) , getResources().getString(R.string.loading_msg_login), null);
					Intent intent = new Intent(ShowDetailActivity.this, CommonWebActivity.class);
					if (rat.getCurrentLang().equals("en_US")) {
						intent.putExtra("URL", "http://www.tickets.example/eng/crm/ua/joinUs.jsp");
					} else {
						intent.putExtra("URL", "http://www.tickets.example/chi/crm/ua/joinUs.jsp");
					}
					startActivity(intent);
					rat.getLogTool().logItem("section", "registeruaonliner");
				} catch (Exception e) {
					if (ResourceTaker.ISDEBUG) Log.e(this.getClass().getName(), "register ua onliner onclick: " + e.toString());
					String strMessage  = getResources().getString(R.string.error_unknown );
					showError("", strMessage, new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							dismissLoading();
						}
					});
				} finally	{
					dismissLoading();
				}
			}
		});
		glyTimeList = (Gallery) this.findViewById(R.id.galleryDateList);
		this.glyTimeList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The reload runs only when the selected show id actually changes.
				// loadScheduleData's own setSelection call selects the current show again, so this
				// check stops it from looping.
				if (!strShowId.equals(showList.get(position).strId)) {
					strShowId = showList.get(position).strId;
					_Handler.post(new Runnable() {
						public void run() {
							loadScheduleData();
						}
					});
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		wvSeatPlan = (WebView) this.findViewById(R.id.webViewSeatTable);
		this.wvSeatPlan.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		// Alerts from the seat-plan page are logged and shown as a dialog only in debug builds.
		// They are always confirmed so the page's script goes on, and returning true stops the
		// WebView from showing its own dialog.
		this.wvSeatPlan.setWebChromeClient(new WebChromeClient() {
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				Log.d(this.getClass().getName(), "Data from webview" + message);
				if (ResourceTaker.ISDEBUG) {
					AlertDialog.Builder alertBldr = new AlertDialog.Builder(_self);
					alertBldr.setMessage(message);
					alertBldr.setTitle("Alert");
					alertBldr.show();
				}
				result.confirm();
				return true;
			}
		});

		// The seat-plan page needs JavaScript for the scripts injected in loadScheduleData. Wide
		// viewport and zoom let a large plan be panned and scaled.
		this.wvSeatPlan.getSettings().setJavaScriptEnabled(true);
		this.wvSeatPlan.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		this.wvSeatPlan.getSettings().setSupportZoom(true);
		this.wvSeatPlan.getSettings().setBuiltInZoomControls(true);
		this.wvSeatPlan.getSettings().setUseWideViewPort(true);
		// The page can call this object as "ViewController". addSeat always returns false and asks
		// the user to log in or register, so no seat can be picked on this screen. setWidth
		// ignores its argument.
		this.wvSeatPlan.addJavascriptInterface(new _AbstractViewController(this, this.wvSeatPlan) {
			boolean bnReloaded = false;

			public void setWidth(int intWidth) {
			}

			public boolean addSeat(String strSeatId, String strSegmentId, String strSortOrder, String strTicketKey) {
				boolean selected = false;
				String strMessage = ShowDetailActivity.this.getResources().getString(R.string.login_first) + "\n";
				strMessage += ShowDetailActivity.this.getResources().getString(R.string.register_first);
				ShowDetailActivity.this.showError("", strMessage, null);
				return selected;
			}
		}, "ViewController");
	}

	protected boolean initData() {		
		// Cancelling the loading dialog closes the activity.
		showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_downloadserver), new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		// Each onFail below maps the exception to a message the same way. Timeouts and socket
		// errors give the timeout text, and an unknown host gives the no-network text. A refused
		// connection or API error gives the maintenance text, and an API error shows its raw
		// message in debug builds. Dismissing that error closes the activity.
		isCalling[0] = this.rat.getMiscTaker().getData(new BasicCallBack<MiscellaneousBean>() {
			public void recivedData(MiscellaneousBean misc) {
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(), "MiscItem got");
				isCalling[0] = false;
				isCalled[0] = true;
				miscBean = misc;
				// Whichever of the three callbacks arrives last triggers completedDownload.
				if (isCalled[0] && isCalled[1] && isCalled[2]) completedDownload();
			}

			public void onFail(Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(), "MiscItem fail", ex);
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
					if (ResourceTaker.ISDEBUG)
						strMessage = ex.getMessage();
				}
				ShowDetailActivity.this.showError("", strMessage, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
			}
		});

		isCalling[1] = this.rat.getShowGroupTaker().getData(new BasicCallBack<ShowGroupList>() {
			public void recivedData(ShowGroupList groups) {
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(), "ShowGroupItem got");
				isCalling[1] = false;
				isCalled[1] = true;
				showGroupList = groups;
				// loadMovieData is posted to the UI handler because it sets text and may open
				// dialogs. It runs as soon as the show groups arrive, whatever the state of the
				// other two downloads.
				_Handler.post(new Runnable() {
					public void run() {
						loadMovieData();
					}
				});
				if (isCalled[0] && isCalled[1] && isCalled[2]) completedDownload();
			}

			public void onFail(Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(), "ShowGroupItem fail", ex);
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
					if (ResourceTaker.ISDEBUG)
						strMessage = ex.getMessage();
				}
				ShowDetailActivity.this.showError("", strMessage, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
			}
		});

		// Shows are requested for strTargetDate, strVenueId and strShowGroupId. The try block
		// reports anything thrown while starting completedDownload through the same message
		// mapping as a failed request.
		isCalling[2] = this.rat.getShowTaker().getDataByVenueDate(new BasicCallBack<List<ShowBean>>() {

			public void recivedData(List<ShowBean> shows) {
				try {
					showList = shows;
					isCalling[2] = false;
					isCalled[2] = true;
					if (isCalled[0] && isCalled[1] && isCalled[2]) completedDownload();
				} catch (Exception ex) {
					if (_AbstractResourceTaker.ISDEBUG)
						Log.d(this.getClass().getName(), "ShowItem fail", ex);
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
						if (ResourceTaker.ISDEBUG)
							strMessage = ex.getMessage();
					}
					ShowDetailActivity.this.showError("", strMessage, new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});
				}
			}

			public void onFail(Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(this.getClass().getName(), "ShowGroupItem fail", ex);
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
					if (ResourceTaker.ISDEBUG)
						strMessage = ex.getMessage();
				}
				ShowDetailActivity.this.showError("", strMessage, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
			}
		}, this.strTargetDate, this.strVenueId, this.strShowGroupId);
		
		if (!this.isCalling[0] && !this.isCalling[1] && isCalling[2]) {
		}
		return true;
	}
	private void completedDownload(){
		// The sort runs in place on the callback's thread, before the UI work is posted. Gallery
		// positions therefore match showList indices, which the gallery listener and
		// loadScheduleData both depend on.
		Collections.sort(this.showList, new CompareShowTime());
		this._Handler.post(new Runnable() {
			public void run() {				
				// Builds one HH:mm label per show, in sorted order, as the gallery items.
				List<String> timeList = new ArrayList<String>();
				for (ShowBean sb : showList) {
					timeList.add(showTimeSdf.format(sb.dtShowDateTime));
				}
				ArrayAdapter<String> dateAdapter = new ArrayAdapter<String>(ShowDetailActivity.this, R.layout.moviedetaildateitem, R.id.textDate, timeList);
				glyTimeList.setAdapter(dateAdapter);
				loadScheduleData();
			}
		});
	}
	/**
	 * Orders shows by start time, earliest first. A 14:30 show sorts before a 19:45 show on the
	 * same day.
	 */
	protected class CompareShowTime implements Comparator<ShowBean> {
		public int compare(ShowBean o1, ShowBean o2) {
			return o1.dtShowDateTime.compareTo(o2.dtShowDateTime);
		}
	}

	private void loadMovieData() {

		// There is no break, so if two groups share the id, the last one in the list wins.
		for (ShowGroupBean sgb : this.showGroupList) {
			if (sgb.strId.equals(this.strShowGroupId)) this.showGroupBean = sgb;
		}
		if (this.showGroupBean != null) {
			// Category "III" sets the content warning. The title is in English for en_US and
			// traditional Chinese for every other language.
			if (this.showGroupBean.strFilmCategory_eng.equals("III")) {
				this.bnShowWarning = true;
			}
			if (this.rat.getCurrentLang().equals("en_US")) {
				this.txtMovieName.setText(this.showGroupBean.strName_eng);
			} else {
				this.txtMovieName.setText(this.showGroupBean.strName_tc);
			}
			// When the screen type is null, the English film name is checked instead. Any case of
			// "3d" matches, so "Digital 3D" sets the 3D flag.
			String strScreenType = this.showGroupBean.strScreenType_eng;
			if (strScreenType == null)
				strScreenType = this.showGroupBean.strName_eng;
			if (strScreenType.toLowerCase().indexOf("3d") >= 0) {
				this.bnShow3DWarning = true;
			}

			if (this.bnShowWarning) this.showWarning();
			if (this.bnShow3DWarning) this.show3DWarning();
		}
	}

	private void loadScheduleData() {
		// This loading dialog is dismissed in the seat-plan thread's finally block.
		showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_processing), new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		// Finds the index of strShowId in the sorted list so the gallery can highlight it. If no
		// show matches, the selection falls back to position 0.
		int intSelectedIndex = 0;
		int intIndex = 0;
		for (ShowBean sb : this.showList) {
			if (sb.strId.equals(this.strShowId)) {
				this.showBean = sb;
				intSelectedIndex = intIndex;
			}
			intIndex++;
		}
		this.glyTimeList.setSelection(intSelectedIndex);

		if (this.showBean != null) {
			if (this.showBean.dtSalesStartDateTime.after(new Date())) {
			}
			if (this.showBean.dtSalesEndDateTime.before(new Date())) {
			}
			if (this.showBean.strAvailable != null) {
				if (this.showBean.strAvailable.equals("N")) {
				}
			}
			
			// Date and time come from the same show timestamp through the two locale-aware
			// formatters.
			this.txtShowDate.setText(this.showDateSdf.format(this.showBean.dtShowDateTime));
			this.txtShowTime.setText(this.showTimeSdf.format(this.showBean.dtShowDateTime));

			// Repeats loadMovieData's flag checks and title. Flags set here do not open the
			// warning dialogs again.
			if (this.showGroupBean != null) {
				if (this.showGroupBean.strFilmCategory_eng.equals("III")) {
					this.bnShowWarning = true;
				}
				if (this.rat.getCurrentLang().equals("en_US")) {
					this.txtMovieName.setText(this.showGroupBean.strName_eng);
				} else {
					this.txtMovieName.setText(this.showGroupBean.strName_tc);
				}
				String strScreenType = this.showGroupBean.strScreenType_eng;
				if (strScreenType == null)
					strScreenType = this.showGroupBean.strName_eng;
				if (strScreenType.toLowerCase().indexOf("3d") >= 0) {
					this.bnShow3DWarning = true;
				}
			}
			String strShowHall = "";
			String strShowVenue = "";
			// The hall name comes from the facility whose id matches the show's facility id, and
			// the venue name from the venue matching strVenueId. An unmatched lookup stays an
			// empty string, so the label can read " - " with no names.
			for (VenueFacilityBean vfb : this.miscBean.venueFacilityList) {
				if (vfb.strId.equals(this.showBean.strVenueFacilityId)) {
					if (this.rat.getCurrentLang().equals("en_US")) {
						strShowHall = vfb.strName_eng;
					} else {
						strShowHall = vfb.strName_tc;
					}
				}
			}
			for (VenueBean vb : this.miscBean.venueList) {
				if (vb.strId.equals(this.strVenueId)) {
					if (this.rat.getCurrentLang().equals("en_US")) {
						strShowVenue =  vb.strName_eng;
					} else {
						strShowVenue = vb.strName_tc;
					}
				}
			}
			this.txtShowVenue.setText(strShowVenue + " - " + strShowHall);			
			// The old price is cleared first. If the price request fails or returns no entries,
			// the label stays blank.
			this.txtShowPrice.setText("");

			this.rat.getTicketPriceTaker().getData(this.strShowId, new BasicCallBack<List<TicketPriceBean>>() {
				public void recivedData(final List<TicketPriceBean> prices) {
					_Handler.post(new Runnable() {
						public void run() {
							if(prices != null && prices.size()>0) {
								TicketPriceBean tpb = prices.get(0);
								// Only the first price entry is used. For venue id "11" the fixed
								// fee constant is added, and the format drops a trailing zero, so
								// 85.0 shows as "$85" and 92.5 as "$92.5".
								double ftMaxPrice = tpb.ftPriceAmount; //init max price
								if (strVenueId.equals("11")) ftMaxPrice += ResourceTaker.CTL_DIRECTORCLUB_FIXFEE; //special case on direct club price
								txtShowPrice.setText("$" + new DecimalFormat("##0.#").format(ftMaxPrice));
							}							
						}
					});
				}

				public void onFail(Exception ex) {

				}
			});

			// The seat plan is downloaded on a worker thread because it is a network call. Only
			// the final loadDataWithBaseURL call is posted back to the UI thread.
			new MapIOThread(new HashMap()) {
				@SuppressWarnings("rawtypes")
				public Map kickOff(Map input) throws Throwable {
					try {
						if (ResourceTaker.ISDEBUG)
							Log.d(this.getClass().getName(), "Loading seatplan: " + showBean.strSeatPlan);
						String strHtml = NetUtil.getResult(showBean.strSeatPlan, ResourceTaker.HTTP_TIMEOUT);
						
						// Backslashes become %27 and question marks become %3f across the whole
						// page text before it is loaded.
						strHtml = strHtml.replaceAll("\\\\", "%27");
						strHtml = strHtml.replaceAll("\\?", "%3f");
						
						// jQuery, passed through ResourceTaker.pathRE, and then function.js are
						// inlined just before the closing head tag. The second replacement runs
						// after the first, so function.js ends up after jQuery. Only the uppercase
						// "</HEAD>" is tried, then "</HEADER>", and a page with neither gets no
						// scripts.
						if (strHtml.indexOf("</HEAD>") > -1) {
							strHtml = strHtml.replaceAll("</HEAD>", "<script language=\"JavaScript\" type=\"text/javascript\">" + ResourceTaker.pathRE(rat.readAssetFileByString("js/jquery-1.6.1.min.js")) + "</script></HEAD>");
							strHtml = strHtml.replaceAll("</HEAD>", "<script language=\"JavaScript\" type=\"text/javascript\">" + rat.readAssetFileByString("js/function.js") + "</script></HEAD>");
						} else if (strHtml.indexOf("</HEADER>") > -1) {
							strHtml = strHtml.replaceAll("</HEADER>", "<script language=\"JavaScript\" type=\"text/javascript\">" + ResourceTaker.pathRE(rat.readAssetFileByString("js/jquery-1.6.1.min.js")) + "</script></HEADER>");
							strHtml = strHtml.replaceAll("</HEADER>", "<script language=\"JavaScript\" type=\"text/javascript\">" + rat.readAssetFileByString("js/function.js") + "</script></HEADER>");
						}

						// Each uppercase "<BODY" gains a black background and an onload handler
						// that calls init().
						strHtml = strHtml.replaceAll("<BODY", "<BODY onload=\"init()\" bgcolor=\"black\"");
						final String strPage = strHtml;
						_Handler.post(new Runnable() {
							public void run() {
								// The seat-plan URL is the base URL, so relative links and
								// resources in the page resolve against the server.
								wvSeatPlan.loadDataWithBaseURL(showBean.strSeatPlan, strPage, "text/html", "ISO8859-1", null);
							}
						});

						strSeatPlanHTML = strHtml;
					} catch (Exception ex) {
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(this.getClass().getName(), "ShowGroupItem fail", ex);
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
							if (ResourceTaker.ISDEBUG)
								strMessage = ex.getMessage();
						}
						// On any failure, a small black page with the mapped message takes the
						// seat plan's place. The loading dialog is closed in finally in either
						// case.
						final String strPage = "<html><body bgcolor=\"black\" style=\"color: white\" align=\"center\" width=\"320px\">" + strMessage + "</body></html>";
						_Handler.post(new Runnable() {
							public void run() {
								wvSeatPlan.loadData(strPage, "text/html", "UTF-8");
							}
						});
					} finally {
						dismissLoading();
					}
					return input;
				}
			}.start();
		} else {
			// Reached when no show has been resolved. Dismissing the error closes the activity.
			ShowDetailActivity.this.showError("", getResources().getString(R.string.error_loadingshow_missing), new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
		}
	}

	void showWarning() {
		if (ResourceTaker.ISDEBUG)
			Log.d(this.getClass().getName(), "showWarning: " + this.bnShowWarning);
		// Shows nothing unless the flag is set. The confirm button only closes the dialog.
		if (this.bnShowWarning) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.warning_title);
			builder.setMessage(R.string.warning_msg);
			builder.setPositiveButton(R.string.warning_confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		}
	}

	void show3DWarning() {
		// Shows nothing unless the 3D flag is set. The confirm button only closes the dialog.
		if (this.bnShow3DWarning) {
			AlertDialog.Builder alertBldr = new AlertDialog.Builder(_self);
			alertBldr.setMessage(getString(R.string.warning3d_msg));
			alertBldr.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialogInterface, int which) {
				}
			});
			alertBldr.show();
		}
	}

	/**
	 * Member login: the user enters a member name, and a user transaction is created before moving
	 * on to seat selection.
	 */
	public class LoginDialog extends Dialog {
		private Button btnLogin;
		private EditText txtUsername;
		private EditText txtPassword;

		public LoginDialog(Context context) {
			super(context);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.login);
			this.txtUsername = (EditText) this.findViewById(R.id.membername);
			this.txtPassword = (EditText) this.findViewById(R.id.memberpassword);
			this.btnLogin = (Button) this.findViewById(R.id.confirm);

			// Hidden password
			this.txtPassword.setVisibility(View.GONE);
			// The password field is hidden and holds the device id, so createUserTransaction gets
			// the device id as its password.
			this.txtPassword.setText(rat.getDeviceId());
			
			SharedPreferences setting = rat.getSetting();
			String strMemberNo = setting.getString("USERNAME", null);
			
			TextView txtRegister = (TextView) this.findViewById(R.id.register);
			// Opens a device-registration page in CommonWebActivity. The loading dialog is
			// dismissed in finally once the activity has been started.
			txtRegister.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						showLoading(getResources().getString(R.string.loading_win_title) , getResources().getString(R.string.loading_msg_login), null);
						Intent intent = new Intent(ShowDetailActivity.this, CommonWebActivity.class);
						intent.putExtra("URL", "https://m.tickets.example/mobile/android/UAgetIMEI.jsp");
						startActivity(intent);
						rat.getLogTool().logItem("section", "register");
					} catch (Exception e) {
						if (ResourceTaker.ISDEBUG) Log.e(this.getClass().getName(), "register onclick: " + e.toString());
						String strMessage  = getResources().getString(R.string.error_unknown );
						showError("", strMessage, new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								dismissLoading();
							}
						});
					} finally	{
						dismissLoading();
					}


				}
			});
			this.btnLogin.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// An empty name shows an error and sends nothing. Otherwise the transaction is
					// created on a MapIOThread because it involves a network call.
					if (LoginDialog.this.txtUsername.getText().length() != 0) {
						if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "Username: " + LoginDialog.this.txtUsername.getText());
						showLoading(getResources().getString(R.string.loading_win_title) , getResources().getString(R.string.loading_msg_login), null);
						MapIOThread thread = new MapIOThread(new HashMap()) {

							@SuppressWarnings("rawtypes")
							public Map kickOff(Map arg0) throws Throwable {
								try {
									CLTransactionUtil currentTran = rat.createUserTransaction(txtUsername.getText().toString(), txtPassword.getText().toString());
									// On success, the name is saved under "USERNAME" in the
									// settings, and SelectSeatActivity receives this screen's
									// extras plus the name. A null transaction starts nothing and
									// shows no message.
									if (currentTran != null) {
										// Store the username
										SharedPreferences.Editor editor = rat.getSetting().edit();
										editor.putString("USERNAME", txtUsername.getText().toString());
										editor.commit();
										
										Intent target = new Intent(ShowDetailActivity.this, SelectSeatActivity.class);
										target.putExtra( ShowDetailActivity.EXTRA_SHOWGROUPID, strShowGroupId);
										target.putExtra( ShowDetailActivity.EXTRA_SHOWID, strShowId);
										target.putExtra( ShowDetailActivity.EXTRA_VENUEID, strVenueId);
										target.putExtra( ShowDetailActivity.EXTRA_DATE, strTargetDate);
										target.putExtra( ShowDetailActivity.EXTRA_FROM, strDataFrom);
										target.putExtra( "USERNAME", txtUsername.getText().toString());
										startActivity(target);
									}
								} catch (ExcryptException e) {
									String strMessage  = getResources().getString(R.string.error_unknown);
									showError("", strMessage, new DialogInterface.OnCancelListener() {
										public void onCancel(DialogInterface dialog) {
											dismissLoading();
										}
									});
								} catch (CLAPIException e) {
									String strMessage  = getResources().getString(R.string.error_unknown);
									// Known API codes each map to a specific login message, such
									// as 11004 to the invalid-password text and 11002 to
									// user-not-found. Any other code keeps the generic error.
									if (e.intCode == 11004) {
										strMessage = getResources().getString(R.string.login_invlidpassword);
									}else if (e.intCode == 11003) {
										strMessage = getResources().getString(R.string.login_accountlocaked);
									}else if (e.intCode == 11002) {
										strMessage = getResources().getString(R.string.login_usernotfound);
									}else if (e.intCode == 11005) {
										strMessage = getResources().getString(R.string.login_creditcardexpired);
									}else if (e.intCode == 11006) {
										strMessage = getResources().getString(R.string.error_login_missingcreditcard);
									}else if ( e.intCode == 99991) {
										strMessage = getResources().getString(R.string.error_login_systemproblem);
									}
									showError("", strMessage, new DialogInterface.OnCancelListener() {
										public void onCancel(DialogInterface dialog) {
											dismissLoading();
										}
									});
								} finally {
									// The dialog and the loading indicator are closed whatever the
									// outcome, including after a successful start of the next
									// screen.
									LoginDialog.this.dismiss();
									dismissLoading();
								}
								return arg0;
							}
						};
						thread.start();

					} else {
						String strMessage  = getResources().getString(R.string.login_invalid_username);  
						showError("", strMessage, new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								dismissLoading();
							}
						});
					}
				}
			});

			// Cancel only closes the dialog. No transaction is started.
			Button btnCancel = (Button) this.findViewById(R.id.cancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					LoginDialog.this.dismiss();
				}
			});
			rat.getLogTool().logItem("section", "login");
		}
	}

	/**
	 * Login without membership: the user enters six card digits, and an anonymous transaction is
	 * created before moving on to seat selection.
	 */
	public class NonMemberLoginDialog extends Dialog {
		private Button btnLogin;
		private EditText txtCreditCardNum;
		private TextView txtBeaRemainder;

		public NonMemberLoginDialog(Context context) {
			super(context);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.nonmemberlogin);
			this.txtCreditCardNum = (EditText) this.findViewById(R.id.creditcard6digit);
			
			this.txtBeaRemainder = (TextView) this.findViewById(R.id.bea_reminder);
			// Text in the reminder that matches the given string resource becomes a link using a
			// custom scheme followed by the current language code.
			Pattern wordMatcher = Pattern.compile(getResources().getString(R.string.nonmemberlogin_reminder_bea2)); 
			Linkify.addLinks(this.txtBeaRemainder, wordMatcher, "beacreditcardtc://"+rat.getCurrentLang());
			
			Button btnCancel = (Button) this.findViewById(R.id.cancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					NonMemberLoginDialog.this.dismiss();
				}
			});

			Button btnLogin = (Button) this.findViewById(R.id.confirm);
			btnLogin.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Only input of exactly six characters goes ahead. Anything else shows the
					// reminder alert.
					if (NonMemberLoginDialog.this.txtCreditCardNum.getText().length() == 6) {
						String strCreditCardNum=NonMemberLoginDialog.this.txtCreditCardNum.getText().toString();
						Pattern p = Pattern.compile("\\d{6}");
						if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "CreditCardNum entered");
						showLoading(getResources().getString(R.string.loading_win_title) , getResources().getString(R.string.loading_msg_login), null);
						MapIOThread thread = new MapIOThread(new HashMap()) {

							@SuppressWarnings("rawtypes")
							public Map kickOff(Map arg0) throws Throwable {
								try {
									// The six characters go to createAnonymousTransaction. On
									// success, SelectSeatActivity receives the same extras as a
									// member login, with those characters under "USERNAME".
									CLTransactionUtil currentTran = rat.createAnonymousTransaction(NonMemberLoginDialog.this.txtCreditCardNum.getText().toString());
									if (currentTran != null) {
										Intent target = new Intent(ShowDetailActivity.this, SelectSeatActivity.class);
										target.putExtra( ShowDetailActivity.EXTRA_SHOWGROUPID, strShowGroupId);
										target.putExtra( ShowDetailActivity.EXTRA_SHOWID, strShowId);
										target.putExtra( ShowDetailActivity.EXTRA_VENUEID, strVenueId);
										target.putExtra( ShowDetailActivity.EXTRA_DATE, strTargetDate);
										target.putExtra( ShowDetailActivity.EXTRA_FROM, strDataFrom);
										target.putExtra( "USERNAME", NonMemberLoginDialog.this.txtCreditCardNum.getText().toString());
										startActivity(target);
									}
								} catch (ExcryptException e) {
									String strMessage  = getResources().getString(R.string.error_unknown);
									showError("", strMessage, new DialogInterface.OnCancelListener() {
										public void onCancel(DialogInterface dialog) {
											dismissLoading();
										}
									});
								} catch (CLAPIException e) {
									String strMessage  = getResources().getString(R.string.error_unknown);
									// Uses the same code-to-message mapping as the member dialog.
									if (e.intCode == 11004) {
										strMessage = getResources().getString(R.string.login_invlidpassword);
									}else if (e.intCode == 11003) {
										strMessage = getResources().getString(R.string.login_accountlocaked);
									}else if (e.intCode == 11002) {
										strMessage = getResources().getString(R.string.login_usernotfound);
									}else if (e.intCode == 11005) {
										strMessage = getResources().getString(R.string.login_creditcardexpired);
									}else if (e.intCode == 11006) {
										strMessage = getResources().getString(R.string.error_login_missingcreditcard);
									}else if ( e.intCode == 99991) {
										strMessage = getResources().getString(R.string.error_login_systemproblem);
									}
									// Debug builds append the API message in brackets so the raw
									// server response is visible.
									if(ResourceTaker.ISDEBUG) strMessage += "("+e.getMessage()+")";
									showError("", strMessage, new DialogInterface.OnCancelListener() {
										public void onCancel(DialogInterface dialog) {
											dismissLoading();
										}
									});
									
								} finally {
									// As with the member dialog, both the dialog and the loading
									// indicator close on every path.
									NonMemberLoginDialog.this.dismiss();
									dismissLoading();
								}
								return arg0;
							}
						};
						thread.start();

					} else {
						String strMessage  = getResources().getString(R.string.nonmemberlogin_reminder_alert);  
						showError("", strMessage, new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								dismissLoading();
							}
						});
					}
				}
			});
			// Logs under the same "login" section as the member dialog, so the two flows are not
			// told apart in that log.
			rat.getLogTool().logItem("section", "login");
		}
	}
}
