package com.evnevo.CityLine.Beans;

import java.util.Date;

/**
 * What ShowTaker3 is asked for: a show group, a venue (either may be null) and a date range.
 */
public class ShowTakerKeyBean {
	public String strShowGroupId;
	public String strVenueId;
	public Date dtStartDate;
	public Date dtEndDate;

	public ShowTakerKeyBean(String strShowGroupId, String strVenueId) {
		this(strShowGroupId, strVenueId, null, null);
	}

	public ShowTakerKeyBean(String strShowGroupId, String strVenueId, Date dtStartDate, Date dtEndDate) {
		this.strShowGroupId = strShowGroupId;
		this.strVenueId = strVenueId;
		this.dtStartDate = dtStartDate;
		this.dtEndDate = dtEndDate;
	}
}
