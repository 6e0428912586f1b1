/*
 * Lets the user split an already chosen set of seats among ticket types, holds those seats at the
 * chosen prices and then completes the purchase, either by confirming directly or through a
 * payment web page. onCreate reads the venue, show group, show and date from the intent, takes the
 * current transaction from rat, and calls buildLayout and then initData. initData starts five
 * loads: miscellaneous data, show groups, shows for the venue and date, ticket prices, and a first
 * hold of every seat at the first price. Each completion marks its slot in isCalled, and once all
 * five are set completedDownload either shows SpecialOfferDialog or goes to loadTicketTypeList,
 * which adds one count spinner per discount ticket type. The confirm button maps spinner counts to
 * seats, holds them and opens ConfirmTransactionDialog, whose confirmation leads to
 * FinishTransactionDialog. The two logout flags, set along each path, decide in onDestroy whether
 * the transaction is logged out, recreated or left alone.
 */
package com.evnevo.uacinemaapps;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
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
import com.evnevo.CityLine.CLAPIException;
import com.evnevo.CityLine.CLAPIUtil;
import com.evnevo.CityLine.CLTransactionUtil;
import com.evnevo.Tools.Threading.MapIOThread;
import com.evnevo.Tools.encrypt.ExcryptException;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;

/**
 * Its fields are shared by the activity, its three inner dialogs and the MapIOThread workers they
 * start. Workers never touch views themselves; they post UI work through _Handler, or call
 * showError and showLoading.
 */
public class SelectTicketTypeActivity extends _AbstractActivity {

	/**
	 * onCreate copies this extra into strUserName.
	 */
	public static final String EXTRA_USERNAME = "USERNAME";


	/**
	 * Request code given to startActivityForResult when the payment page opens for a non-member;
	 * onActivityResult acts only on this code.
	 */
	public static int RESULTLISTENER_CONFIRMDIALOG=100;
	/**
	 * The result code that makes onActivityResult confirm the transaction. Any other result code
	 * under RESULTLISTENER_CONFIRMDIALOG leaves the screen as it is.
	 */
	public static int RESULTLISTENER_NONMEMBERINFORM_CONFIRM=101;
	public static int RESULTLISTENER_NONMEMBERINFORM_CANCEL=102;
	
	/**
	 * Keys of the string extras read in onCreate. A missing key leaves the field null, because the
	 * default is overwritten whenever any extras are present.
	 */
	public static final String EXTRA_VENUEID = "VENUEID";
	public static final String EXTRA_SHOWGROUPID = "SHOWGROUPID";
	public static final String EXTRA_SHOWID = "SHOWID";
	public static final String EXTRA_DATE = "DATE";
	public static final String EXTRA_SELECTEDSEATS = "SELECTEDSEATS";
	
	/**
	 * onCreate stores this extra in strDataFrom. If there are extras but no FROM key, strDataFrom
	 * becomes null instead of keeping its default.
	 */
	public static final String EXTRA_FROM = "FROM";
	public static final String EXTRAVALUE_FROM_CINEMA = "CINEMA";
	public static final String EXTRAVALUE_FROM_MOVIEDETAIL = "MOVIEDETAIL";

	private static final String DATEFORMAT_DEFAULT = "yyyy-MM-dd";
	
	/**
	 * Static, so every instance shares it. EXTRASDF_DATE is this same object, published so callers
	 * can format EXTRA_DATE in the year-month-day pattern that onCreate parses.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT_DEFAULT);
	public static final SimpleDateFormat EXTRASDF_DATE = sdf;

	
	/**
	 * One slot per startup load: 0 miscellaneous data, 1 show groups, 2 shows, 3 ticket prices, 4
	 * the initial seat hold. Each completion sets its isCalled slot and then checks all five. Only
	 * the check that sees every slot true calls completedDownload, so the order in which the loads
	 * finish does not matter.
	 */
	private boolean[] isCalling = new boolean[5];
	private boolean[] isCalled = new boolean[5];
	/**
	 * These four formats start with the default locale; onCreate replaces them. It gives
	 * showDateSdf and showTimeSdf the locale from rat, and gives the two long formats an English
	 * US locale so month abbreviations are always English.
	 */
	private SimpleDateFormat showDateSdf = new SimpleDateFormat("dd/MM(E)");

	private SimpleDateFormat showTimeSdf = new SimpleDateFormat("HH:mm");

	private SimpleDateFormat showDateTimeSdf = new SimpleDateFormat(
			"dd-MMM-yyyy HH:mm");
	private SimpleDateFormat showDateMonthSdf = new SimpleDateFormat(
			"dd-MMM-yyyy");


	/**
	 * Seat ids of the transaction, replaced in onCreate and again in loadTicketTypeList. The order
	 * of this list matters: the confirm button hands spinner counts to seats in this order.
	 */
	List<String> selectedSeatList = new ArrayList<String>();
	List<String> ticketPriceIdList = new ArrayList<String>();
	/**
	 * Seat id to the display name of the ticket type chosen for that seat, filled by the confirm
	 * button and read by both dialogs. A key is overwritten on each press, so the map keeps one
	 * entry per seat.
	 */
	Map<String, String> mpTicketTypeList = new HashMap<String, String>();
	List<List<String>> spinnerSeatTicketTypeList = new ArrayList<List<String>>();
	List<List<String>> spinnerSeatTicketTypeNameList = new ArrayList<List<String>>();
	List<List<Double>> spinnerSeatTicketPriceAmountList = new ArrayList<List<Double>>();
	/**
	 * These three lists run in parallel with spvList: index i holds the ticket type id, its label
	 * and its price for the i-th spinner row. They are only appended to, and loadTicketTypeList
	 * skips ids it already holds.
	 */
	List<String> spinnerItemTicketTypeList = new ArrayList<String>();
	List<String> spinnerItemTicketTypeNameList = new ArrayList<String>();
	List<Double> spinnerItemTicketPriceAmountList = new ArrayList<Double>();
	/**
	 * Spinners in the order their rows were added. A spinner's selected position is the number of
	 * tickets of that type.
	 */
	List<Spinner> spvList = new ArrayList<Spinner>();
	/**
	 * Set by the slot 0 load. It provides the venue, venue facility and ticket type lists used by
	 * loadTicketTypeList.
	 */
	MiscellaneousBean miscBean;
	/**
	 * With this true and bnIsLogoutLoginWhileBack false, onDestroy logs out the current
	 * transaction. These are the defaults, so a screen closed with no flag changes logs out.
	 */
	public Boolean bnIsLogoutWhileBack = true;
	/**
	 * When true, onDestroy recreates the transaction instead of logging out. When both flags are
	 * false, onDestroy does neither.
	 */
	public Boolean bnIsLogoutLoginWhileBack = false;
	public Boolean bnIsConfirmTransactionDialogShow = false;
	public Boolean bnIsConfirmFinishTransactionDialogShow = false;
	/**
	 * Set when the user accepts a special offer and cleared when they decline. While it is set,
	 * both dialogs show the special-offer charge string in place of the delivery amount.
	 */
	public Boolean bnIsUsingSpecailOffer = false;
	
	/**
	 * Sum of the per-seat prices chosen with the spinners. The confirm button resets it to 0.0 and
	 * adds to it on each press.
	 */
	Double dtTotalTicketAmount;
	List<ShowGroupBean> showGroupList;
	List<ShowBean> showList;
	List<TicketPriceBean> ticketPriceList;
	/**
	 * Total returned by the last holdSeat call. It is set first by the slot 4 hold and again by
	 * the confirm button.
	 */
	Double dbTotalTicketPrice;
	/**
	 * Ticket charge from the transaction after the last hold. The dialogs add it to the delivery
	 * charge to form the delivery line.
	 */
	Double dtTotalOperationPrice;
	Double dbTotalDeliveryPrice;


	TextView txtBackBtn;
	TextView txtConfirmBut;
	TextView txtShowDate;
	TextView txtMovieName;
	TextView txtShowTime;
	TextView txtSeat;
	TextView txtShowVenue;
	TextView txtShowHall;
	TextView txtShowPrice;
	LinearLayout lytTicketTypeList;
	ImageView imgClassThree;
	ShowGroupBean showGroupBean;
	ShowBean showBean;
	/**
	 * Set by loadTicketTypeList from the show's TicketMaxList; stays 0 if the show has no entries.
	 */
	int intTixMax;
	/**
	 * True when the film category of the selected show group equals III.
	 */
	Boolean bnClassThree = false;

	/**
	 * These four strings, set in loadTicketTypeList, are shown by both transaction dialogs.
	 */
	String strCinemaName;
	String strShowHall;
	String strSchDateTime;
	String strMovieName;

	/**
	 * Defaults that hold when the activity is started without extras.
	 */
	String strVenueId = "";
	String strShowGroupId = "";
	Calendar dtTargetDate = Calendar.getInstance();
	/**
	 * Today's date in the yyyy-MM-dd pattern. It is replaced only when EXTRA_DATE parses.
	 */
	String strTargetDate = sdf.format(dtTargetDate.getTime());
	String strShowId = "";
	String strDataFrom = EXTRAVALUE_FROM_MOVIEDETAIL;
	String strUserName = "";
	/**
	 * Taken from rat in onCreate. Every hold, confirmation and seat-name lookup on this screen
	 * goes through it; onDestroy replaces it after a recreate.
	 */
	CLTransactionUtil currentTransaction = null;
	
	
	/**
	 * Summary of the held seats, prices and card, shown after a successful hold. Confirm goes
	 * straight to confirmTransaction for members; for non-members it fetches a payment URL and
	 * opens a web page. Cancel only closes the dialog.
	 */
	public class ConfirmTransactionDialog extends Dialog {

		private TextView txtMovieName;
		private TextView txtCinemaName;
		private TextView txtHall;
		private TextView txtShowSch;
		private TextView txtSeat;
		private TextView txtCreditCard;
		private TextView txtTicketPrice;
		private TextView txtDeliveryPrice;
		private TextView txtPrice;
		private TextView txtTicketType;

		private ImageView imgConfirmClassThree;
		private TableRow trCreditCard;

