/*
 * Every public call builds a flat name, value, name, value array and hands it to catalogue or
 * transaction, which put the fixed leading pairs in front and pass it to post. post form-encodes
 * the array, checks the HTTP status, parses the XML, and turns an ERROR.CODE in the answer into a
 * CLAPIException. The results are built from item lists into beans or into the small response
 * classes nested at the end. The cached list methods can take the list of the previous call, ask
 * only for the changes since its version, and merge those changes into it. The three date formats
 * are static and shared by all threads, so they synchronize their parse and format.
 */
package com.evnevo.CityLine;

import android.util.Base64;
import android.util.Log;

import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.Beans.MiscellaneousBean;
import com.evnevo.CityLine.Beans.ShowBean;
import com.evnevo.CityLine.Beans.ShowGroupBean;
import com.evnevo.CityLine.Beans.ShowGroupList;
import com.evnevo.CityLine.Beans.ShowList;
import com.evnevo.CityLine.Beans.TicketPriceBean;
import com.evnevo.CityLine.Beans._AbstractNameDescBean;
import com.evnevo.Tools.XML.QuickReaderJDOM;
import com.evnevo.Tools.XML._AbstractSubData;
import com.evnevo.Tools.encrypt.ExcryptException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;

import jodd.util.Util;

/**
 * Client of the CityLine ticketing API. Each call is a form POST to base + "/" + action, answered
 * by XML whose root carries the attribute RESPONSETIME and, on failure, ERROR.CODE and
 * ERROR.MESSAGE. The catalogue and login go to BASE_URL with the vendor's credentials; the login
 * answer names the service domain of the transaction calls, which carry its session key and the
 * device id. Passwords and card codes travel RSA-encrypted with the public key given, in Base64.
 * Lists are sent comma-separated; lists per show are named after the show, e.g. SEAT_IDS_<showId>.
 */
public class CLAPIUtil {
	/**
	 * When true, post writes each action and its encoded form body to the debug log.
	 */
	public static final boolean ISDEBUG = false;
	/** Where the catalogue and login calls go: a setting that start commands and tests point here. */
	public static String BASE_URL = "https://api.ticketing.example/clapi";
	/**
	 * parameterSdf is the one used for request dates: year through second, fourteen digits with no
	 * separators. All three are SyncDateFormat instances, so concurrent callers can share them.
	 */
	public static SimpleDateFormat showSdf = new SyncDateFormat("yyyy-MM-dd HH:mm:ss");
	public static SimpleDateFormat parameterSdf = new SyncDateFormat("yyyyMMddHHmmss");
	public static SimpleDateFormat retrievalRespSdf = new SyncDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	protected String strVendorId;
	protected String strPassword;
	protected String strAgentId;
	/**
	 * The RSA modulus and exponent; encrypt builds a public key from this spec on every call.
	 */
	protected RSAPublicKeySpec pubKey;

	public CLAPIUtil(String strVendorId, String strPassword, String strAgentId, RSAPublicKeySpec pubKey) {
		this.strVendorId = strVendorId;
		// Kept in plain text; catalogue encrypts it again for each request.
		this.strPassword = strPassword;
		this.strAgentId = strAgentId;
		this.pubKey = pubKey;
	}

	/** @return the number in the text, or intDefault when there is none */
	public static int string2int(String strValue, int intDefault) {
		try {
			// The text is trimmed first, so " 12 " gives 12. Null fails at trim and "12.5" fails
			// at parseInt; both are caught and give intDefault.
			return Integer.parseInt(strValue.trim());
		} catch (Exception e) {
			return intDefault;
		}
	}

	/** Master lists: all of them, or with prev only what changed since prev was retrieved, merged into prev. */
	public MiscellaneousBean getMiscellaneous(MiscellaneousBean prev) throws IOException, CLAPIException, ExcryptException, ParseException {
		// Without prev, SINCE is null and post leaves it out, so the full lists come back. With
		// prev, its retrieval date is sent in parameterSdf form.
		QuickReaderJDOM qr = catalogue("getMiscellaneous", "SINCE", prev == null ? null : parameterSdf.format(prev.dtRetrievalDate));
		if (prev == null) return new MiscellaneousBean(qr);
		// The object passed in is the one returned, after update has applied the answer.
		prev.update(qr);
		return prev;
	}

