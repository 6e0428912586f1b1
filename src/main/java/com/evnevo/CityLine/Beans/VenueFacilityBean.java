/*
 * Bean built from XML sub-data that also keeps the VENUE tag's OID attribute.
 */
package com.evnevo.CityLine.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

public class VenueFacilityBean extends _AbstractNDRBean {
	public String	strVenueId;

	public VenueFacilityBean(_AbstractSubData sd) {
		super(sd);
		this.strVenueId = sd.getTagAttribute("VENUE", "OID");
	}

}