		public ConfirmTransactionDialog(Context context) {
			super(context);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			rat.getLogTool().logItem("section", "previewtran");
			this.setContentView(R.layout.confirmtransaction);
			// Without a transaction the text fields stay unfilled, but both buttons below are
			// still wired.
			if (currentTransaction != null) {
				txtMovieName = (TextView) findViewById(R.id.transactionConfirmMovieName);
				txtMovieName.setText(strMovieName);
				txtCinemaName = (TextView) findViewById(R.id.transactionConfirmCinemaName);
				txtCinemaName.setText(strCinemaName);
				txtHall = (TextView) findViewById(R.id.transactionConfirmHall);
				txtHall.setText(strShowHall);
				txtShowSch = (TextView) findViewById(R.id.transactionConfirmSchedule);
				txtShowSch.setText(strSchDateTime);
				trCreditCard = (TableRow) findViewById(R.id.transactionCreditCardTableRow);
				// Non-member logins pay through a web page, so the card row is hidden for them.
				if (currentTransaction.isNonMemberLogin()) {
					trCreditCard.setVisibility(View.GONE);
				}
				txtCreditCard = (TextView) findViewById(R.id.transactionCreditCard);
				txtCreditCard.setText(currentTransaction.getMaskedCreditCard());
				txtSeat = (TextView) findViewById(R.id.transactionConfirmSeat);
				imgConfirmClassThree = (ImageView) findViewById(R.id.transactionConfirmImageClassThree);

				if (_AbstractResourceTaker.ISDEBUG && selectedSeatList != null) {
					Log.d(getClass().getName(),
							"selectedSeatList.size(): "
									+ selectedSeatList.size());
				}
				if (_AbstractResourceTaker.ISDEBUG && selectedSeatList == null) {
					Log.d(getClass().getName(), "selectedSeatList is null");
				}

				// Becomes true once any seat id resolves to a name. If none resolves, the seat
				// field shows only the number of seats; e.g. three unnamed seats show "3".
				boolean bnSeatNameFound = false;
				if (txtSeat != null) {
					String strSeatNameList = "";
					String strSeatName;
					// Counts names written so far; the line break below depends on it.
					int intSeatWroted=0;
					
					// A failing lookup ends the loop, but the names gathered up to that point are
					// still shown.
					try{
						for (String strSeatId : selectedSeatList) {
							strSeatName= currentTransaction.getSeatName(strSeatId);
							if (strSeatName!=null) {
								bnSeatNameFound=true;
								intSeatWroted=intSeatWroted+1;
								if (!strSeatNameList.equals("")) {
									strSeatNameList = strSeatNameList + ", ";
								}
								// start a new line after every five seat names
								if (intSeatWroted%5==1&& intSeatWroted>5) {
									// Worked example: for seven names, names one to five are
									// joined by ", "; before the sixth the string gets ", " and
									// then a newline, so the break follows the comma. The eleventh
									// name starts a third line.
									strSeatNameList = strSeatNameList + "\n";
								}
								strSeatNameList = strSeatNameList + strSeatName;
							}
						}
					}catch (Exception ex){
						if (ResourceTaker.ISDEBUG) {
							Log.d(getClass().getName(),"Unexcepted error",ex);
						}
					}
					if (!bnSeatNameFound) {
						txtSeat.setText(selectedSeatList.size() + "");	
					}else{
						txtSeat.setText(strSeatNameList);						
					}
				} else {
					if (_AbstractResourceTaker.ISDEBUG) {
						Log.d(getClass().getName(), "txtSeat textView null");
					}
				}
				txtTicketPrice = (TextView) findViewById(R.id.transactionTicketPriceAmount);
				// Double.toString output, so an amount of 120 shows as "$120.0".
				String strTicketPrice=dtTotalTicketAmount.toString();
				// For venue id 11 the ticket line adds CTL_DIRECTORCLUB_FIXFEE once per seat, and
				// the delivery line below subtracts the same amount. The two lines therefore still
				// add up to the same total; e.g. with a fee of 5 and two seats, 10 moves from the
				// delivery line to the ticket line.
				if (strVenueId.equals("11")) {
					Double dbtemp=dtTotalTicketAmount+ResourceTaker.CTL_DIRECTORCLUB_FIXFEE*selectedSeatList.size();
					strTicketPrice=dbtemp.toString();
					
				}
				
				txtTicketPrice.setText("$" + strTicketPrice);
				txtDeliveryPrice = (TextView) findViewById(R.id.transactionDeliveryPriceAmount);
			
				// The delivery line is the delivery charge plus the ticket charge from the last
				// hold.
				String strDeliveryPrice = Double.valueOf(
						dbTotalDeliveryPrice.doubleValue() + dtTotalOperationPrice.doubleValue()).toString();
				if (strVenueId.equals("11")) {
					Double dbtemp=dbTotalDeliveryPrice+dtTotalOperationPrice-ResourceTaker.CTL_DIRECTORCLUB_FIXFEE*selectedSeatList.size();
					strDeliveryPrice=dbtemp.toString();
				}
				// With a special offer in use, the charge string replaces the computed delivery
				// amount.
				if (bnIsUsingSpecailOffer) {
					txtDeliveryPrice.setText(R.string.bea_special_offer_charge);
				}else{	
					txtDeliveryPrice.setText("$" + strDeliveryPrice);
				}
				
				txtPrice = (TextView) findViewById(R.id.transactionConfirmPriceAmount);
				// The grand total is the value holdSeat returned, not a sum computed here.
				txtPrice.setText("$" + dbTotalTicketPrice.toString());
				txtTicketType = (TextView) findViewById(R.id.transactionTicketType);
				// One line per seat, "seat name: ticket type label", in seat-list order. Seats
				// without a name show only the label. A seat missing from mpTicketTypeList prints
				// "null".
				String strTicketTypeList = "";
				for (int i = 0; i < selectedSeatList.size(); i++) {
					String strSeatId = selectedSeatList.get(i);
					String strTicketType = mpTicketTypeList.get(strSeatId);
					String strSeatName;
					// Seat names are looked up again only when the first pass found any.
					if (bnSeatNameFound) {
						strSeatName= currentTransaction.getSeatName(strSeatId);
					} else {
						strSeatName=null;
					}
					strTicketTypeList = strTicketTypeList
							+ (strSeatName!=null?(strSeatName+": "):"")
							+ strTicketType + "\n";
				}

				txtTicketType.setText(strTicketTypeList);

				bnClassThree.booleanValue();
			}
			Button btnConfirm = (Button) this
					.findViewById(R.id.btnTransactionConfirm);
			btnConfirm.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Members confirm on a worker thread right here. Non-members first go through
					// the payment page, and their confirmation happens in onActivityResult.
					if (!currentTransaction.isNonMemberLogin()) {
						// This loading window stays up until FinishTransactionDialog.onCreate
						// dismisses it or an error dialog is cancelled.
						showLoading(getResources().getString(R.string.loading_win_title),
								getResources().getString(
										R.string.loading_msg_transaction), null);
						if (currentTransaction != null) {
							// confirmTransaction runs off the UI thread; the dialog changes it
							// leads to are posted back through _Handler.
							new MapIOThread(new HashMap()) {
								
								@Override
								public Map kickOff(Map input) throws Throwable {
									try {
										
										currentTransaction.confirmTransaction();
										// On success this dialog closes and the receipt dialog
										// opens on the UI thread.
										_Handler.post(new Runnable() {
		
											@Override
											public void run() {
												ConfirmTransactionDialog.this
														.dismiss();
												Dialog finishTransactionDialog = new FinishTransactionDialog(
														_self);
												finishTransactionDialog
														.getWindow();
												// A window feature has to be requested before the
												// dialog's content view is set. Doing it before show
												// works, because onCreate, where setContentView
												// runs, only happens on show.
												finishTransactionDialog
														.requestWindowFeature(Window.FEATURE_NO_TITLE);
												finishTransactionDialog.show();
											}
		
										});
									} catch (ExcryptException e) {
		
										// An ExcryptException logs the transaction out and
										// finishes the activity at once, while the error dialog is
										// still being shown.
										rat.getLogTool()
												.logItem("section", "tranfail");
										if (_AbstractResourceTaker.ISDEBUG) {
											Log.e(getClass()
													.getName(),
													"confirmTransaction fail",
													e);
										}
										String strMessage = getResources()
												.getString(
														R.string.error_unknown);
		
										showError("",
												strMessage,
												new DialogInterface.OnCancelListener() {
		
													@Override
													public void onCancel(
															DialogInterface arg0) {
														dismissLoading();
														// Each failure's cancel leaves the flags at logout,
														// so onDestroy logs the transaction out.
														bnIsLogoutLoginWhileBack = false;
														bnIsLogoutWhileBack = true;									
														finish();
													}
		
												});
										rat.logoutCurrentTransaction();
										finish();
		
									} catch (CLAPIException e) {
										rat.getLogTool()
												.logItem("section", "tranfail");
										if (_AbstractResourceTaker.ISDEBUG) {
											Log.e(getClass()
													.getName(),
													"confirmTransaction fail",
													e);
										}
		
										// Maps the API error code to a message. The listed session
										// codes give the session-expired text, 89999 gives
										// error_transationfail_wrongcridetcard, and any other code
										// gives the generic transaction failure. A debug build
										// shows the raw message instead.
										String strMessage = e.getMessage();
										// these codes mean the login session has expired
										if (e.getErrorCode() == 12091
												|| e.getErrorCode() == 13091
												|| e.getErrorCode() == 14091
												|| e.getErrorCode() == 15091
												|| e.getErrorCode() == 16091
												|| e.getErrorCode() == 17091
												|| e.getErrorCode() == 10091) {
											strMessage = getResources()
													.getString(
															R.string.error_login_sessionexpired);
										} else if (e.getErrorCode() == 89999) {
											strMessage = getResources()
													.getString(
															R.string.error_transationfail_wrongcridetcard);
		
										} else {
											strMessage = getResources()
													.getString(
															R.string.error_transationfail);
										}
										if (_AbstractResourceTaker.ISDEBUG) {
											strMessage = e.getMessage();
										}
										showError("", strMessage,
												new DialogInterface.OnCancelListener() {
		
													@Override
													public void onCancel(
															DialogInterface arg0) {
														dismissLoading();
														bnIsLogoutLoginWhileBack = false;
														bnIsLogoutWhileBack = true;									
														finish();
													}
		
												});
		
									} catch (IllegalStateException e) {
		
										if (_AbstractResourceTaker.ISDEBUG) {
											Log.e(getClass()
													.getName(),
													"confirmTransaction fail",
													e);
										}
		
										rat.getLogTool()
												.logItem("section", "tranfail");
		
										String strMessage = getResources()
												.getString(
														R.string.error_unknown);
										showError("", strMessage,
												new DialogInterface.OnCancelListener() {
		
													@Override
													public void onCancel(
															DialogInterface arg0) {
														dismissLoading();
														bnIsLogoutLoginWhileBack = false;
														bnIsLogoutWhileBack = true;									
														finish();
													}
		
												});
		
									} catch (Exception ex) {
		
										if (_AbstractResourceTaker.ISDEBUG) {
											Log.e(getClass()
													.getName(),
													"confirmTransaction fail",
													ex);
										}
		
										rat.getLogTool()
												.logItem("section", "tranfail");
		
										String strMessage = getResources()
												.getString(
														R.string.error_unknown);
										// Picks a message by the network exception type. Types not
										// listed get the generic transaction failure.
										if (ex instanceof SocketTimeoutException) {
											strMessage = getResources()
													.getString(
															R.string.error_network_timeout);
										} else if (ex instanceof UnknownHostException) {
											strMessage = getResources()
													.getString(
															R.string.error_no_network);
										} else if (ex instanceof SocketException) {
											strMessage = getResources()
													.getString(
															R.string.error_network_timeout);
										} else if (ex instanceof HttpHostConnectException) {
											strMessage = getResources()
													.getString(
															R.string.error_server_maintain);
										} else {
											strMessage = getResources()
													.getString(
															R.string.error_transationfail);
										}
		
										showError("", strMessage,
												new DialogInterface.OnCancelListener() {
		
													@Override
													public void onCancel(
															DialogInterface arg0) {
														dismissLoading();
														bnIsLogoutLoginWhileBack = false;
														bnIsLogoutWhileBack = true;									
														finish();
													}
		
												});
		
									}
									
									return input;
								}
		
							}.start();
						}
					} else {
						// Non-member path: fetches the payment URL on a worker thread and opens it
						// in SettingWebActivity for a result.
						if (currentTransaction != null) {
		
							new MapIOThread(new HashMap()) {
		
								@Override
								public Map kickOff(Map input) throws Throwable {
									// As for members, a failed confirm ends the transaction and
									// closes the screen once its error is cancelled.
									DialogInterface.OnCancelListener close = new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface arg0) {
											bnIsLogoutLoginWhileBack = false;
											bnIsLogoutWhileBack = true;
											finish();
										}
									};
									try {
										String strURL = currentTransaction.getPaymentUrl();
										if (_AbstractResourceTaker.ISDEBUG) {
											Log.d(this.getClass().getName(),
													"getPaymentUrl: " + strURL);
										}
										Intent it = new Intent(
												SelectTicketTypeActivity.this,
												SettingWebActivity.class);

										// URL and NOIMEIPARAMETER are the extras
										// SettingWebActivity receives; NOIMEIPARAMETER is passed
										// as the string "true".
										it.putExtra(
												"URL",
												strURL);
										it.putExtra(
												"NOIMEIPARAMETER",
												"true");
										// The summary closes before the payment page opens; the
										// result comes back to onActivityResult under
										// RESULTLISTENER_CONFIRMDIALOG.
										ConfirmTransactionDialog.this.dismiss();
										startActivityForResult(
												it,
												SelectTicketTypeActivity.RESULTLISTENER_CONFIRMDIALOG);
									}catch (ExcryptException ee){
										showError("", getResources().getString(R.string.error_unknown), close);
									} catch (CLAPIException e) {
										showError("", getResources().getString(R.string.error_transationfail), close);
									} catch (IllegalStateException ise) {
										showError("", getResources().getString(R.string.error_unknown), close);
									}
									return input;
									
								}

							}.start();

						}

					}

				}

			});
			Button btnCancel = (Button) this
					.findViewById(R.id.btnTransactionCancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Seats stay held after cancel. Pressing the screen's confirm button again
					// holds them anew with the current spinner counts.
					ConfirmTransactionDialog.this.dismiss();
				}
			});

		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (_AbstractResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(), "event.getRepeatCount()"
						+ event.getRepeatCount());
			}

			// Consumes the first back press, so the dialog's default back handling does not run.
			// It also clears both flags, so a later onDestroy neither logs out nor recreates the
			// transaction.
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				bnIsLogoutWhileBack=false;
				bnIsLogoutLoginWhileBack=false;
				
				return true;

			}
			return super.onKeyDown(keyCode, event);
		}

	}

	/**
	 * Receipt shown after confirmTransaction succeeds. It fills the same fields as the summary,
	 * adds the confirmation id, and its button returns to MainActivity.
	 */
	public class FinishTransactionDialog extends Dialog {

		private TextView txtMovieName;
		private TextView txtCinemaName;
		private TextView txtHall;
		private TextView txtShowSch;
		private TextView txtSeat;
		private TextView txtTicketPrice;
		private TextView txtDeliveryPrice;
		private TextView txtPrice;
		private TextView txtCreditCard;
		private TextView txtConfirmId;
		private TextView txtTicketType;
		private TextView txtTransactionDateTime;
		private ImageView imgFinishClassThree;

		public FinishTransactionDialog(Context context) {
			super(context);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			rat.getLogTool().logItem("section", "transuccess");
			// Closes the loading window that was opened before confirmTransaction.
			dismissLoading();
			this.setContentView(R.layout.transaction);
			if (currentTransaction != null) {
				txtConfirmId = (TextView) findViewById(R.id.transactionConfirmationId);
				// Confirmation id returned by the transaction after a successful confirm.
				txtConfirmId.setText(currentTransaction.getComfirmationId());
				txtMovieName = (TextView) findViewById(R.id.transactionFinishMovieName);
				txtMovieName.setText(strMovieName);
				txtCinemaName = (TextView) findViewById(R.id.transactionFinishCinemaName);
				txtCinemaName.setText(strCinemaName);
				txtHall = (TextView) findViewById(R.id.transactionFinishHall);
				txtHall.setText(strShowHall);
				txtShowSch = (TextView) findViewById(R.id.transactionFinishSchedule);
				txtShowSch.setText(strSchDateTime);

				txtSeat = (TextView) findViewById(R.id.transactionFinishSeat);
				imgFinishClassThree = (ImageView) findViewById(R.id.transactionFinishImageClassThree);

				// Same seat-name pass as the summary dialog: a newline after every fifth name, or
				// the seat count when no name resolves.
				boolean bnSeatNameFound=false;
				String strSeatNameList = "";
				String strSeatName;
				int intSeatWroted=0;
				
				try{
					for (String strSeatId : selectedSeatList) {
						strSeatName= currentTransaction.getSeatName(strSeatId);
						if (strSeatName!=null) {
							bnSeatNameFound=true;
							intSeatWroted=intSeatWroted+1;
							if (!strSeatNameList.equals("")) {
								strSeatNameList = strSeatNameList + ", ";
							}
							// start a new line after every five seat names
							if (intSeatWroted%5==1&& intSeatWroted>5) {
								strSeatNameList = strSeatNameList + "\n";
							}
							strSeatNameList = strSeatNameList + strSeatName;
						}
					}
				}catch (Exception ex){
					if (ResourceTaker.ISDEBUG) {
						Log.d(getClass().getName(),"Unexcepted error",ex);
					}
				}	
				if (!bnSeatNameFound) {
					txtSeat.setText(selectedSeatList.size() + "");	
				}else{
					txtSeat.setText(strSeatNameList);						
				}

				txtCreditCard = (TextView) findViewById(R.id.transactionCreditCard);
				txtCreditCard.setText(currentTransaction.getMaskedCreditCard());

				txtTicketPrice = (TextView) findViewById(R.id.transactionTicketPriceAmount);
				String strTicketPrice=dtTotalTicketAmount.toString();
				if (strVenueId.equals("11")) {
					Double dbtemp=dtTotalTicketAmount+ResourceTaker.CTL_DIRECTORCLUB_FIXFEE*selectedSeatList.size();
					strTicketPrice=dbtemp.toString();
				}
				
				txtTicketPrice.setText("$" + strTicketPrice);

				txtDeliveryPrice = (TextView) findViewById(R.id.transactionDeliveryPriceAmount);
				// Same delivery calculation as the summary, with the branches in the opposite
				// order: charge plus ticket charge, with the venue 11 fee per seat moved to the
				// ticket line.
				if (!bnIsUsingSpecailOffer) {
					String strDeliveryPrice=
							Double.valueOf(dbTotalDeliveryPrice.doubleValue()
									+ dtTotalOperationPrice.doubleValue()).toString();
					if (strVenueId.equals("11")) {
						Double dbtemp=dbTotalDeliveryPrice+dtTotalOperationPrice
								-ResourceTaker.CTL_DIRECTORCLUB_FIXFEE*selectedSeatList.size();
						strDeliveryPrice=dbtemp.toString();
					}
					txtDeliveryPrice.setText("$"+strDeliveryPrice);
				}else{
					txtDeliveryPrice.setText(R.string.bea_special_offer_charge);
				}
				
				txtPrice = (TextView) findViewById(R.id.transactionFinishPriceAmount);
				txtPrice.setText("$" + dbTotalTicketPrice.toString());

				txtTicketType = (TextView) findViewById(R.id.transactionTicketType);
				String strTicketTypeList = "";
				for (int i = 0; i < selectedSeatList.size(); i++) {
					String strSeatId = selectedSeatList.get(i);
					String strTicketType = mpTicketTypeList.get(strSeatId);
					if (bnSeatNameFound) {
						strSeatName= currentTransaction.getSeatName(strSeatId);
					} else {
						strSeatName=null;
					}
					strTicketTypeList = strTicketTypeList
							+ (strSeatName!=null?(strSeatName+": "):"")
							+ strTicketType + "\n";
				}

				txtTicketType.setText(strTicketTypeList);

				bnClassThree.booleanValue();

				dismissLoading();
			}
			Button btnConfirm = (Button) this
					.findViewById(R.id.btnTransactionFinishConfirm);
			btnConfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Return to the main activity, clearing the activities above it
					Intent target = new Intent(SelectTicketTypeActivity.this,
							MainActivity.class);
					// FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing
					// MainActivity in the back stack instead of stacking a new one over them.
					target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(target);
					// Both flags are cleared so that finishing after a completed purchase neither
					// logs out nor recreates the transaction.
					bnIsLogoutWhileBack=false;
					bnIsLogoutLoginWhileBack=false;
					FinishTransactionDialog.this.dismiss();					
					finish();
				}
			});
			// Reports the seat count each time this dialog is created, including when there is no
			// transaction to show.
			rat.submitTransactionLog(selectedSeatList.size());
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Consumes the first back press and clears both flags, as in the summary dialog.
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				bnIsLogoutWhileBack=false;
				bnIsLogoutLoginWhileBack=false;
				return true;

			}
			return super.onKeyDown(keyCode, event);
		}

	}

	/**
	 * Result of the payment page. Only the confirm result under the payment request code leads to
	 * confirmTransaction, with the same error handling as the member path. There is no summary
	 * dialog left to dismiss, and debug builds append the raw message to the mapped one.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (_AbstractResourceTaker.ISDEBUG) {
			Log.d(getClass().getName(), "requestCode: "+requestCode+"/ resultCode: "+resultCode);
		}		
		
		if (requestCode == RESULTLISTENER_CONFIRMDIALOG) {
			if (resultCode== RESULTLISTENER_NONMEMBERINFORM_CONFIRM) {
				showLoading(getResources().getString(R.string.loading_win_title),
						getResources().getString(
								R.string.loading_msg_transaction), null);
				if (currentTransaction != null) {
					
					new MapIOThread(new HashMap()) {
						
						@Override
						public Map kickOff(Map input) throws Throwable {
							try {
								
								// Runs on a worker thread. Success posts the receipt dialog to the
								// UI thread.
								currentTransaction.confirmTransaction();
								_Handler.post(new Runnable() {

									@Override
									public void run() {
										Dialog finishTransactionDialog = new FinishTransactionDialog(
												_self);
										finishTransactionDialog
												.getWindow();
										finishTransactionDialog
												.requestWindowFeature(Window.FEATURE_NO_TITLE);
										finishTransactionDialog.show();
									}

								});
							} catch (ExcryptException e) {

								rat.getLogTool()
										.logItem("section", "tranfail");
								if (_AbstractResourceTaker.ISDEBUG) {
									Log.e(getClass()
											.getName(),
											"confirmTransaction fail",
											e);
								}
								String strMessage = getResources()
										.getString(
												R.string.error_unknown);

								showError("",
										strMessage,
										new DialogInterface.OnCancelListener() {

											@Override
											public void onCancel(
													DialogInterface arg0) {
												dismissLoading();
												bnIsLogoutLoginWhileBack = false;
												bnIsLogoutWhileBack = true;									
												finish();
											}

										});
								// As on the member path, an ExcryptException logs out and finishes
								// right after queuing the error.
								rat.logoutCurrentTransaction();
								finish();

							} catch (CLAPIException e) {
								rat.getLogTool()
										.logItem("section", "tranfail");
								if (_AbstractResourceTaker.ISDEBUG) {
									Log.e(getClass()
											.getName(),
											"confirmTransaction fail",
											e);
								}

								String strMessage = e.getMessage();
								// these codes mean the login session has expired
								if (e.getErrorCode() == 12091
										|| e.getErrorCode() == 13091
										|| e.getErrorCode() == 14091
										|| e.getErrorCode() == 15091
										|| e.getErrorCode() == 16091
										|| e.getErrorCode() == 17091
										|| e.getErrorCode() == 10091) {
									strMessage = getResources()
											.getString(
													R.string.error_login_sessionexpired);
								} else if (e.getErrorCode() == 89999) {
									strMessage = getResources()
											.getString(
													R.string.error_transationfail_wrongcridetcard);

								} else {
									strMessage = getResources()
											.getString(
													R.string.error_transationfail);
								}
								if (_AbstractResourceTaker.ISDEBUG) {
									strMessage = strMessage + "/nDEBUG:" + e.getMessage();
								}
								showError("", strMessage,
										new DialogInterface.OnCancelListener() {

											@Override
											public void onCancel(
													DialogInterface arg0) {
												dismissLoading();
												bnIsLogoutLoginWhileBack = false;
												bnIsLogoutWhileBack = true;									
												finish();
											}

										});

							} catch (IllegalStateException e) {

								if (_AbstractResourceTaker.ISDEBUG) {
									Log.e(getClass()
											.getName(),
											"confirmTransaction fail",
											e);
								}

								rat.getLogTool()
										.logItem("section", "tranfail");

								String strMessage = getResources()
										.getString(
												R.string.error_unknown);
								showError("", strMessage,
										new DialogInterface.OnCancelListener() {

											@Override
											public void onCancel(
													DialogInterface arg0) {
												dismissLoading();
												bnIsLogoutLoginWhileBack = false;
												bnIsLogoutWhileBack = true;									
												finish();
											}

										});

							} catch (Exception ex) {

								if (_AbstractResourceTaker.ISDEBUG) {
									Log.e(getClass()
											.getName(),
											"confirmTransaction fail",
											ex);
								}

								rat.getLogTool()
										.logItem("section", "tranfail");

								String strMessage = getResources()
										.getString(
												R.string.error_unknown);
								if (ex instanceof SocketTimeoutException) {
									strMessage = getResources()
											.getString(
													R.string.error_network_timeout);
								} else if (ex instanceof UnknownHostException) {
									strMessage = getResources()
											.getString(
													R.string.error_no_network);
								} else if (ex instanceof SocketException) {
									strMessage = getResources()
											.getString(
													R.string.error_network_timeout);
								} else if (ex instanceof HttpHostConnectException) {
									strMessage = getResources()
											.getString(
													R.string.error_server_maintain);
								} else {
									strMessage = getResources()
											.getString(
													R.string.error_transationfail);
								}

								showError("", strMessage,
										new DialogInterface.OnCancelListener() {

											@Override
											public void onCancel(
													DialogInterface arg0) {
												dismissLoading();
												bnIsLogoutLoginWhileBack = false;
												bnIsLogoutWhileBack = true;									
												finish();
											}

										});

							}

							return input;
							
						}
					}.start();
					
				}
			
			
			}
		}
	}

	/**
	 * Reads the extras, binds the current transaction, then builds the layout before loading data.
	 * The loads end in callbacks that write to the views buildLayout finds, so that order has to
	 * hold.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		this.showDateSdf=new SimpleDateFormat("dd/MM(E)",this.rat.getCurrentLocale());
		this.showTimeSdf=new SimpleDateFormat("HH:mm",this.rat.getCurrentLocale());
		// Fixed English US locale, so the month abbreviation in these two formats does not follow
		// the app language.
		this.showDateTimeSdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm",new Locale("en", "US"));
		this.showDateMonthSdf = new SimpleDateFormat("dd-MMM-yyyy",new Locale("en", "US"));
		
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			strVenueId = extra.getString(EXTRA_VENUEID);
			if (_AbstractResourceTaker.ISDEBUG) {
				Log.d(this.getClass().getName(), "get Extra strVenueId: "
						+ strVenueId);
			}

			strShowGroupId = extra.getString(EXTRA_SHOWGROUPID);
			if (_AbstractResourceTaker.ISDEBUG) {
				Log.d(this.getClass().getName(), "get Extra strShowGroupId: "
						+ strShowGroupId);
			}
			strShowId = extra.getString(EXTRA_SHOWID);
			if (_AbstractResourceTaker.ISDEBUG) {
				Log.d(this.getClass().getName(), "get Extra strShowId: "
						+ strShowId);
			}
			strUserName = extra.getString(EXTRA_USERNAME);

			// A date that fails to parse leaves dtTargetDate and strTargetDate at today's date;
			// only a debug log records it.
			if (extra.getString(EXTRA_DATE) != null) {
				try {
					dtTargetDate.setTime(EXTRASDF_DATE.parse(extra
							.getString(EXTRA_DATE)));
					strTargetDate = extra.getString(EXTRA_DATE);
					if (_AbstractResourceTaker.ISDEBUG) {
						Log.d(this.getClass().getName(),
								"get Extra strTargetDate: " + strTargetDate);
					}
				}catch (ParseException pe) {
					if (ResourceTaker.ISDEBUG) {
						Log.e(this.getClass().getName(),"Invalid Date parameter: "+extra.getString(EXTRA_DATE));
					}	
				}
			}

			strDataFrom = extra.getString(EXTRA_FROM);

		}

		// Without a current transaction the activity finishes, and neither the layout nor the
		// loads start.
		currentTransaction = rat.getCurrentTransaction();
		if (currentTransaction == null) {
			finish();
		} else {
			// Seat list taken from the transaction. loadTicketTypeList reads it again after
			// selecting the show.
			selectedSeatList=currentTransaction.getSeatList();
			
			// For zh_TW, showDateSdf is rebuilt with the date format symbols rat provides for that
			// language.
			if (rat.getCurrentLang().equals("zh_TW")){
				showDateSdf = rat.getSimpleDateFormatLocale(rat.getCurrentLang(), "dd/MM(E)");
				
				if (ResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "Use Custom DateFormatSymbol...");
				}
				
			} else {
				if (ResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "Use Default DateFormatSymbol...");
				}
			}
			
			
			buildLayout();
			this.initData();
			
			this.rat.getLogTool().logItem("section", "selecttype");
		}
	}
	
	/**
	 * Acts on the two flags after the screen closes. Logout wins when only bnIsLogoutWhileBack is
	 * set, and recreation runs whenever bnIsLogoutLoginWhileBack is set. Failures are only logged
	 * in debug builds.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		if (bnIsLogoutWhileBack&& !bnIsLogoutLoginWhileBack) {	
			try {
				rat.logoutCurrentTransaction();
			} catch (Exception ex) {
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.e(getClass().getName(), "Error onDestroy: " + ex);
				}
			}
			
		} else if (bnIsLogoutLoginWhileBack) {
			try {
				// Recreates the transaction in rat, then reloads it into currentTransaction.
				rat.recreateTransaction();
				currentTransaction = rat.getCurrentTransaction();									
			} catch (ExcryptException ee) {
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.e(getClass().getName(), "Error onDestroy: " + ee);
				}						
			} catch (CLAPIException ce) {
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.e(getClass().getName(), "Error onDestroy: " + ce);
				}					
			}
		}			
	}

	
	/**
	 * A first back press asks onDestroy to recreate the transaction, then passes the key on so the
	 * default handling can close the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (_AbstractResourceTaker.ISDEBUG) {
			Log.d(getClass().getName(), "on KeyBack");
		}
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			bnIsLogoutWhileBack=false;
			bnIsLogoutLoginWhileBack=true;

		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Binds the payment layout's views and wires its two buttons. It must run before any load
	 * callback writes to these views.
	 */
	protected void buildLayout() {
		this.setContentView(R.layout.payment);
		final View topBannerMainLayout = findViewById(R.id.topBannerLayout);
		// Scales the top banner using the topbanner drawable.
		rat.resizeImageView(topBannerMainLayout, R.drawable.topbanner);
		txtBackBtn = (TextView) findViewById(R.id.btn_back);
		txtShowDate = (TextView) findViewById(R.id.textSchDate);
		txtShowTime = (TextView) findViewById(R.id.textSchTime);
		txtShowHall = (TextView) findViewById(R.id.textSchHall);
		txtShowPrice = (TextView) findViewById(R.id.textSchPrice);
		txtConfirmBut = (TextView) findViewById(R.id.btnConfirm);
		txtShowVenue = (TextView) findViewById(R.id.textCinemaName);
		txtMovieName = (TextView) findViewById(R.id.textMovieName);
		txtSeat = (TextView) findViewById(R.id.textSeat);
		lytTicketTypeList = (LinearLayout) findViewById(R.id.ticketType);
		imgClassThree = (ImageView) findViewById(R.id.imageClassThree);

		// The on-screen back button sets the same flags as the hardware back key, then finishes.
		findViewById(R.id.btn_back).setOnClickListener(
				new TextView.OnClickListener() {
					public void onClick(View v) {

						bnIsLogoutWhileBack=false;
						bnIsLogoutLoginWhileBack=true;
						finish();
					}
				});
		// Turns spinner counts into per-seat ticket types, holds the seats on a worker thread and,
		// when every seat has a type, opens ConfirmTransactionDialog.
		findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

			showLoading(getResources().getString(R.string.loading_win_title),
					getResources().getString(
							R.string.loading_msg_processing), null);

			// The seat hold runs off the UI thread. Errors are reported through showError, and the
			// loading window is closed in the finally blocks below.
			MapIOThread thread = new MapIOThread(new HashMap()) {

				@Override
					public Map kickOff(Map input){
					String strMessage;
						try{

					// Works on a local copy of the shared field, so the null check and the use
					// below see the same object.
					CLTransactionUtil currentTran = currentTransaction;
					if (currentTran != null) {
						if (selectedSeatList != null) {
							try {
								// The total is rebuilt from zero on every press, so an earlier
								// press does not add to it.
								dtTotalTicketAmount = 0.0;
								List<String> selectedSeatTicketTypeIdList = new ArrayList<String>();
								List<Double> selectedSeatTicketPriceAmountList = new ArrayList<Double>();
								int intSpinnerSelectedTicketNum = 0;
								String strTempTicketTypeId;
								String strTempTicketTypeName;
								Double strTempTicketPriceAmount;

								String strSeatId;
								int intSelectedPosition;
								int intSeatNum = 0;

								// each spinner's position is the number of tickets of that type;
								// assign them to the selected seats in order
								for (int i = 0; i < spinnerItemTicketTypeList
										.size(); i++) {
									// Worked example: with three seats, spinner 0 at 2 and spinner
									// 1 at 1, seats 0 and 1 get type 0 and seat 2 gets type 1. The
									// total is twice price 0 plus price 1.
									intSelectedPosition = spvList.get(i)
											.getSelectedItemPosition();
									if (_AbstractResourceTaker.ISDEBUG) {
										Log.d(getClass().getName(),
												"Spinner " + i + " selected "
														+ intSelectedPosition);
									}
									// Every selected count is added here, including counts beyond
									// the number of seats.
									intSpinnerSelectedTicketNum = intSpinnerSelectedTicketNum
											+ intSelectedPosition;

									strTempTicketTypeId = spinnerItemTicketTypeList
											.get(i);
									strTempTicketTypeName = spinnerItemTicketTypeNameList
											.get(i);
									strTempTicketPriceAmount = spinnerItemTicketPriceAmountList
											.get(i);

									if (intSelectedPosition > 0) {
										for (int j = 0; j < intSelectedPosition; j++) {

											// Counts past the last seat are not assigned, but they
											// were already added to intSpinnerSelectedTicketNum.
											// For example, spinners at 3 and 1 with three seats
											// give 4, which fails the check below.
											if (intSeatNum < selectedSeatList
													.size()) {

												strSeatId = selectedSeatList
														.get(intSeatNum);
												selectedSeatTicketTypeIdList
														.add(strTempTicketTypeId);
												selectedSeatTicketPriceAmountList
														.add(strTempTicketPriceAmount);
												dtTotalTicketAmount = dtTotalTicketAmount
														+ strTempTicketPriceAmount;

												mpTicketTypeList.put(strSeatId,
														strTempTicketTypeName);
												intSeatNum = intSeatNum + 1;
												if (_AbstractResourceTaker.ISDEBUG) {
													Log.d(this.getClass()
															.getName(),
															"Selected intSelectedPosition: "
																	+ intSelectedPosition
																	+ " TicketTypeId: "
																	+ strTempTicketTypeId
																	+ "; TicketPriceAmount: "
																	+ strTempTicketPriceAmount);
												}
											}
										}
									}
								}
								// The hold proceeds only when the spinner counts add up exactly to
								// the number of seats and every seat has a ticket type in the map.
								if ( intSpinnerSelectedTicketNum == selectedSeatList
										.size()
										&& (mpTicketTypeList.size() == selectedSeatList
												.size())) {

									// Holds the seats with one ticket type id and one price per
									// seat, in seat order. The charges are read only after it
									// returns so that they match this hold.
									dbTotalTicketPrice = currentTransaction
											.holdSeat(null,
													selectedSeatTicketTypeIdList,
													selectedSeatTicketPriceAmountList);
									dtTotalOperationPrice = currentTransaction
											.getTicketCharge();
									dbTotalDeliveryPrice = currentTransaction
											.getDeliveryCharge();

									if (_AbstractResourceTaker.ISDEBUG) {
										Log.d(this.getClass().getName(),
												"CurrentTransaction ShowData strId"
														+ currentTransaction
																.getShowBean().strId);
									}

									// The summary dialog must be created on the UI thread, so it
									// is posted.
									_Handler.post(new Runnable() {

										@Override
										public void run() {
											dismissLoading();
											Dialog confirmTransactionDialog = new ConfirmTransactionDialog(
													_self);
											confirmTransactionDialog.getWindow();
											confirmTransactionDialog
													.requestWindowFeature(Window.FEATURE_NO_TITLE);
											confirmTransactionDialog.show();

										}

									});

								} else {
									if (_AbstractResourceTaker.ISDEBUG) {
										Log.d(this.getClass().getName(),
												"intSpinnerSelectedTicketNum: "
														+ intSpinnerSelectedTicketNum
														+ "; selectedSeatList.size(): "
														+ selectedSeatList
																.size());
									}
									if (_AbstractResourceTaker.ISDEBUG) {
										Log.d(this.getClass().getName(),
												"mpTicketTypeList.size(): "
														+ mpTicketTypeList
																.size()
														+ "; selectedSeatList.size(): "
														+ selectedSeatList
																.size());
									}

									// A count mismatch only shows an error. Cancelling it
									// dismisses the loading window and leaves the screen open for
									// another try.
									strMessage = getResources()
											.getString(
													R.string.error_noofseat_notmatchwith_noofticket);

									showError(
											"",
											strMessage,
											new DialogInterface.OnCancelListener() {

												@Override
												public void onCancel(
														DialogInterface arg0) {
													dismissLoading();
												}

											});

								}

							} catch (CLAPIException e) {
								if (_AbstractResourceTaker.ISDEBUG) {
									Log.e(this.getClass().getName(),
											"holdSeat fail", e);
								}
								strMessage = getResources()
										.getString(R.string.error_unknown);

								// Code 12009 gives the held-by-other text, the listed session
								// codes give session expired, 16006 gives the seat-count mismatch
								// text, and others keep the unknown-error text. Debug builds show
								// the raw message.
								if (e.getErrorCode() == 12009) {
									strMessage = getResources()
											.getString(
													R.string.transaction_holdseat_fail_heldbyother);
								} else if (e.getErrorCode() == 12091
										|| e.getErrorCode() == 13091
										|| e.getErrorCode() == 14091
										|| e.getErrorCode() == 15091
										|| e.getErrorCode() == 16091
										|| e.getErrorCode() == 17091
										|| e.getErrorCode() == 10091) {
									strMessage = getResources()
											.getString(
													R.string.error_login_sessionexpired);
								}else if (e.getErrorCode() == 16006){
									strMessage = getResources()
											.getString(
													R.string.error_noofseat_notmatchwith_noofticket);
								}

								if (_AbstractResourceTaker.ISDEBUG) {
									strMessage = e.getMessage();
								}

								showError("", strMessage,
										new DialogInterface.OnCancelListener() {

											@Override
											public void onCancel(
													DialogInterface arg0) {
												dismissLoading();
												// After a hold failure the screen closes and
												// onDestroy recreates the transaction instead of
												// logging out.
												bnIsLogoutWhileBack = false;
												bnIsLogoutLoginWhileBack = true;
												finish();
											}

										});

							} catch (IllegalStateException e) {
								if (_AbstractResourceTaker.ISDEBUG) {
									Log.e(this.getClass().getName(),
											"holdSeat fail", e);
								}
								strMessage = getResources()
										.getString(R.string.error_unknown);

								showError("", strMessage,
										new DialogInterface.OnCancelListener() {

											@Override
											public void onCancel(
													DialogInterface arg0) {
												dismissLoading();
												bnIsLogoutWhileBack = false;
												bnIsLogoutLoginWhileBack = true;
												finish();
											}

										});
							} catch (ParseException e) {
								if (_AbstractResourceTaker.ISDEBUG) {
									Log.e(this.getClass().getName(),
											"holdSeat fail", e);
								}
								strMessage = getResources()
										.getString(R.string.error_unknown);
								showError("", strMessage,
										new DialogInterface.OnCancelListener() {

											@Override
											public void onCancel(
													DialogInterface arg0) {
												dismissLoading();
												bnIsLogoutWhileBack = false;
												bnIsLogoutLoginWhileBack = true;
												finish();
											}
										});

							}  catch (Exception ex) {
								if (_AbstractResourceTaker.ISDEBUG) {
									Log.e(this.getClass().getName(),
											"holdSeat fail", ex);
								}

								strMessage = getResources()
										.getString(R.string.error_unknown);

								if (ex instanceof SocketTimeoutException) {
									strMessage = getResources()
											.getString(
													R.string.error_network_timeout);
								} else if (ex instanceof UnknownHostException) {
									strMessage = getResources()
											.getString(
													R.string.error_no_network);
								} else if (ex instanceof SocketException) {
									strMessage = getResources()
											.getString(
													R.string.error_network_timeout);
								} else if (ex instanceof HttpHostConnectException) {
									strMessage = getResources()
											.getString(
													R.string.error_server_maintain);
								}
								showError("", strMessage,
										new DialogInterface.OnCancelListener() {

											@Override
											public void onCancel(
													DialogInterface arg0) {
												// This cancel does not dismiss the loading window
												// itself; the finally blocks below do that on every
												// outcome.
												bnIsLogoutWhileBack = false;
												bnIsLogoutLoginWhileBack = true;
												finish();
											}
										});

							}finally{
								// Runs after every outcome of the hold, including after the
								// summary dialog was posted.
								dismissLoading();
								
							}
						}
					} else {
						// No transaction: shows an error whose cancel asks onDestroy to recreate
						// one.
						strMessage = getResources()
								.getString(R.string.error_unknown);

						showError("", strMessage,
								new DialogInterface.OnCancelListener() {

									@Override
									public void onCancel(
											DialogInterface arg0) {
										dismissLoading();
										bnIsLogoutLoginWhileBack = true;
										bnIsLogoutWhileBack = false;
										finish();

									}
								});

					}
				} catch (Exception ex) {
					// Catches anything the inner handlers let through and closes the screen with a
					// recreate request.
					if (_AbstractResourceTaker.ISDEBUG) {
						Log.e(this.getClass().getName(),
								"holdSeat fail", ex);
					}
					strMessage = getResources()
							.getString(R.string.error_unknown);

					showError("", strMessage,
							new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(
										DialogInterface arg0) {
									bnIsLogoutLoginWhileBack = true;
									bnIsLogoutWhileBack = false;
									finish();

								}
							});
					
					
					
				}finally {
					dismissLoading();
				}
				return input;
				}

			};
			thread.start();
		}
	});
	}

	/**
	 * Opens the loading window and starts all startup loads at once. It always returns true; the
	 * results arrive later through the callbacks.
	 */
	protected boolean initData() {
		// Cancelling the loading window ends the activity with the flags as they are.
		this.showLoading(getResources().getString(R.string.loading_win_title),
				getResources().getString(R.string.loading_msg_downloadserver),
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
						SelectTicketTypeActivity.this.finish();
					}
				});
		// The value getData returns is kept in isCalling[0]; the callback later clears it.
		this.isCalling[0] = this.rat.getMiscTaker().getData(
				new BasicCallBack<MiscellaneousBean>() {

					@Override
					public void recivedData(MiscellaneousBean misc) {
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(getClass().getName(), "MiscItem got");
						SelectTicketTypeActivity.this.isCalling[0] = false;
						SelectTicketTypeActivity.this.isCalled[0] = true;
						miscBean = misc;
						// Only the completion that finds all five slots set continues to
						// completedDownload.
						if (isCalled[0] && isCalled[1] && isCalled[2]
								&& isCalled[3] && isCalled[4]) {
							completedDownload();
						}
					}

					@Override
					public void onFail(Exception e) {
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(getClass().getName(), "MiscItem fail", e);
						String strMessage = getResources().getString(
								R.string.error_unknown);
						if (e instanceof SocketTimeoutException) {
							strMessage = getResources()
									.getString(
											R.string.error_network_timeout);
						} else if (e instanceof UnknownHostException) {
							strMessage = getResources().getString(
									R.string.error_no_network);
						} else if (e instanceof SocketException) {
							strMessage = getResources()
									.getString(
											R.string.error_network_timeout);
						} else if (e instanceof HttpHostConnectException) {
							strMessage = getResources().getString(
									R.string.error_server_maintain);
						}

						// A failed misc load only finishes. With the default flags, onDestroy then
						// logs the transaction out.
						showError("", strMessage,
								new DialogInterface.OnCancelListener() {

									@Override
									public void onCancel(DialogInterface arg0) {
										SelectTicketTypeActivity.this.finish();
									}

								});

					}

				});
		this.isCalling[1] = this.rat.getShowGroupTaker().getData(
				new BasicCallBack<ShowGroupList>() {

					@Override
					public void recivedData(ShowGroupList groups) {
						if (_AbstractResourceTaker.ISDEBUG) {
							Log.d(getClass().getName(), "ShowGroupItem got");
						}
						SelectTicketTypeActivity.this.isCalling[1] = false;
						SelectTicketTypeActivity.this.isCalled[1] = true;
						showGroupList = groups;
						// loadMovieData runs on the UI thread, since it sets showGroupBean, which
						// loadTicketTypeList reads.
						_Handler.post(new Runnable() {

							@Override
							public void run() {
								loadMovieData();
							}

						});
						if (isCalled[0] && isCalled[1] && isCalled[2]
								&& isCalled[3] && isCalled[4]) {
							completedDownload();
						}
					}

					@Override
					public void onFail(Exception e) {
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(getClass().getName(), "ShowGroupItem fail", e);
						String strMessage = getResources().getString(
								R.string.error_unknown);
						if (e instanceof SocketTimeoutException) {
							strMessage = getResources()
									.getString(
											R.string.error_network_timeout);
						} else if (e instanceof UnknownHostException) {
							strMessage = getResources().getString(
									R.string.error_no_network);
						} else if (e instanceof SocketException) {
							strMessage = getResources()
									.getString(
											R.string.error_network_timeout);
						} else if (e instanceof HttpHostConnectException) {
							strMessage = getResources().getString(
									R.string.error_server_maintain);
						}

						showError("", strMessage,
								new DialogInterface.OnCancelListener() {

									@Override
									public void onCancel(DialogInterface arg0) {
										// Failures of the later loads ask onDestroy to recreate
										// the transaction rather than log out.
										bnIsLogoutLoginWhileBack = true;
										bnIsLogoutWhileBack = false;									
										finish();
									}

								});

					}

				});

		// Shows are requested for the target date, venue and show group; the show with strShowId
		// is picked from them later.
		this.isCalling[2] = this.rat.getShowTaker().getDataByVenueDate(
				new BasicCallBack<List<ShowBean>>() {

					@Override
					public void recivedData(List<ShowBean> shows) {
						// Any exception while storing the shows or checking the gate is reported
						// like a failed load.
						try {
							showList = shows;
							isCalling[2] = false;
							isCalled[2] = true;
							if (isCalled[0] && isCalled[1] && isCalled[2]
									&& isCalled[3] && isCalled[4]) {
								completedDownload();
							}
						}catch (Exception e) {
							if (_AbstractResourceTaker.ISDEBUG)
								Log.d(getClass().getName(), "ShowGroupItem fail", e);
							String strMessage = getResources().getString(
									R.string.error_unknown);
							if (e instanceof SocketTimeoutException) {
								strMessage = getResources()
										.getString(
												R.string.error_network_timeout);
							} else if (e instanceof UnknownHostException) {
								strMessage = getResources().getString(
										R.string.error_no_network);
							} else if (e instanceof SocketException) {
								strMessage = getResources()
										.getString(
												R.string.error_network_timeout);
							} else if (e instanceof HttpHostConnectException) {
								strMessage = getResources().getString(
										R.string.error_server_maintain);
							}

							showError("", strMessage,
									new DialogInterface.OnCancelListener() {

										@Override
										public void onCancel(DialogInterface arg0) {
											bnIsLogoutLoginWhileBack = true;
											bnIsLogoutWhileBack = false;									
											finish();
										}

									});
						}

					}

					@Override
					public void onFail(Exception e) {
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(getClass().getName(), "ShowGroupItem fail", e);
						String strMessage = getResources().getString(
								R.string.error_unknown);
						if (e instanceof SocketTimeoutException) {
							strMessage = getResources()
									.getString(
											R.string.error_network_timeout);
						} else if (e instanceof UnknownHostException) {
							strMessage = getResources().getString(
									R.string.error_no_network);
						} else if (e instanceof SocketException) {
							strMessage = getResources()
									.getString(
											R.string.error_network_timeout);
						} else if (e instanceof HttpHostConnectException) {
							strMessage = getResources().getString(
									R.string.error_server_maintain);
						}

						showError("", strMessage,
								new DialogInterface.OnCancelListener() {

									@Override
									public void onCancel(DialogInterface arg0) {
										bnIsLogoutLoginWhileBack = true;
										bnIsLogoutWhileBack = false;									
										finish();
									}

								});

					}

				}, this.strTargetDate, this.strVenueId, this.strShowGroupId);
		// Prices for the selected show. On success a worker thread holds all seats so that the
		// charges are known before the ticket types are shown.
		this.isCalling[3] = this.rat.getTicketPriceTaker().getData(
				this.strShowId, new BasicCallBack<List<TicketPriceBean>>() {

					@Override
					public void recivedData(List<TicketPriceBean> prices) {
						ticketPriceList = prices;

						isCalling[3] = false;
						isCalled[3] = true;
						MapIOThread mio = new MapIOThread() {

							@Override
							public Map kickOff(Map input) throws Throwable {
								try {
									// Slot 4 is marked done even when the price list is empty and
									// no hold happens. In that case the totals and charges stay
									// null until the confirm button holds.
									isCalling[4] = true;
									if (_AbstractResourceTaker.ISDEBUG) {
										Log.d(this.getClass().getName(),
												"ticketPriceList.size(): "
														+ ticketPriceList
																.size());
									}
									// hold all selected seats with the first ticket price to get the charges
									if (ticketPriceList.size() > 0) {
										List<String> selectedSeatTicketTypeIdList = new ArrayList<String>();
										List<Double> selectedSeatTicketPriceAmountList = new ArrayList<Double>();
										TicketPriceBean b;
										// Worked example: with three seats, the lists get three
										// copies of the first price's ticket type and amount.
										for (int intCount = 0; intCount < selectedSeatList
												.size(); intCount++) {
											b = ticketPriceList.get(0);
											selectedSeatTicketTypeIdList
													.add(b.strTicketType);
											selectedSeatTicketPriceAmountList
													.add(Double.valueOf(b.ftPriceAmount));
										}
										// The hold's total and the two charges fill the fields the
										// dialogs read later.
										dbTotalTicketPrice = currentTransaction
												.holdSeat(
														null,
														selectedSeatTicketTypeIdList,
														selectedSeatTicketPriceAmountList);

										dtTotalOperationPrice = currentTransaction
												.getTicketCharge();
										dbTotalDeliveryPrice = currentTransaction
												.getDeliveryCharge();
									}

									isCalling[4] = false;
									isCalled[4] = true;

									if (isCalled[0] && isCalled[1]
											&& isCalled[2] && isCalled[3]
											&& isCalled[4]) {
										completedDownload();
									}
								} catch (Exception e) {
									if (_AbstractResourceTaker.ISDEBUG)
										Log.d(getClass().getName(),
												"ShowGroupItem fail", e);
									String strMessage = getResources()
											.getString(R.string.error_unknown);
									// API codes are mapped first; network exception types override
									// that message when they match.
									if (e instanceof CLAPIException) {
										if (((CLAPIException) e).getErrorCode() == 12009) {
											strMessage = getResources()
													.getString(
															R.string.transaction_holdseat_fail_heldbyother);

										}

										if (((CLAPIException) e).getErrorCode() == 12091
												|| ((CLAPIException) e)
														.getErrorCode() == 13091
												|| ((CLAPIException) e)
														.getErrorCode() == 14091
												|| ((CLAPIException) e)
														.getErrorCode() == 15091
												|| ((CLAPIException) e)
														.getErrorCode() == 16091
												|| ((CLAPIException) e)
														.getErrorCode() == 17091
												|| ((CLAPIException) e)
														.getErrorCode() == 10091) {
											strMessage = getResources()
													.getString(
															R.string.error_login_sessionexpired);
										}
									}

									if (e instanceof SocketTimeoutException) {
										strMessage = getResources()
												.getString(
														R.string.error_network_timeout);
									} else if (e instanceof UnknownHostException) {
										strMessage = getResources()
												.getString(
														R.string.error_no_network);
									} else if (e instanceof SocketException) {
										strMessage = getResources()
												.getString(
														R.string.error_network_timeout);
									} else if (e instanceof HttpHostConnectException) {
										strMessage = getResources()
												.getString(
														R.string.error_server_maintain);
									}

									showError("", strMessage,
											new DialogInterface.OnCancelListener() {

												@Override
												public void onCancel(
														DialogInterface arg0) {
													bnIsLogoutLoginWhileBack = true;
													bnIsLogoutWhileBack = false;									
													finish();
												}
											});

								}
								// The MapIOThread result is not used here.
								return null;
							}

						};
						mio.start();
					}

					@Override
					public void onFail(Exception e) {
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(getClass().getName(), "TicketPrice fail", e);
						if (_AbstractResourceTaker.ISDEBUG) {
							Log.d(getClass().getName(),
									"TicketPrice fail on: " + e);
						}
						String strMessage = getResources().getString(
								R.string.error_unknown);
						// Same message mapping as the hold failure, applied to a failed price
						// load.
						if (e instanceof CLAPIException) {
							if (((CLAPIException) e).getErrorCode() == 12009) {
								strMessage = getResources()
										.getString(
												R.string.transaction_holdseat_fail_heldbyother);
							}
							if (((CLAPIException) e).getErrorCode() == 12091
									|| ((CLAPIException) e).getErrorCode() == 13091
									|| ((CLAPIException) e).getErrorCode() == 14091
									|| ((CLAPIException) e).getErrorCode() == 15091
									|| ((CLAPIException) e).getErrorCode() == 16091
									|| ((CLAPIException) e).getErrorCode() == 17091
									|| ((CLAPIException) e).getErrorCode() == 10091) {
								strMessage = getResources()
										.getString(
												R.string.error_login_sessionexpired);
							}
						}

						if (e instanceof SocketTimeoutException) {
							strMessage = getResources()
									.getString(
											R.string.error_network_timeout);
						} else if (e instanceof UnknownHostException) {
							strMessage = getResources().getString(
									R.string.error_no_network);
						} else if (e instanceof SocketException) {
							strMessage = getResources()
									.getString(
											R.string.error_network_timeout);
						} else if (e instanceof HttpHostConnectException) {
							strMessage = getResources().getString(
									R.string.error_server_maintain);
						}

						showError("", strMessage,
								new DialogInterface.OnCancelListener() {

									@Override
									public void onCancel(DialogInterface arg0) {
										bnIsLogoutLoginWhileBack = true;
										bnIsLogoutWhileBack = false;									
										finish();
									}
								});

					}

				});

		return true;
	}

	/**
	 * Keeps the last show group whose id matches. If none matches, showGroupBean stays null and
	 * loadTicketTypeList reports an error.
	 */
	private void loadMovieData() {

		for (ShowGroupBean b : showGroupList) {
			if (b.strId.equals(strShowGroupId)) {
				showGroupBean = b;
			}
		}

	}

	/**
	 * Runs on the UI thread once all loads finish. The first special offer is offered in a dialog;
	 * error 15204 goes straight to the ticket types; other failures close the screen.
	 */
	private void completedDownload() {

		_Handler.post(new Runnable() {

			@Override
			public void run() {
				try{
					// When the list is null or empty, none of the branches below runs.
					List<CLAPIUtil.SpecialOfferBean>ltsobl=currentTransaction.getSpecialOfferBeanList();
					if (ltsobl!=null&& ltsobl.size()>0){
						for(CLAPIUtil.SpecialOfferBean sob:ltsobl){
							if (ResourceTaker.ISDEBUG) {
								Log.d(getClass().getName(), "SpecialOfferBean: "+sob.strDesc_tc);
							}							
						}
						
						// Only the first offer is shown; the others are only logged in debug
						// builds.
						CLAPIUtil.SpecialOfferBean sob=ltsobl.get(0);
						Dialog sod=new SpecialOfferDialog(_self,sob);
						sod.getWindow();
						sod.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dismissLoading();
						sod.show();
						// Returning here leaves loadTicketTypeList to the special-offer dialog's
						// buttons.
						return;
					}
				}catch (IllegalStateException ise){
					if (_AbstractResourceTaker.ISDEBUG)
						Log.e(getClass().getName(), "getSpecialOffer fail", ise);
					String strMessage = getResources().getString(
							R.string.error_unknown);
					showError("", strMessage,
							new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface arg0) {
									dismissLoading();
									bnIsLogoutLoginWhileBack = false;
									bnIsLogoutWhileBack = true;									
									finish();
								}
							});
				}catch (ExcryptException ee){
					if (_AbstractResourceTaker.ISDEBUG)
						Log.e(getClass().getName(), "getSpecialOffer fail", ee);
					String strMessage = getResources().getString(
							R.string.error_unknown);
					showError("", strMessage,
							new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface arg0) {
									dismissLoading();
									bnIsLogoutLoginWhileBack = false;
									bnIsLogoutWhileBack = true;									
									finish();
								}
							});
				} catch (CLAPIException cae){
					if (_AbstractResourceTaker.ISDEBUG)
						Log.e(getClass().getName(), "getSpecialOffer fail", cae);
					cae.getMessage();

					// 15204: no special offer, go on with the ticket types
					if (cae.getErrorCode() == 15204) {
						// Posted again so the ticket types load in a later UI pass.
						_Handler.post(new Runnable() {

							@Override
							public void run() {
								loadTicketTypeList();
								dismissLoading();

							}
						});
					}else{
						// Other API codes close the screen and log out in onDestroy.
						String strMessage = getResources().getString(
								R.string.error_unknown);
						showError("", strMessage,
								new DialogInterface.OnCancelListener() {

									@Override
									public void onCancel(DialogInterface arg0) {
										dismissLoading();
										bnIsLogoutLoginWhileBack = false;
										bnIsLogoutWhileBack = true;									
										finish();
									}
								});			
					}					
				} catch (ParseException pe){
					if (_AbstractResourceTaker.ISDEBUG)
						Log.e(getClass().getName(), "getSpecialOffer fail", pe);
					String strMessage = getResources().getString(
							R.string.error_unknown);
					showError("", strMessage,
							new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface arg0) {
									dismissLoading();
									bnIsLogoutLoginWhileBack = false;
									bnIsLogoutWhileBack = true;									
									finish();
								}
							});					
				}
				
			}

		});

	}

	/**
	 * Finds the selected show, selects it on the transaction when it differs, fills the show
	 * details and seat list, and adds one spinner row per new discount ticket type. It can run
	 * more than once, from the 15204 path or the offer dialog's buttons, and adds no second row
	 * for an id already present.
	 */
	public void loadTicketTypeList() {
	
		int intIndex = 0;
		// Keeps the last show whose id equals strShowId.
		for (ShowBean b : showList) {
			if (b.strId.equals(strShowId)) {
				showBean = b;
				List<TixMaxBean> TixMaxList = showBean.TicketMaxList;
				// This is the show's own list, replacing the one set at field start.
				ticketPriceIdList = showBean.strTicketPriceList;	
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "(ShowBean)ticketTypeList size:"
							+ ticketPriceIdList.size());
				}	
				for (TixMaxBean tmax : TixMaxList) {
					if (_AbstractResourceTaker.ISDEBUG) {
						Log.d(getClass().getName(), "Ticket Type:" + tmax.strType);
					}
					if (_AbstractResourceTaker.ISDEBUG) {
						Log.d(getClass().getName(), "No of Ticket Type:" + tmax.intMax);
					}
					
					// A "PER TRANSACTION" entry sets intTixMax to its maximum and ends the search;
					// any other type before it sets it to 1.
					if (tmax.strType.equals("PER TRANSACTION")){
						// Worked example: entries [A, PER TRANSACTION with max 4] give 1, then 4.
						// Entries [A, B] give 1. An empty list leaves the previous value.
						intTixMax=tmax.intMax;
						break;
					}else{
						intTixMax=1;
					}
				}
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "intTixMax:" + intTixMax);
				}
			}
			intIndex++;
		}

		// All three beans are needed. Otherwise an error names each missing one after the generic
		// message.
		if (showBean != null && showGroupBean != null && miscBean != null) {
			
			// Selects the show only when the transaction has none or holds a different one, as
			// judged by ShowBean.equals.
			if (currentTransaction.getShowBean()==null) {
				currentTransaction.selectShow(showBean);
			} else {
				
				ShowBean tmpsb=currentTransaction.getShowBean();
				if (!showBean.equals(tmpsb)) {
					currentTransaction.selectShow(showBean);	
				}
			}
			
			// The seat list is read again after selectShow, since the transaction supplies it.
			selectedSeatList=currentTransaction.getSeatList();
			
			txtShowDate.setText(showDateMonthSdf.format(showBean.dtShowDateTime));
			txtShowTime.setText(showTimeSdf.format(showBean.dtShowDateTime));
			strSchDateTime = showDateTimeSdf.format(showBean.dtShowDateTime);
			// en_US picks English names; any other language picks the strName_tc fields.
			strMovieName = rat.getCurrentLang().equals("en_US") ? showGroupBean.strName_eng
					: showGroupBean.strName_tc;
			txtMovieName.setText(strMovieName);
			String strRate = showGroupBean.strFilmCategory_eng;
			if (strRate.equals("III"))
				bnClassThree = true;
			else
				bnClassThree = false;
			// The hall name comes from the last venue facility whose id matches the show's.
			for (VenueFacilityBean vfb : miscBean.venueFacilityList) {
				if (vfb.strId.equals(showBean.strVenueFacilityId)) {
					strShowHall = rat.getCurrentLang()
							.equals("en_US") ? vfb.strName_eng
							: vfb.strName_tc;
					txtShowHall.setText(strShowHall);
				}
			}

			for (VenueBean vb : miscBean.venueList) {

				if (vb.strId.equals(strVenueId)) {

					strCinemaName = rat.getCurrentLang().equals(
							"en_US") ? vb.strName_eng
							: vb.strName_tc;
					txtShowVenue.setText(strCinemaName);
				}
			}
		
			// Returns before the seat list and spinners when no transaction is present.
			CLTransactionUtil currentTran = currentTransaction;
			if (currentTran == null) {
				return;
			}
			
			selectedSeatList=currentTransaction.getSeatList();
		
			// The spinner rows come from the discount ticket type ids the transaction returns, not
			// from ticketPriceIdList.
			List<CLAPIUtil.TicketTypeId>discountTicketTypeIdList=currentTransaction.getTickTypeIdFromDiscount();
			if (_AbstractResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(), "discountTicketTypeIdList: "+discountTicketTypeIdList.size());
			}	
			
			// Unlike the dialogs, this seat list has no line breaks.
			boolean bnSeatNameFound=false;

			String strSeatNameList = "";
			
			String strSeatName;
			try{
				for (String seat: selectedSeatList) {
					strSeatName= currentTransaction.getSeatName(seat);
					if (strSeatName!=null) {
						bnSeatNameFound=true;
						if (!strSeatNameList.equals("")) {
							strSeatNameList = strSeatNameList + ", ";
						}
						strSeatNameList = strSeatNameList + strSeatName;
					}
				}
			}catch (Exception ex){
				if (ResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(),"Unexcepted error",ex);
				}
			}
			if (!bnSeatNameFound) {
				txtSeat.setText(selectedSeatList.size() + "");	
			}else{
				txtSeat.setText(strSeatNameList);						
			}
			
			if (_AbstractResourceTaker.ISDEBUG) {
				Log.d(getClass().getName(), "selectedSeatList size:" + selectedSeatList.size());
			}			

			// Ticket type beans from the misc data supply the labels.
			List<TicketTypeBean> curTicketTypeList = miscBean.ticketTypeList;
			// Worked example: three seats give the choices "0", "1", "2" and "3", so a spinner's
			// position equals the count it shows.
			List<String> TicketAmountList = new ArrayList<String>();
			String strTicketTypeTempId;
			String strTicketTypeTempName;
			String strTicketTypeTempAmount;
			Double dbPriceAmount;
			if (selectedSeatList != null) {
				// spinner choices: 0 up to the number of selected seats
				for (int i = 0; i <= selectedSeatList.size(); i++) {
					TicketAmountList.add(i + "");
				}
				// Counts the rows added in this call, so only the first new row gets the all-seats
				// default.
				int intTicketTypeNum = 0;

				for (CLAPIUtil.TicketTypeId tti : discountTicketTypeIdList){
					strTicketTypeTempName="";
					strTicketTypeTempAmount="";
					dbPriceAmount=0.0;
		
					strTicketTypeTempId = tti.strTicketTypeId;
					// Skips ids already present, both duplicates within one call and rows added by
					// an earlier call.
					if (!spinnerItemTicketTypeList.contains(strTicketTypeTempId)) {
						
						
						if (_AbstractResourceTaker.ISDEBUG){
							Log.d(getClass().getName(), "discountTicketTypeIdList:TicketTypeId.strTicketTypeId "+strTicketTypeTempId);		
						}
						
						// If no price matches, the label stays empty and the price 0.0.
						for (TicketPriceBean b : ticketPriceList) {	
							if (b.strTicketType
									.equals(strTicketTypeTempId)) {
								dbPriceAmount = b.ftPriceAmount;
								strTicketTypeTempAmount = dbPriceAmount.toString();
								// For venue id 11 the label shows the price plus
								// CTL_DIRECTORCLUB_FIXFEE, but dbPriceAmount stays without the
								// fee. The dialogs add the fee per seat when displaying.
								if (strVenueId.equals("11")) {
									strTicketTypeTempAmount=Double.valueOf(dbPriceAmount.doubleValue()+ResourceTaker.CTL_DIRECTORCLUB_FIXFEE.doubleValue()).toString();
								}
								
								for (TicketTypeBean tb : curTicketTypeList) {
									if (_AbstractResourceTaker.ISDEBUG){
										Log.d(getClass().getName(), "curTicketTypeList:TicketTypeBean.strTicketTypeId:" + tb.strId);
									}
									
									if (tb.strId.equals(strTicketTypeTempId)) {

										
										// Only zh_TW uses the strName_tc label here; any other
										// language, not just en_US, uses the English one.
										if (rat.getCurrentLang().equals("zh_TW")){ 
											strTicketTypeTempName = tb.strName_tc+" ($"
													+ strTicketTypeTempAmount + ")";
											
										}else{
											strTicketTypeTempName = tb.strName_eng+" ($"
													+ strTicketTypeTempAmount + ")";
										}
										
									}
								}
							}
						}
						
						// Appended together with spvList below, so index i matches across all four
						// lists.
						spinnerItemTicketTypeList.add(strTicketTypeTempId);
						spinnerItemTicketTypeNameList.add(strTicketTypeTempName);
						spinnerItemTicketPriceAmountList.add(dbPriceAmount);

						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View ticketTypeItemView = inflater.inflate(
								R.layout.tickettypeitem, null);
						TextView txtTicketTypeName = (TextView) ticketTypeItemView
								.findViewById(R.id.textTicketTypeName);
						txtTicketTypeName.setText(strTicketTypeTempName);
						LinearLayout lylSpinner = (LinearLayout) ticketTypeItemView
								.findViewById(R.id.linearTicketTypeAmountSpinner);
						Spinner spv = (Spinner) lylSpinner
								.findViewById(R.id.spinner1);

						// All spinners share TicketAmountList through their adapters.
						ArrayAdapter<String> ticketTypeAmountAdapter = new ArrayAdapter<String>(
								this, R.layout.tickettypeamount,
								R.id.textTicketTypeName, TicketAmountList);
						ticketTypeAmountAdapter
								.setDropDownViewResource(R.layout.tickettypeamount_dropdown);
						spv.setAdapter(ticketTypeAmountAdapter);
						spv.getSelectedItemPosition();

						// the first ticket type covers all seats by default
						if (intTicketTypeNum == 0) {
							// The first new row starts at the last position, meaning all seats;
							// the other rows start at 0.
							spv.setSelection(TicketAmountList.size() - 1);
						}
						spvList.add(spv);
						intTicketTypeNum = intTicketTypeNum + 1;
						// Rows appear in the order of the discount ticket type list.
						lytTicketTypeList.addView(ticketTypeItemView,
								new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.FILL_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT));

					}
					
				}
				if (_AbstractResourceTaker.ISDEBUG) {
					Log.d(getClass().getName(), "spinnerItemTicketTypeList size: "+spinnerItemTicketTypeList.size());
				}	
			}
		} else {
			String strMessage = getResources().getString(
					R.string.error_unknown);

			if (showBean == null) {
				strMessage = strMessage + "showBean null;";
			}
			if (showGroupBean == null) {
				strMessage = strMessage + "showGroupBean null;";
			}
			if (miscBean == null) {
				strMessage = strMessage + "miscBean null;";
			}
			// Cancelling this error just finishes, leaving the flags as they are.
			showError("", strMessage, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					SelectTicketTypeActivity.this.finish();
				}

			});
		}

	}

	/**
	 * Shows one special offer. Accepting applies it to the transaction on a worker thread and then
	 * loads the ticket types; declining loads them without it.
	 */
	public class SpecialOfferDialog extends Dialog {

		private TextView txtSpecialOffer;
		
		private CLAPIUtil.SpecialOfferBean sob;
		

		public SpecialOfferDialog(Context context, CLAPIUtil.SpecialOfferBean sob) {
			super(context);
			this.sob=sob;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.setContentView(R.layout.specialoffer);
			txtSpecialOffer = (TextView) findViewById(R.id.bea_specialoffer2);
			
			
			// zh_TW shows the strDesc_tc text; any other language shows strDesc_eng.
			txtSpecialOffer.setText(rat.getCurrentLang().equals("zh_TW")
					?sob.strDesc_tc:sob.strDesc_eng);
			
			Button confirm=(Button)findViewById(R.id.confirm);
			confirm.setOnClickListener(new Button.OnClickListener(){

				@Override
				public void onClick(View v) {
					SpecialOfferDialog.this.dismiss();
					// The dialog closes and a loading window opens before the worker thread
					// starts.
					SelectTicketTypeActivity.this.showLoading(SelectTicketTypeActivity.this.getResources().getString(R.string.loading_win_title),
							getResources().getString(
									R.string.loading_msg_processing), null);	
					MapIOThread mio=new MapIOThread(new HashMap()){

						@Override
						public Map kickOff(Map input) throws Throwable {
							try{
								CLTransactionUtil currentTran = currentTransaction;
								if (currentTran != null) {
									// The flag is set before setSpecialOffer runs, so it stays
									// true even if that call throws.
									bnIsUsingSpecailOffer=true;
									currentTransaction.setSpecialOffer(sob.strId);
									// Ticket types load only after the offer is set, on the UI
									// thread.
									_Handler.post(new Runnable(){

										@Override
										public void run() {
											loadTicketTypeList();								
											dismissLoading();
										}
										
									});
								}
								}catch (IllegalStateException ise){
									if (_AbstractResourceTaker.ISDEBUG)
										Log.e(getClass().getName(), "setSpecialOffer fail", ise);
									String strMessage = getResources().getString(
											R.string.error_unknown);
									showError("", strMessage,
											new DialogInterface.OnCancelListener() {

												@Override
												public void onCancel(DialogInterface arg0) {
													dismissLoading();
													bnIsLogoutLoginWhileBack = false;
													bnIsLogoutWhileBack = true;									
													finish();
												}
											});
								}catch (ExcryptException ee){
									if (_AbstractResourceTaker.ISDEBUG)
										Log.e(getClass().getName(), "setSpecialOffer fail", ee);
									String strMessage = getResources().getString(
											R.string.error_unknown);
									showError("", strMessage,
											new DialogInterface.OnCancelListener() {

												@Override
												public void onCancel(DialogInterface arg0) {
													dismissLoading();
													bnIsLogoutLoginWhileBack = false;
													bnIsLogoutWhileBack = true;									
													finish();
												}
											});
								} catch (CLAPIException cae){
									// Any failure to apply the offer closes the screen and logs
									// out in onDestroy.
									cae.printStackTrace();
									String strMessage = getResources().getString(
											R.string.error_unknown);
									showError("", strMessage,
											new DialogInterface.OnCancelListener() {

												@Override
												public void onCancel(DialogInterface arg0) {
													dismissLoading();
													bnIsLogoutLoginWhileBack = false;
													bnIsLogoutWhileBack = true;									
													finish();
												}
											});
								} catch (ParseException pe){
									if (_AbstractResourceTaker.ISDEBUG)
										Log.e(getClass().getName(), "setSpecialOffer fail", pe);
									String strMessage = getResources().getString(
											R.string.error_unknown);
									showError("", strMessage,
											new DialogInterface.OnCancelListener() {

												@Override
												public void onCancel(DialogInterface arg0) {
													dismissLoading();	
													bnIsLogoutLoginWhileBack = false;
													bnIsLogoutWhileBack = true;									
													finish();
												}
											});										
								}								
								return input;
							}
						
					};
					mio.start();
				}
				
			});
			
			Button cancel=(Button)findViewById(R.id.cancel);
			cancel.setOnClickListener(new Button.OnClickListener(){

				@Override
				public void onClick(View v) {
					SelectTicketTypeActivity.this.showLoading(SelectTicketTypeActivity.this.getResources().getString(R.string.loading_win_title),
							getResources().getString(
									R.string.loading_msg_processing), null);							
					// Declining clears the flag and loads the ticket types on the UI thread; the
					// transaction is not changed.
					_Handler.post(new Runnable(){

						@Override
						public void run() {
							bnIsUsingSpecailOffer=false;
							SpecialOfferDialog.this.dismiss();	
							loadTicketTypeList();
							dismissLoading();
						}
					});
					
				}
				
			});

		}
	}
}