	public List<ShowGroupBean> getShowGroupList(String strShowGroupId, String strCategoryId, String strSubCategoryId, String strVenueId, Date dtFrom, Date dtTo) throws IOException, CLAPIException, ExcryptException, ParseException {
		// Filters that are null, dates included via format, are dropped by post and do not
		// restrict the answer.
		return parseShowGroups(catalogue("getShowGroupList", "SHOW_GROUP_ID", strShowGroupId, "CATEGORY_ID", strCategoryId, "SUBCATEGORY_ID", strSubCategoryId,
				"VENUE_ID", strVenueId, "FROM", format(dtFrom), "TO", format(dtTo)), new ShowGroupList());
	}

	/** @return every show group, with the catalogue version */
	public ShowGroupList getCachedShowGroupList() throws IOException, CLAPIException, ExcryptException, ParseException {
		return getCachedShowGroupList(null);
	}

	/** @return prev with the changes since its version, or every show group when prev is null */
	public ShowGroupList getCachedShowGroupList(ShowGroupList prev) throws IOException, CLAPIException, ExcryptException, ParseException {
		// The first call sends no VERSION. Later calls send the version the previous list carried.
		QuickReaderJDOM qr = catalogue("getShowGroupList", "VERSION", prev == null ? null : prev.strVersionNo);
		ShowGroupList result = parseShowGroups(qr, new ShowGroupList());
		// The fresh answer is treated as the changes; ShowGroupList.merge returns a new list
		// without a version, which is why the version is set afterwards.
		if (prev != null) result = ShowGroupList.merge(prev, result);
		// The version comes from the answer, so the next call asks only for changes after this
		// one.
		result.strVersionNo = qr.getTagText("VERSION");
		return result;
	}

	public ShowList getCachedShowList() throws IOException, CLAPIException, ExcryptException, ParseException {
		return getCachedShowList(null);
	}

	public ShowList getCachedShowList(ShowList prev) throws IOException, CLAPIException, ExcryptException, ParseException {
		QuickReaderJDOM qr = catalogue("getShowList", "VERSION", prev == null ? null : prev.strVersionNo);
		// The cast holds because parseShows returns the very list passed to it.
		ShowList result = (ShowList) parseShows(qr, new ShowList());
		if (prev != null) result = ShowList.merge(prev, result);
		result.strVersionNo = qr.getTagText("VERSION");
		return result;
	}

	/** @return the shows that match every filter given (a null filter matches all) */
	public List<ShowBean> getShowList(String strShowGroupId, String strShowSeriesId, String strShowId, String strVenueFacilityId, String strVenueId, Date dtFrom, Date dtTo) throws IOException, CLAPIException, ExcryptException, ParseException {
		return parseShows(catalogue("getShowList", "SHOW_GROUP_ID", strShowGroupId, "SHOW_SERIES_ID", strShowSeriesId, "SHOW_ID", strShowId,
				"VENUE_FACILITY_ID", strVenueFacilityId, "VENUE_ID", strVenueId, "FROM", format(dtFrom), "TO", format(dtTo)), new ArrayList<ShowBean>());
	}

	public List<TicketPriceBean> getTicketPriceList(String strPriceZoneId, String strShowId) throws IOException, CLAPIException, ExcryptException {
		List<TicketPriceBean> result = new ArrayList<TicketPriceBean>();
		// getItems can give null; that case leaves the result empty rather than failing.
		List<_AbstractSubData> items = catalogue("getTicketPriceList", "PRICE_ZONE_ID", strPriceZoneId, "SHOW_ID", strShowId).getItems("TIXPRICE_LIST", "TIXPRICE");
		if (items != null) {
			for (_AbstractSubData sd : items) result.add(new TicketPriceBean(sd));
		}
		return result;
	}

	public CLTransactionUtil startMemberTransaction(String strDeviceId, String strUsername, String strPassword) throws ExcryptException, CLAPIException {
		return new CLTransactionUtil(this, strDeviceId, strUsername, strPassword, null);
	}

	/** A non-member's transaction, with the first six digits of a card as the code. */
	public CLTransactionUtil startAnonymousTransaction(String strDeviceId, String strAuthCode) throws ExcryptException, CLAPIException {
		return new CLTransactionUtil(this, strDeviceId, null, null, strAuthCode);
	}

