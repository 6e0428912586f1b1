/*
 * Builds a show group from its XML element. The superclass reads the inherited name and
 * description, then this class reads trilingual text for duration, film category, screen type,
 * subtitle, director, cast, trailers and images, plus four dates. It also reads id lists linking
 * the group to payment methods, delivery methods, categories and subcategories, and a list of
 * reference links. All parsing happens in the single constructor, which throws ParseException when
 * a date string does not match showSdf.
 */
package com.evnevo.CityLine.Beans;

import com.evnevo.CityLine.CLAPIUtil;
import com.evnevo.Tools.XML._AbstractSubData;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ShowGroupBean extends _AbstractNameDescBean {

	/**
	 * These initial values do not survive construction, because the constructor assigns the
	 * SCREEN_TYPE text to them unconditionally.
	 */
	public String strScreenType_eng = "2D";
	public String strScreenType_tc = "2D";
	public String strScreenType_sc = "2D";
	/**
	 * Start and end fall back to construction time when their tags are absent; the view start and
	 * end have no such check and are always parsed.
	 */
	public Date dtStartDateTime = new Date();
	public Date dtEndDateTime = new Date();
	public Date dtViewStartDateTime = new Date();
	public Date dtViewEndDateTime = new Date();
	public String strDuration_eng;
	public String strDuration_tc;
	public String strDuration_sc;
	public String strFilmCategory_eng;
	public String strFilmCategory_tc;
	public String strFilmCategory_sc;
	public String strSubtitle_eng;
	public String strSubtitle_tc;
	public String strSubtitle_sc;
	public String strDirector_eng;
	public String strDirector_tc;
	public String strDirector_sc;
	public String strCast_eng;
	public String strCast_tc;
	public String strCast_sc;
	public String strTrailerMS_eng;
	public String strTrailerMS_tc;
	public String strTrailerMS_sc;
	public String strTrailerReal_eng;
	public String strTrailerReal_tc;
	public String strTrailerReal_sc;
	public String strThumbnail_eng;
	public String strThumbnail_tc;
	public String strThumbnail_sc;
	public String strLargeImage_eng;
	public String strLargeImage_tc;
	public String strLargeImage_sc;
	public String strKeyart_eng;
	public String strKeyart_tc;
	public String strKeyart_sc;
	public List<String> strPaymentMethodList;
	public List<String> strDeliveryMethodList;
	public List<String> strCategoryList;
	public List<String> strSubCategoryList;
	public List<String> strRefLinkList;
	public String strAvailable;


	public ShowGroupBean(_AbstractSubData sd) throws ParseException {

		super(sd);

		strDuration_eng = sd.getTagText("DURATION.ENG");
		strDuration_tc = sd.getTagText("DURATION.TC");
		strDuration_sc = sd.getTagText("DURATION.SC");

		strFilmCategory_eng = sd.getTagText("FILM_CATEGORY.ENG");
		strFilmCategory_tc = sd.getTagText("FILM_CATEGORY.TC");
		strFilmCategory_sc = sd.getTagText("FILM_CATEGORY.SC");

		strScreenType_eng = sd.getTagText("SCREEN_TYPE.ENG");
		strScreenType_tc = sd.getTagText("SCREEN_TYPE.TC");
		strScreenType_sc = sd.getTagText("SCREEN_TYPE.SC");

		// All four dates here use showSdf, unlike the sales dates in ShowBean, which use
		// parameterSdf.
		String strStartDateTime = sd.getTagText("START_DATETIME");
		if (strStartDateTime !=null) {
			dtStartDateTime = CLAPIUtil.showSdf.parse(strStartDateTime);
		}

		String strEndDateTime = sd.getTagText("END_DATETIME");
		if (strEndDateTime !=null) {
			dtEndDateTime = CLAPIUtil.showSdf.parse(strEndDateTime);
		}

		// Parsed without a null check, so VIEW_START_DATETIME and VIEW_END_DATETIME are required
		// in every group element.
		String strViewStartDateTime = sd.getTagText("VIEW_START_DATETIME");
		dtViewStartDateTime = CLAPIUtil.showSdf.parse(strViewStartDateTime);

		String strViewEndDateTime = sd.getTagText("VIEW_END_DATETIME");
		dtViewEndDateTime = CLAPIUtil.showSdf.parse(strViewEndDateTime);

		strSubtitle_eng = sd.getTagText("FILM_SUBTITLE.ENG");
		strSubtitle_tc = sd.getTagText("FILM_SUBTITLE.TC");
		strSubtitle_sc = sd.getTagText("FILM_SUBTITLE.SC");

		strDirector_eng = sd.getTagText("DIRECTOR.ENG");
		strDirector_tc = sd.getTagText("DIRECTOR.TC");
		strDirector_sc = sd.getTagText("DIRECTOR.SC");

		strCast_eng = sd.getTagText("CAST.ENG");
		strCast_tc = sd.getTagText("CAST.TC");
		strCast_sc = sd.getTagText("CAST.SC");

		strTrailerMS_eng = sd.getTagText("TRAILER_MS.ENG");
		strTrailerMS_tc = sd.getTagText("TRAILER_MS.TC");
		strTrailerMS_sc = sd.getTagText("TRAILER_MS.SC");

		strTrailerReal_eng = sd.getTagText("TRAILER_REAL.ENG");
		strTrailerReal_tc = sd.getTagText("TRAILER_REAL.TC");
		strTrailerReal_sc = sd.getTagText("TRAILER_REAL.SC");

		strThumbnail_eng = sd.getTagText("THUMBNAIL.ENG");
		strThumbnail_tc = sd.getTagText("THUMBNAIL.TC");
		strThumbnail_sc = sd.getTagText("THUMBNAIL.SC");

		strLargeImage_eng = sd.getTagText("LARGE_IMAGE.ENG");
		strLargeImage_tc = sd.getTagText("LARGE_IMAGE.TC");
		strLargeImage_sc = sd.getTagText("LARGE_IMAGE.SC");

		strKeyart_eng = sd.getTagText("KEYART.ENG");
		strKeyart_tc = sd.getTagText("KEYART.TC");
		strKeyart_sc = sd.getTagText("KEYART.SC");

		// Each of the four id lists below stores only the OID attribute of its child elements, in
		// document order. Each is an empty list rather than null when its container tag is absent.
		// The same element names also appear under MASTER_INFO_LIST in MiscellaneousBean.
		List<_AbstractSubData> paymentMethodTagList = sd.getItems("PAYMENT_METHOD_LIST", "PAYMENT_METHOD");
		strPaymentMethodList = new ArrayList<String>();
		if (paymentMethodTagList != null) {
			for (Iterator<_AbstractSubData> i = paymentMethodTagList.iterator(); i.hasNext();) {
				_AbstractSubData sdc = i.next();
				String strPaymentMethod = sdc.getAttribute("OID");
				strPaymentMethodList.add(strPaymentMethod);
			}
		}

		List<_AbstractSubData> deliveryMethodTagList = sd.getItems("DELIVERY_METHOD_LIST", "DELIVERY_METHOD");
		strDeliveryMethodList = new ArrayList<String>();
		if (deliveryMethodTagList != null) {
			for (Iterator<_AbstractSubData> i = deliveryMethodTagList.iterator(); i.hasNext();) {
				_AbstractSubData sdc = i.next();
				String strDeliveryMethod = sdc.getAttribute("OID");
				strDeliveryMethodList.add(strDeliveryMethod);
			}
		}

		List<_AbstractSubData> categoryTagList = sd.getItems("CATEGORY_LIST", "CATEGORY");
		strCategoryList = new ArrayList<String>();
		if (categoryTagList != null) {
			for (Iterator<_AbstractSubData> i = categoryTagList.iterator(); i.hasNext();) {
				_AbstractSubData sdc = i.next();
				String strCategory = sdc.getAttribute("OID");
				strCategoryList.add(strCategory);
			}
		}

		List<_AbstractSubData> subCategoryTagList = sd.getItems("SUBCATEGORY_LIST", "SUBCATEGORY");
		strSubCategoryList = new ArrayList<String>();
		if (subCategoryTagList != null) {
			for (Iterator<_AbstractSubData> i = subCategoryTagList.iterator(); i.hasNext();) {
				_AbstractSubData sdc = i.next();
				String strSubcategory = sdc.getAttribute("OID");
				strSubCategoryList.add(strSubcategory);
			}
		}

		// Reference links are taken from each element's text rather than an attribute, unlike the
		// id lists above.
		List<_AbstractSubData> refLinkList = sd.getItems("REF_LINK_LIST", "REF_LINK");
		strRefLinkList = new ArrayList<String>();
		if (refLinkList != null) {
			for (Iterator<_AbstractSubData> i = refLinkList.iterator(); i.hasNext();) {
				_AbstractSubData sdc = i.next();
				String strRefLink = sdc.getText();
				strRefLinkList.add(strRefLink);
			}
		}

		// Availability is kept as raw text, the same way ShowBean keeps it.
		strAvailable = sd.getTagText("AVAILABLE");
	}


}
