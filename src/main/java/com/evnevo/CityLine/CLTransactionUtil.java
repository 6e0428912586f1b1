/*
 * Drives one ticket purchase session through the remote API wrapped by CLAPIUtil. The constructor
 * logs in; the caller then picks a show, adds seat ids, holds them, sets ticket types, reads the
 * computed charges and confirms payment, and logout releases any hold that was not confirmed. The
 * flags bnLogin, bnSeatHold, bnPreparedDiscountOffer and bnCompleted enforce that order: show and
 * seat edits fail once seats are held, and hold or type changes fail after logout. Per-seat data
 * returned by the server is kept in maps keyed by seat id, and the order of seatIdList sets the
 * order of every per-seat list sent back. Charges are stored in fields after each computation, so
 * the getters make no network call.
 */
package com.evnevo.CityLine;

import android.util.Log;

import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.Beans.ShowBean;
import com.evnevo.Tools.encrypt.ExcryptException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CLTransactionUtil {
	/**
	 * Defaults passed unchanged as the delivery-method, price-zone, payment-method and country
	 * arguments of the API calls below.
	 */
	public static final String DEFDELIVERYMETHOD = "3";
	public static final String DEFPRICEZONE = "1";
	public static final String DEFPAYMETHOD = "1";
	public static final String DEFCOUNTRY = "1";
	protected CLAPIUtil clUtil;
	protected String strUniqueDeviceId;
	protected String strUsername;
	protected String strPassword;
	protected String strAuthCode;
	protected String strServiceUniqueKey;
	protected String strServiceName;
	protected String strASCRoleID;
	protected String strAPIDomain;
	protected String strEMail;
	protected String strCreditCard;
	protected String strMaskedCreditCard;

	/**
	 * Set only after login returns in the constructor and cleared by a successful logout; after
	 * that, seat and show changes throw IllegalStateException.
	 */
	protected boolean bnLogin = false;

	protected boolean bnNonMemberLogin = false;
	private ShowBean showData = null;
	/**
	 * While true, the show and the seat list are frozen; only a successful seat release in logout
	 * clears it.
	 */
	private boolean bnSeatHold = false;
	private boolean bnCompleted = false;
	/**
	 * Makes prepareDiscountOffer run at most once per session, on the first charge computation.
	 */
	private boolean bnPreparedDiscountOffer = false;
	
	private List<String> seatIdList = new ArrayList<String>();
	private List<CLAPIUtil.SpecialOfferBean> specialOfferBeanList = new ArrayList<CLAPIUtil.SpecialOfferBean>();
	private List<CLAPIUtil.TicketTypeId> ticketTypeIdList = new ArrayList<CLAPIUtil.TicketTypeId>();
	/**
	 * Per-seat maps keyed by seat id, filled from the hold response and overwritten later by
	 * discount preparation and ticket type changes.
	 */
	private Map<String, String> mpSeatSubId = new HashMap<String, String>();
	private Map<String, String> mpTicketTypeId = new HashMap<String, String>();
	private Map<String, Double> mpPriceAmount = new HashMap<String, Double>();
	private Map<String, String> mpSeatName = new HashMap<String, String>();
	private Map<String, String> mpSeatCol = new HashMap<String, String>();
	private Map<String, String> mpSeatRow = new HashMap<String, String>();
	
	private String strComfirmationNo = null;
	private double ftTicketTotalAmount = 0.0;
	private double ftTotalCharge = 0.0;
	private double ftTicketCharge = 0.0;
	private double ftDeliveryCharge = 0.0;
		
	/**
	 * If login throws, the constructor throws too, so no instance exists without a session; a null
	 * username marks a non-member login.
	 */
	protected CLTransactionUtil(CLAPIUtil clUtil, String strUniqueDeviceId, String strUsername, String strPassword, String strAuthCode) throws ExcryptException, CLAPIException {
		CLAPIUtil.LoginResponse resp;
		this.clUtil = clUtil;
		this.strUniqueDeviceId = strUniqueDeviceId;
		this.strUsername = strUsername;
		this.strPassword = strPassword;
		this.strAuthCode = strAuthCode;
		
		resp = clUtil.login(strUniqueDeviceId, strUsername, strPassword, strAuthCode);
		bnLogin = true;
		if (strUsername != null) {
			bnNonMemberLogin = false;
		} else {
			bnNonMemberLogin = true;
		}
		this.strServiceUniqueKey = resp.strServiceUniqueKey;
		this.strServiceName = resp.strServiceName;
		this.strASCRoleID = resp.strASCRoleID;
		this.strAPIDomain = strServiceName;
        if (!this.strAPIDomain.startsWith("https://"))
                this.strAPIDomain = "https://" + this.strAPIDomain;
	}

	public Boolean isNonMemberLogin() {
		return bnNonMemberLogin;
	}

	public void selectShow(ShowBean showData) throws IllegalStateException {
		if (bnSeatHold) throw new IllegalStateException("Cannot change show after hold seat"); 
		if (!bnLogin) throw new IllegalStateException("Cannot change show after logout");
		this.showData = showData;
	}	
	
	public ShowBean getShowBean() {
		return showData;
	}
	
	public boolean isHoldSeat() {
		return bnSeatHold;
	}

	public void addSeat(String strSeatId) throws IllegalStateException {
		if (bnSeatHold) throw new IllegalStateException("Cannot change seat after hold seat"); 
		if (!bnLogin) throw new IllegalStateException("Cannot change seat after logout");
		seatIdList.add(strSeatId);
	}
	
	public void addSeats(List<String> seatIdListTemp) throws IllegalStateException {
		if (bnSeatHold) throw new IllegalStateException("Cannot change seat after hold seat"); 
		if (!bnLogin) throw new IllegalStateException("Cannot change seat after logout");
		seatIdList.addAll(seatIdListTemp);
	}
	
	public void clearSeats() throws IllegalStateException {
		if (bnSeatHold) throw new IllegalStateException("Cannot change seat after hold seat"); 
		if (!bnLogin) throw new IllegalStateException("Cannot change seat after logout");
		seatIdList.clear();
	}
	
	public List<String> getSeatList() {
		return seatIdList;
	}
	
	/**
	 * Valid only after a hold, because names are built in holdSeat as row followed by column; an
	 * unknown seat id and an empty name both give null.
	 */
	public String getSeatName(String strSeatId) throws IllegalStateException {
		String strSeatName;
		
		if (!bnSeatHold) throw new IllegalStateException("Cannot call this API before hold seat"); 

		strSeatName = mpSeatName.get(strSeatId);
		if (strSeatName == null || strSeatName.equals("")) {
			strSeatName =  null;
		}
		return strSeatName;
	}
	
	public String getComfirmationId() {
		return strComfirmationNo;
	}
	public double getTicketCharge() {
		return ftTicketCharge;
	}
	
	public double getDeliveryCharge() {
		return ftDeliveryCharge;
	}

	public double getTotalCharge() {
		return ftTotalCharge;
	}

	public String getMaskedCreditCard() {
		return strMaskedCreditCard;
	}

	/**
	 * Each call fetches the offers again and replaces the cached list.
	 */
	public List<CLAPIUtil.SpecialOfferBean> getSpecialOfferBeanList() throws IllegalStateException, ExcryptException, CLAPIException, ParseException {
		CLAPIUtil.GetSpecialOfferRespond getSpecialOfferRespond = clUtil.getSpecialOffer(strServiceUniqueKey, strUniqueDeviceId, strAPIDomain, DEFCOUNTRY);
		specialOfferBeanList = getSpecialOfferRespond.specialOfferBeanList;
		return specialOfferBeanList;
	}
	
	/**
	 * Returns false only when the API returns no response object; any failure reported by the API
	 * arrives as a thrown exception instead.
	 */
	public boolean setSpecialOffer(String strSpecialOfferId) throws IllegalStateException, ExcryptException, CLAPIException, ParseException {
		boolean bnReturn = false;
		CLAPIUtil.SetSpecialOfferRespond setSpecialOfferRespond = clUtil.setSpecialOffer(strServiceUniqueKey, strUniqueDeviceId, strAPIDomain, strSpecialOfferId);
		if (setSpecialOfferRespond != null) {
			bnReturn = true;
		}
		return bnReturn;
	}
	
	public String getPaymentUrl() throws IllegalStateException, ExcryptException, CLAPIException, ParseException {
		CLAPIUtil.GetPaymentURLResponse getPaymentURLResponse = clUtil.getPaymentURL(strServiceUniqueKey, strUniqueDeviceId, strAPIDomain);
		return (getPaymentURLResponse != null? getPaymentURLResponse.strPaymentUrl : null);
	}

	/**
	 * On the first call all seats are held with the first ticket type and price, and then
	 * changeTicketType applies the requested ones. For seats [A, B], types [T1, T2] and prices
	 * [100, 80], the server holds [T1, T1] at [100, 100], and B is then switched to T2 at 80.
	 * Later calls skip the hold and only change types. Both paths return the total charge from
	 * computeCharges.
	 */
	public double holdSeat(String strEMail, List<String> ticketTypeIdList, List<Double> priceAmountList) throws IllegalStateException, ExcryptException, CLAPIException, ParseException {
		if (!bnSeatHold) {
			if (!bnLogin) throw new IllegalStateException("Cannot hold seat after logout");
			if (showData == null) throw new IllegalStateException("Please selectShow before hold seat");
			// Both lists must be the same length as seatIdList; a mismatch is raised as
			// CLAPIException with code 0.
			if (!(seatIdList.size() == ticketTypeIdList.size() && seatIdList.size() == priceAmountList.size())) throw new CLAPIException(0, "Number of seat do not match");
			this.strEMail = strEMail;
			List<String> tempTicketTypeIdList =  new ArrayList<String>();
			List<Double> tempPriceAmountList =  new ArrayList<Double>();
			
			// Seats are held with the first ticket type; the requested types are applied afterwards
			for(String s:ticketTypeIdList) {
				tempTicketTypeIdList.add(ticketTypeIdList.get(0));
				tempPriceAmountList.add(priceAmountList.get(0));
				
			}
			
			CLAPIUtil.HoldSeatRespond holdResult = clUtil.holdSeat(strServiceUniqueKey, strUniqueDeviceId, strAPIDomain, showData.strId, showData.dtShowDateTime, DEFPRICEZONE, seatIdList, tempTicketTypeIdList, tempPriceAmountList);
			// Set as soon as the server hold returns, so that logout releases the seats even if a
			// later step throws.
			bnSeatHold = true;
			// The type and price maps are replaced, while the sub-id and seat-name maps keep any
			// earlier entries.
			this.mpTicketTypeId =new HashMap<String, String>();
			this.mpPriceAmount= new HashMap<String, Double>();
			List<CLAPIUtil.HoldSeatBean> holdSeatList = holdResult.holdSeatList;
			// Response beans are matched to requested seats by id. Beans for other seats are
			// ignored, and a requested seat missing from the response gets no entries, so later
			// per-seat lists carry null for it.
			for (String seatid: seatIdList) {
				for (CLAPIUtil.HoldSeatBean hsb: holdSeatList) {
					if (seatid.equals(hsb.strSeatId )) {
						this.mpSeatSubId.put(hsb.strSeatId, hsb.strSeatSubId);
						this.mpTicketTypeId.put(hsb.strSeatId, hsb.strTicketTypeId);
						// The price stored is the placeholder price at the seat's index, which
						// matches the price the seat was held at.
						this.mpPriceAmount.put(hsb.strSeatId, tempPriceAmountList.get(seatIdList.indexOf(hsb.strSeatId)));
						// String.valueOf turns a null row into the text "null" before the column
						// is appended.
						this.mpSeatName.put(hsb.strSeatId,new StringBuilder(String.valueOf(hsb.strDetail_Row)).append(hsb.strDetail_Col).toString());
				        
						this.mpSeatCol.put(hsb.strSeatId,hsb.strDetail_Col);
						this.mpSeatRow.put(hsb.strSeatId,hsb.strDetail_Row);
						if (_AbstractResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "strSeatId:" + hsb.strSeatId + ";strSeatSubId:" + hsb.strSeatSubId + ";strTicketTypeId:" + hsb.strTicketTypeId + ";strDetail_Row:" + hsb.strDetail_Row + ";strDetail_Col:" + hsb.strDetail_Col + ";PriceAmount:" + String.valueOf(this.mpPriceAmount.get(hsb.strSeatId)));
					}
				}
			}
			return changeTicketType(ticketTypeIdList, priceAmountList);
		} else {
			// A repeat call is accepted only when the list length equals the number of seats that
			// have a recorded sub-seat id.
			if(ticketTypeIdList.size()!=mpSeatSubId.size())
				throw new IllegalStateException("Cannot hold seat again");

			return changeTicketType(ticketTypeIdList, priceAmountList);
		}
	}

	/**
	 * For each seat in seatIdList order, sends both the current and the new ticket type and price.
	 * The local maps are updated only after the server call returns, so an exception leaves the
	 * cached values unchanged. Returns the refreshed total from computeCharges.
	 */
	public double changeTicketType(List<String> ticketTypeIdList, List<Double> priceAmountList) throws ExcryptException, CLAPIException, ParseException {
		if (!bnSeatHold) throw new IllegalStateException("Cannot change seattype before hold seat");
		if (!bnLogin) throw new IllegalStateException("Cannot change seattype after logout");
		if (showData == null) throw new IllegalStateException("Please selectShow before hold seat");
		if (!(seatIdList.size() == ticketTypeIdList.size() && seatIdList.size() == priceAmountList.size())) throw new CLAPIException(0, "Number of seat do not match");
		List<String> seatSubIdList = new ArrayList<String>();
		List<String> ticketTypeIdOrgList = new ArrayList<String>();
		List<Double> priceAmountOrgList = new ArrayList<Double>();
		int intSeatIndex = 0;
		// intSeatIndex follows the loop so the debug line can show the new type and price that sit
		// at the same position.
		for (String strSeatId: seatIdList) {
			// Can optimalize as addAll or collection
			seatSubIdList.add(mpSeatSubId.get(strSeatId));
			ticketTypeIdOrgList.add(mpTicketTypeId.get(strSeatId));
			priceAmountOrgList.add(this.mpPriceAmount.get(strSeatId));
			if (CLAPIUtil.ISDEBUG) Log.d(this.getClass().getName(), "changeTicketType: Changing ticket type for " + strSeatId + " from " + mpTicketTypeId.get(strSeatId) + "(" + String.valueOf(this.mpPriceAmount.get(strSeatId)) + ") to " + ticketTypeIdList.get(intSeatIndex) + "(" + String.valueOf(priceAmountList.get(intSeatIndex)) + ")");
			intSeatIndex++;
		}
		clUtil.changeTicketType(strServiceUniqueKey, strUniqueDeviceId, strAPIDomain, showData.strId, seatIdList, seatSubIdList, ticketTypeIdOrgList, priceAmountOrgList, ticketTypeIdList, priceAmountList);
		for (intSeatIndex = 0; intSeatIndex < seatIdList.size(); intSeatIndex++) {
			String strSeatId = seatIdList.get(intSeatIndex);
			this.mpTicketTypeId.put(strSeatId, ticketTypeIdList.get(intSeatIndex));
			this.mpPriceAmount.put(strSeatId, priceAmountList.get(intSeatIndex));
		}
		return computeCharges();
	}
	
	/**
	 * The first call also prepares the discount offer and records, for every seat the server
	 * lists, its sub-seat id, type and price, along with the ticket types on offer. Every call
	 * then fetches charges, and the server's ticket count must equal the number of local seats.
	 */
	private double computeCharges() throws ExcryptException, CLAPIException, ParseException {
	
		
		// Because this flag stays set, later ticket type changes rely on the maps that
		// changeTicketType updates and do not repeat the discount preparation.
		if (!bnPreparedDiscountOffer) {
			CLAPIUtil.PrepareDiscountOfferRespond disResult = clUtil.prepareDiscountOffer(strServiceUniqueKey, strUniqueDeviceId, strAPIDomain, DEFCOUNTRY, strEMail, null, null);
			for (CLAPIUtil.PrepareDiscountOfferSeatsBean pdosb: disResult.prepareDiscountOfferSeatsBeanList) {
				for (CLAPIUtil.PrepareDiscountOfferSeatBean sb: pdosb.SeatBeanList) {
					this.mpSeatSubId.put(sb.strSeatId, sb.strSubSeatId);
					this.mpTicketTypeId.put(sb.strSeatId, sb.strTicketTypeId);
					this.mpPriceAmount.put(sb.strSeatId, sb.ftPriceAmount);
					
								}
			}
			this.ticketTypeIdList=disResult.ticketTypeIdList;
			bnPreparedDiscountOffer = true;

		}
		ftTicketTotalAmount = 0.0;
		CLAPIUtil.ComputeChargesRespond chargeResp = clUtil.computeCharges(strServiceUniqueKey, strUniqueDeviceId, strAPIDomain, DEFDELIVERYMETHOD, DEFPAYMETHOD);
		if (chargeResp.intNoOfTicket != seatIdList.size()) 
			throw new CLAPIException(0, "Number of seat do not match from Cityline server");
		ftTicketCharge = chargeResp.ftTotalTicketCharge;
		ftDeliveryCharge = chargeResp.ftDeliveryCharge;

		// The total returned to callers is the server's total ticket amount, not a local sum of
		// seat prices.
		ftTotalCharge = chargeResp.ftTotalTicketAmount;
		strMaskedCreditCard = chargeResp.strMaskedCreditCard;
		return ftTotalCharge;
	}

	/**
	 * Builds single-entry maps keyed by the show id, with per-seat lists in seatIdList order taken
	 * from the cached maps. It sends the charges stored by the last computeCharges, so these match
	 * the current ticket types only if a charge computation followed the last change. On success
	 * it stores the confirmation number and card mask and sets bnCompleted, which stops logout
	 * from releasing the seats.
	 */
	public void confirmTransaction() throws ExcryptException, CLAPIException {
		List<String> strShowIdList = new ArrayList<String>();
		strShowIdList.add(showData.strId);
		Map<String, List<String>> mpSeatsIdList = new HashMap<String, List<String>>();
		mpSeatsIdList.put(showData.strId, seatIdList);
		List<String> seatSubIdList = new ArrayList<String>();
		List<String> ticketTypeIdList = new ArrayList<String>();
		List<Double> priceAmountList = new ArrayList<Double>();
		for (String strSeatId: seatIdList) {
			seatSubIdList.add(mpSeatSubId.get(strSeatId));
			ticketTypeIdList.add(mpTicketTypeId.get(strSeatId));
			priceAmountList.add(this.mpPriceAmount.get(strSeatId));
		}
		Map<String, List<String>> mpSeatsSubIdList = new HashMap<String, List<String>>();
		mpSeatsSubIdList.put(showData.strId, seatSubIdList);
		Map<String, List<String>> mpTicketTypeIdList = new HashMap<String, List<String>>();
		mpTicketTypeIdList.put(showData.strId, ticketTypeIdList);
		Map<String, List<Double>> mpPriceAmount = new HashMap<String, List<Double>>();
		mpPriceAmount.put(showData.strId, priceAmountList);
		CLAPIUtil.ConfirmPaymentRespond confirmResp = clUtil.confirmPayment(strServiceUniqueKey, strUniqueDeviceId, 
				strAPIDomain, seatIdList.size(), ftTotalCharge, ftTicketCharge, ftDeliveryCharge, strShowIdList, mpSeatsIdList, mpSeatsSubIdList, mpTicketTypeIdList, mpPriceAmount);
		strComfirmationNo = confirmResp.strConfirmationNo;
		strMaskedCreditCard = confirmResp.strMaskedCreditCard;
		bnCompleted = true;
	}
	
	/**
	 * Runs two independent steps, each with its own catch: releasing held seats that were not
	 * confirmed, then ending the session. A failure in either step is printed to stderr and
	 * swallowed, so a failed release still attempts logout. Each flag is cleared only when its
	 * step succeeds, so calling logout again retries only the steps that failed.
	 */
	public void logout() {
		try {
			if (bnSeatHold && !bnCompleted) {
				List<String> strShowIdList = new ArrayList<String>();
				strShowIdList.add(showData.strId);
				Map mpSeatsIdList = new HashMap<String, List<String>>();
				mpSeatsIdList.put(showData.strId, seatIdList);
				List<String> seatSubIdList = new ArrayList<String>();
				List<String> ticketTypeIdList = new ArrayList<String>();
				// The sub-id and type lists follow seatIdList order so they line up with the seat
				// ids sent for the same show.
				for (String strSeatId: seatIdList) {
					seatSubIdList.add(mpSeatSubId.get(strSeatId));
					ticketTypeIdList.add(mpTicketTypeId.get(strSeatId));
				}
				Map<String, List<String>> mpSeatsSubIdList = new HashMap<String, List<String>>();
				mpSeatsSubIdList.put(showData.strId, seatSubIdList);
				Map<String, List<String>> mpTicketTypeIdList = new HashMap<String, List<String>>();
				mpTicketTypeIdList.put(showData.strId, ticketTypeIdList);
				
				clUtil.releaseSeat(strServiceUniqueKey, strUniqueDeviceId, strAPIDomain, strShowIdList, mpSeatsIdList, mpSeatsSubIdList, mpTicketTypeIdList);
				bnSeatHold = false;
			}
		} catch (Exception ex) {
			System.err.println("Unexcepted error while releasing seat: " + ex);
			ex.printStackTrace(System.err);
		}
		
		try {
			if (bnLogin) {
				clUtil.logout(strServiceUniqueKey, strUniqueDeviceId, strAPIDomain);
				bnLogin = false;
			}
		} catch (Exception ex) {
			System.err.println("Unexcepted error while logout: " + ex);
			ex.printStackTrace(System.err);
		}
	}
	
	/**
	 * Holds the ticket types from discount preparation; stays an empty list until computeCharges
	 * has run once.
	 */
	public List<CLAPIUtil.TicketTypeId> getTickTypeIdFromDiscount()
	{
		return ticketTypeIdList;
	}
	
	/**
	 * This instance ends logged out, and the new one logs in again with the same credentials and
	 * starts with no show, no seats and all flags reset.
	 */
	public CLTransactionUtil logoutAndLoginAgain() throws ExcryptException, CLAPIException {
		logout();
		return new CLTransactionUtil(clUtil, strUniqueDeviceId, strUsername, strPassword, strAuthCode);
	}
}