	/** Logs a member in by name and password, or a non-member (null name) by card code. */
	public LoginResponse login(String strDeviceId, String strUsername, String strPassword, String strAuthCode) throws ExcryptException, CLAPIException {
		try {
			// Password and auth code are each RSA-encrypted when present. Null ones are left out
			// by post, so a member login sends no AUTH_CODE and a non-member login sends no
			// MEMBER_ID or PASSWORD.
			QuickReaderJDOM qr = catalogue("login", "DEVICE_ID", strDeviceId, "MEMBER_ID", strUsername,
					"PASSWORD", strPassword == null ? null : encrypt(strPassword), "AUTH_CODE", strAuthCode == null ? null : encrypt(strAuthCode));
			LoginResponse resp = new LoginResponse();
			resp.strServiceUniqueKey = qr.getTagText("SERVICE_UNIQUE_KEY");
			resp.strServiceName = qr.getTagText("SERVICE_NAME");
			resp.strASCRoleID = qr.getTagText("ASC_ROLE_ID");
			return resp;
		} catch (IOException e) {
			// Only network and stream failures land here; an error that the server answered passes
			// through as the CLAPIException raised in post.
			throw noAnswer(e);
		}
	}

	public GetSpecialOfferRespond getSpecialOffer(String strKey, String strDeviceId, String strDomain, String strCountry) throws CLAPIException {
		GetSpecialOfferRespond resp = new GetSpecialOfferRespond();
		// transaction puts the session key and the device id in front of COUNTRY.
		List<_AbstractSubData> items = transaction(strKey, strDeviceId, strDomain, "getSpecialOffer", "COUNTRY", strCountry).getItems("SPECIAL_OFFER_LIST", "SPECIAL_OFFER");
		if (items != null) {
			for (_AbstractSubData sd : items) resp.specialOfferBeanList.add(new SpecialOfferBean(sd));
		}
		return resp;
	}

	public SetSpecialOfferRespond setSpecialOffer(String strKey, String strDeviceId, String strDomain, String strSpecialOfferId) throws CLAPIException {
		// The answer's content is not read; success just means no exception was thrown.
		transaction(strKey, strDeviceId, strDomain, "setSpecialOffer", "SPECIAL_OFFER_ID", strSpecialOfferId);
		return new SetSpecialOfferRespond();
	}

	/** @return the page where a non-member pays by card */
	public GetPaymentURLResponse getPaymentURL(String strKey, String strDeviceId, String strDomain) throws CLAPIException {
		GetPaymentURLResponse resp = new GetPaymentURLResponse();
		resp.strPaymentUrl = transaction(strKey, strDeviceId, strDomain, "getPaymentURL").getTagText("PAYMENT_URL");
		return resp;
	}

	public HoldSeatRespond holdSeat(String strKey, String strDeviceId, String strDomain, String strShowId, Date dtShowDateTime, String strPriceZone,
			List<String> seatIds, List<String> ticketTypeIds, List<Double> prices) throws CLAPIException {
		HoldSeatRespond resp = new HoldSeatRespond();
		// The three lists are each joined by commas in their own order, e.g. prices [80.0, 100.0]
		// are sent as "80.0,100.0". A null list is left out of the request.
		List<_AbstractSubData> items = transaction(strKey, strDeviceId, strDomain, "holdSeat", "SHOW_ID", strShowId, "SHOW_DATETIME", format(dtShowDateTime),
				"PRICE_ZONE_ID", strPriceZone, "SEAT_IDS", join(seatIds), "TIXTYPE_IDS", join(ticketTypeIds), "PRICES", join(prices)).getItems("SEAT_LIST", "SEAT");
		if (items != null) {
			for (_AbstractSubData sd : items) resp.holdSeatList.add(new HoldSeatBean(sd));
		}
		return resp;
	}

	public void changeTicketType(String strKey, String strDeviceId, String strDomain, String strShowId, List<String> seatIds, List<String> seatSubIds,
			List<String> oldTicketTypeIds, List<Double> oldPrices, List<String> ticketTypeIds, List<Double> prices) throws CLAPIException {
		// Old and new ticket types and prices are sent side by side, each as one comma-separated
		// value.
		transaction(strKey, strDeviceId, strDomain, "changeTicketType", "SHOW_ID", strShowId, "SEAT_IDS", join(seatIds), "SUB_IDS", join(seatSubIds),
				"OLD_TIXTYPE_IDS", join(oldTicketTypeIds), "OLD_PRICES", join(oldPrices), "TIXTYPE_IDS", join(ticketTypeIds), "PRICES", join(prices));
	}

