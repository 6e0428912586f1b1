/*
 * Builds one show occurrence from its XML element. The superclass reads the inherited name fields
 * first, then this class reads the series and group references, show and sales times, trilingual
 * duration and remark text, venue codes, seating settings, ticket price ids and per-type ticket
 * limits. Everything is read once in the parsing constructor; the no-argument constructor leaves
 * every list null and every date at construction time.
 */
package com.evnevo.CityLine.Beans;

import com.evnevo.CityLine.CLAPIUtil;
import com.evnevo.Tools.XML._AbstractSubData;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ShowBean extends _AbstractNameBean {
    
	public String strShowSeriesId;
	public String strShowGroupId;
	public Date dtShowDateTime = new Date();
	public String strDuration_eng;
	public String strDuration_tc;
	public String strDuration_sc;
	/**
	 * If SALES_START_DATETIME is absent, the sales start stays at the moment this bean was
	 * constructed.
	 */
	public Date dtSalesStartDateTime = new Date();
	public Date dtSalesEndDateTime = new Date();
	public String strSpecialRemark_eng;
	public String strSpecialRemark_tc;
	public String strSpecialRemark_sc;
	public String strVenueId;
	public String strVenueFacilityId;
	public String strSeatNature;
	public String strSeatSelection;
	public List<String> strTicketPriceList;
	public List<TixMaxBean> TicketMaxList;
	public String strSeatPlan;
	public String strAvailable;

	
	public ShowBean() {
		
	}
	
	public ShowBean(_AbstractSubData sd) throws ParseException {

		super(sd);
		
		strShowGroupId = sd.getTagAttribute("SHOW_GROUP", "OID");
		
		strShowSeriesId = sd.getTagAttribute("SHOW_SERIES", "ID");
		
		String strShowDateTime = sd.getTagText("SHOWDATETIME");
		// The show time is parsed with showSdf and no null check, while the sales times below use
		// parameterSdf and are optional.
		dtShowDateTime = CLAPIUtil.showSdf.parse(strShowDateTime);
		
		strDuration_eng = sd.getTagText("DURATION.ENG");
		strDuration_tc = sd.getTagText("DURATION.TC");
		strDuration_sc = sd.getTagText("DURATION.SC");
		
		String strSalesStartDateTime = sd.getTagText("SALES_START_DATETIME");
		if (strSalesStartDateTime !=null) {
		dtSalesStartDateTime = CLAPIUtil.parameterSdf.parse(strSalesStartDateTime);
		}
		
		String strSalesEndDateTime = sd.getTagText("SALES_END_DATETIME");
		if (strSalesEndDateTime !=null) {
		dtSalesEndDateTime = CLAPIUtil.parameterSdf.parse(strSalesEndDateTime);
		} else {
		// Without an explicit end tag, sales close at the show time itself.
		dtSalesEndDateTime = dtShowDateTime;
		}
		
		strSpecialRemark_eng = sd.getTagText("SPECIAL_REMARK.ENG");
		strSpecialRemark_tc = sd.getTagText("SPECIAL_REMARK.TC");
		strSpecialRemark_sc = sd.getTagText("SPECIAL_REMARK.SC");
		
		strVenueId = sd.getTagAttribute("VENUE", "CODE");
		strVenueFacilityId = sd.getTagAttribute("VENUE_FACILITY", "CODE");
		strSeatNature = sd.getTagText("SEAT_NATURE");
		strSeatSelection = sd.getTagText("SEAT_SELECTION");
		
		// Both lists start empty rather than null when their container tag is missing, so callers
		// can iterate them directly.
		List<_AbstractSubData> ticketPriceTagList = sd.getItems("TIXPRICE_LIST", "TIXPRICE");
		strTicketPriceList = new ArrayList<String>();
		if (ticketPriceTagList != null) {
			for (Iterator<_AbstractSubData> i = ticketPriceTagList.iterator(); i.hasNext();) {
				_AbstractSubData sdc = i.next();
				// Only the OID attribute of each TIXPRICE element is kept, in document order, not
				// any price amount.
				String strTixPrice = sdc.getAttribute("OID");
					strTicketPriceList.add(strTixPrice);
			}
		}
		
		
		List<_AbstractSubData> ticketMaxTagList = sd.getItems("TIXMAX_LIST", "TIXMAX");
		TicketMaxList = new ArrayList<TixMaxBean>();
		if (ticketMaxTagList !=null) {
			for(Iterator<_AbstractSubData> i = ticketMaxTagList.iterator(); i.hasNext();) {
				_AbstractSubData sdc = i.next();
				TixMaxBean tixmaxBean = new TixMaxBean();
				String strType = sdc.getTagText("TYPE");
				tixmaxBean.strType = strType;
				// The MAX text is converted with string2int, passing 1 as its second argument.
				tixmaxBean.intMax = CLAPIUtil.string2int(sdc.getTagText("MAX"), 1);
				TicketMaxList.add(tixmaxBean);
			}
		}
			
		strSeatPlan = sd.getTagText("SEAT_PLAN");
	
		strAvailable = sd.getTagText("AVAILABLE");

	
	}
	
}