	/** @return the held seats per show and the ticket types that this login may choose */
	public PrepareDiscountOfferRespond prepareDiscountOffer(String strKey, String strDeviceId, String strDomain, String strCountry, String strEMail,
			String strPhone, String strName) throws CLAPIException {
		QuickReaderJDOM qr = transaction(strKey, strDeviceId, strDomain, "prepareDiscountOffer", "COUNTRY", strCountry, "EMAIL", strEMail, "PHONE", strPhone, "NAME", strName);
		PrepareDiscountOfferRespond resp = new PrepareDiscountOfferRespond();
		// One seats bean is added per SHOW element, in answer order, even when that show has no
		// SEAT_LIST.
		List<_AbstractSubData> shows = qr.getItems("SHOW_LIST", "SHOW");
		if (shows != null) {
			for (_AbstractSubData show : shows) {
				PrepareDiscountOfferSeatsBean seats = new PrepareDiscountOfferSeatsBean();
				List<_AbstractSubData> items = show.getItems("SEAT_LIST", "SEAT");
				if (items != null) {
					for (_AbstractSubData sd : items) seats.SeatBeanList.add(new PrepareDiscountOfferSeatBean(sd));
				}
				resp.prepareDiscountOfferSeatsBeanList.add(seats);
			}
		}
		List<_AbstractSubData> types = qr.getItems("TIXTYPE_LIST", "TIXTYPE");
		if (types != null) {
			for (_AbstractSubData sd : types) {
				TicketTypeId tti = new TicketTypeId();
				// Only the OID of each allowed ticket type is kept.
				tti.strTicketTypeId = sd.getAttribute("OID");
				resp.ticketTypeIdList.add(tti);
			}
		}
		return resp;
	}

	public ComputeChargesRespond computeCharges(String strKey, String strDeviceId, String strDomain, String strDeliveryMethod, String strPayMethod) throws CLAPIException {
		QuickReaderJDOM qr = transaction(strKey, strDeviceId, strDomain, "computeCharges", "DELIVERY_METHOD_ID", strDeliveryMethod, "PAYMENT_METHOD_ID", strPayMethod);
		ComputeChargesRespond resp = new ComputeChargesRespond();
		resp.intNoOfTicket = string2int(qr.getTagText("NO_OF_TICKET"), 0);
		// A missing amount tag makes parseDouble throw NullPointerException, and a non-numeric one
		// NumberFormatException; neither is caught here.
		resp.ftTotalTicketCharge = Double.parseDouble(qr.getTagText("TOTAL_TICKET_CHARGE"));
		resp.ftDeliveryCharge = Double.parseDouble(qr.getTagText("DELIVERY_CHARGE"));
		resp.ftTotalTicketAmount = Double.parseDouble(qr.getTagText("TOTAL_TICKET_AMOUNT"));
		resp.strMaskedCreditCard = qr.getTagText("MASKED_CARD");
		return resp;
	}

	/** Buys the held seats: the amounts must be those the server computes, and a non-member must have paid. */
	public ConfirmPaymentRespond confirmPayment(String strKey, String strDeviceId, String strDomain, int intNoOfTicket, double ftTotalAmount, double ftTicketCharge,
			double ftDeliveryCharge, List<String> showIds, Map<String, List<String>> seatIds, Map<String, List<String>> seatSubIds,
			Map<String, List<String>> ticketTypeIds, Map<String, List<Double>> prices) throws ExcryptException, CLAPIException {
		// Parameter order: SHOW_IDS, then SEAT_IDS_, SUB_IDS_ and TIXTYPE_IDS_ for each show, then
		// PRICES_ for each show, then the totals. For shows A and B this gives SEAT_IDS_A,
		// SEAT_IDS_B, SUB_IDS_A, SUB_IDS_B and so on.
		List<Object> params = showParams(showIds, seatIds, seatSubIds, ticketTypeIds);
		perShow(params, showIds, "PRICES", prices);
		params.add("NO_OF_TICKET");
		// The boxed numbers become text through String.valueOf in post, so 250.0 is sent as
		// "250.0".
		params.add(intNoOfTicket);
		params.add("TOTAL_TICKET_AMOUNT");
		params.add(ftTotalAmount);
		params.add("TOTAL_TICKET_CHARGE");
		params.add(ftTicketCharge);
		params.add("DELIVERY_CHARGE");
		params.add(ftDeliveryCharge);
		// toArray turns the list into the varargs array that transaction expects.
		QuickReaderJDOM qr = transaction(strKey, strDeviceId, strDomain, "confirmPayment", params.toArray());
		ConfirmPaymentRespond resp = new ConfirmPaymentRespond();
		resp.strConfirmationNo = qr.getTagText("CONFIRMATION_NO");
		resp.strMaskedCreditCard = qr.getTagText("MASKED_CARD");
		return resp;
	}

	public void releaseSeat(String strKey, String strDeviceId, String strDomain, List<String> showIds, Map<String, List<String>> seatIds,
			Map<String, List<String>> seatSubIds, Map<String, List<String>> ticketTypeIds) throws CLAPIException {
		// Uses the same per-show seat, sub-seat and ticket type parameters as confirmPayment,
		// without prices or totals.
		transaction(strKey, strDeviceId, strDomain, "releaseSeat", showParams(showIds, seatIds, seatSubIds, ticketTypeIds).toArray());
	}

	/** Ends the session; the server lets go of the seats it still holds. */
	public void logout(String strKey, String strDeviceId, String strDomain) throws CLAPIException {
		transaction(strKey, strDeviceId, strDomain, "logout");
	}

	protected static List<Object> showParams(List<String> showIds, Map<String, List<String>> seatIds, Map<String, List<String>> seatSubIds, Map<String, List<String>> ticketTypeIds) {
		List<Object> params = new ArrayList<Object>();
		params.add("SHOW_IDS");
		params.add(join(showIds));
		perShow(params, showIds, "SEAT_IDS", seatIds);
		perShow(params, showIds, "SUB_IDS", seatSubIds);
		perShow(params, showIds, "TIXTYPE_IDS", ticketTypeIds);
		return params;
	}

	protected static void perShow(List<Object> params, List<String> showIds, String strName, Map<String, ? extends List<?>> mpValues) {
		for (String strShowId : showIds) {
			params.add(strName + "_" + strShowId);
			// A show id missing from the map gives join(null), which is null, so post leaves that
			// parameter out.
			params.add(join(mpValues.get(strShowId)));
		}
	}

	protected static String join(List<?> values) {
		if (values == null) return null;
		StringBuilder sb = new StringBuilder();
		// The comma goes in front of every value but the first, so [x, y, z] gives "x,y,z". An
		// empty list gives "", which is still sent; a null element appears as "null".
		for (Object value : values) sb.append(sb.length() > 0 ? "," : "").append(value);
		return sb.toString();
	}

	protected static String format(Date dt) {
		// A null date stays null, so post drops the parameter instead of sending a formatted
		// value.
		return dt == null ? null : parameterSdf.format(dt);
	}

	protected static ShowGroupList parseShowGroups(QuickReaderJDOM qr, ShowGroupList list) throws ParseException {
		// A missing SHOW_GROUP_LIST leaves the list passed in unchanged.
		List<_AbstractSubData> items = qr.getItems("SHOW_GROUP_LIST", "SHOW_GROUP");
		if (items != null) {
			for (_AbstractSubData sd : items) list.add(new ShowGroupBean(sd));
		}
		return list;
	}

	protected static List<ShowBean> parseShows(QuickReaderJDOM qr, List<ShowBean> list) throws ParseException {
		List<_AbstractSubData> items = qr.getItems("SHOW_LIST", "SHOW");
		if (items != null) {
			for (_AbstractSubData sd : items) list.add(new ShowBean(sd));
		}
		return list;
	}

	/** @return the text RSA-encrypted with the public key, in Base64 */
	protected String encrypt(String strText) throws ExcryptException {
		try {
			// With PKCS#1 v1.5 padding the plaintext may be at most the key length in bytes minus
			// 11. A longer one fails in doFinal and comes out as ExcryptException.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(pubKey));
			// NO_WRAP keeps the Base64 on one line; the '+', '/' and '=' in it are percent-encoded
			// later by URLEncoder in post.
			return Base64.encodeToString(cipher.doFinal(strText.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new ExcryptException(e);
		}
	}

	/** A call to BASE_URL with the vendor's credentials before the parameters given. */
	protected QuickReaderJDOM catalogue(String strAction, Object... params) throws IOException, CLAPIException, ExcryptException {
		// Six extra slots hold the three vendor pairs, so the caller's pairs start at index 6.
		Object[] all = new Object[params.length + 6];
		all[0] = "VENDOR_ID";
		all[1] = strVendorId;
		all[2] = "AGENT_ID";
		all[3] = strAgentId;
		all[4] = "VENDOR_PASSWORD";
		// The vendor password is encrypted on every call; because the padding is random, the
		// ciphertext differs from call to call.
		all[5] = encrypt(strPassword);
		System.arraycopy(params, 0, all, 6, params.length);
		return post(BASE_URL, strAction, all);
	}

	/** A call to the session's domain with its key and the device id before the parameters given. */
	protected QuickReaderJDOM transaction(String strKey, String strDeviceId, String strDomain, String strAction, Object... params) throws CLAPIException {
		// Four extra slots hold the session key and device id pairs, so the caller's pairs start
		// at index 4.
		Object[] all = new Object[params.length + 4];
		all[0] = "SESSION_KEY";
		all[1] = strKey;
		all[2] = "DEVICE_ID";
		all[3] = strDeviceId;
		System.arraycopy(params, 0, all, 4, params.length);
		try {
			return post(strDomain, strAction, all);
		} catch (IOException e) {
			throw noAnswer(e);
		}
	}

	protected static CLServerErrorException noAnswer(IOException e) {
		// Code -1 marks a request that got no answer; the IOException is kept as the cause.
		CLServerErrorException ex = new CLServerErrorException(-1, e.toString());
		ex.initCause(e);
		return ex;
	}

	/**
	 * Posts the named values (name, value, name, value...; null values are left out) and reads
	 * the XML answer.
	 */
	protected QuickReaderJDOM post(String strBase, String strAction, Object... params) throws IOException, CLAPIException {
		StringBuilder sb = new StringBuilder();
		// The test i + 1 < length ignores a trailing name that has no value.
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (params[i + 1] == null) continue;
			// Names are sent as they are, while values are URL-encoded in UTF-8, e.g. "a b&c"
			// becomes "a+b%26c".
			sb.append(sb.length() > 0 ? "&" : "").append(params[i]).append('=').append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
		}
		if (ISDEBUG) Log.d(getClass().getName(), strAction + ": " + sb);
		// The action is appended as a path segment, e.g. BASE_URL + "/login".
		HttpURLConnection conn = (HttpURLConnection) new URL(strBase + "/" + strAction).openConnection();
		conn.setConnectTimeout(_AbstractResourceTaker.HTTP_TIMEOUT);
		conn.setReadTimeout(_AbstractResourceTaker.HTTP_TIMEOUT);
		// Enabling output makes HttpURLConnection send the request as a POST with the form as its
		// body.
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
		OutputStream os = conn.getOutputStream();
		try {
			os.write(sb.toString().getBytes("UTF-8"));
		} finally {
			os.close();
		}
		int intStatus = conn.getResponseCode();
		// Any status but 200 fails with the status as its code, before the body is read.
		if (intStatus != HttpURLConnection.HTTP_OK) throw new CLServerErrorException(intStatus, strAction + ": HTTP " + intStatus);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Util.copyPipe(conn.getInputStream(), bos, 8192);
		conn.getInputStream().close();
		QuickReaderJDOM qr;
		try {
			qr = new QuickReaderJDOM(bos.toString("UTF-8"));
		} catch (Exception e) {
			// A body that does not parse as XML is reported with code -1.
			throw new CLServerErrorException(-1, strAction + ": not an answer");
		}
		String strCode = qr.getTagText("ERROR.CODE");
		// An ERROR.CODE that is not numeric is reported with code -1, together with ERROR.MESSAGE.
		if (strCode != null) throw new CLAPIException(string2int(strCode, -1), qr.getTagText("ERROR.MESSAGE"));
		return qr;
	}

	/** A SimpleDateFormat that the takers' threads can share. */
	protected static class SyncDateFormat extends SimpleDateFormat {
		public SyncDateFormat(String strPattern) {
			// Locale.US keeps the digits and fields independent of the device's locale.
			super(strPattern, Locale.US);
		}

		/**
		 * DateFormat.format(Date) and parse(String) call these two overloads, so synchronizing
		 * them also covers the convenience methods.
		 */
		@Override
		public synchronized Date parse(String strText, ParsePosition pos) {
			return super.parse(strText, pos);
		}

		@Override
		public synchronized StringBuffer format(Date dt, StringBuffer sb, FieldPosition pos) {
			return super.format(dt, sb, pos);
		}
	}

	public static class LoginResponse {
		/**
		 * The session key that the transaction calls pass as strKey.
		 */
		public String strServiceUniqueKey;
		/**
		 * The service name from the login answer; per the class comment, the answer names the
		 * domain that transaction calls go to.
		 */
		public String strServiceName;
		public String strASCRoleID;
	}

	/** An offer of the login's card, by OID, described in DESC.ENG and DESC.TC. */
	public static class SpecialOfferBean extends _AbstractNameDescBean {
		public SpecialOfferBean(_AbstractSubData sd) {
			super(sd);
		}
	}

	public static class TicketTypeId {
		public String strTicketTypeId;
	}

	public static class GetSpecialOfferRespond {
		public List<SpecialOfferBean> specialOfferBeanList = new ArrayList<SpecialOfferBean>();
	}

	public static class SetSpecialOfferRespond {
	}

	public static class GetPaymentURLResponse {
		public String strPaymentUrl;
	}

	public static class HoldSeatRespond {
		public List<HoldSeatBean> holdSeatList = new ArrayList<HoldSeatBean>();
	}

	/** A held seat: SEAT@OID, SUB_ID, TIXTYPE@OID and its DETAIL.ROW and DETAIL.COL. */
	public static class HoldSeatBean {
		public String strSeatId;
		public String strSeatSubId;
		public String strTicketTypeId;
		public String strDetail_Row;
		public String strDetail_Col;

		public HoldSeatBean(_AbstractSubData sd) {
			// The seat id is the element's own OID; the ticket type is the OID attribute of its
			// TIXTYPE child.
			strSeatId = sd.getAttribute("OID");
			strSeatSubId = sd.getTagText("SUB_ID");
			strTicketTypeId = sd.getTagAttribute("TIXTYPE", "OID");
			strDetail_Row = sd.getTagText("DETAIL.ROW");
			strDetail_Col = sd.getTagText("DETAIL.COL");
		}
	}

	public static class PrepareDiscountOfferRespond {
		public List<PrepareDiscountOfferSeatsBean> prepareDiscountOfferSeatsBeanList = new ArrayList<PrepareDiscountOfferSeatsBean>();
		public List<TicketTypeId> ticketTypeIdList = new ArrayList<TicketTypeId>();
	}

	/** The held seats of one show. */
	public static class PrepareDiscountOfferSeatsBean {
		/**
		 * Each entry holds one show's seats, in the order the answer lists the shows.
		 */
		public List<PrepareDiscountOfferSeatBean> SeatBeanList = new ArrayList<PrepareDiscountOfferSeatBean>();
	}

	public static class PrepareDiscountOfferSeatBean {
		public String strSeatId;
		public String strSubSeatId;
		public String strTicketTypeId;
		public double ftPriceAmount;

		public PrepareDiscountOfferSeatBean(_AbstractSubData sd) {
			strSeatId = sd.getAttribute("OID");
			strSubSeatId = sd.getTagText("SUB_ID");
			strTicketTypeId = sd.getTagAttribute("TIXTYPE", "OID");
			// The price must be present and numeric, or parseDouble throws and the whole
			// prepareDiscountOffer call fails.
			ftPriceAmount = Double.parseDouble(sd.getTagText("PRICE"));
		}
	}

	public static class ComputeChargesRespond {
		public int intNoOfTicket;
		public double ftTotalTicketCharge;
		public double ftDeliveryCharge;
		/** What the buyer pays in all: the tickets, their charges and the delivery. */
		public double ftTotalTicketAmount;
		public String strMaskedCreditCard;
	}

	public static class ConfirmPaymentRespond {
		/**
		 * The CONFIRMATION_NO of a completed purchase.
		 */
		public String strConfirmationNo;
		public String strMaskedCreditCard;
	}
}
