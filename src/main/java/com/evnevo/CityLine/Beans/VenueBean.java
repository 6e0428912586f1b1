package com.evnevo.CityLine.Beans;

import com.evnevo.CityLine.CLAPIUtil;
import com.evnevo.Tools.XML._AbstractSubData;

/**
 * A cinema: address, region ("1" Hong Kong Island, "2" Kowloon, "3" New Territories, "4" Macau;
 * "" when none is given), phone, position in degrees and its place in the list order.
 */
public class VenueBean extends _AbstractNDRBean {
	public String strAddr_eng;
	public String strAddr_tc;
	public String strRegionCode;
	public String strPhone1;
	public String strLatitude;
	public String strLongitude;
	public int intSeq;

	public VenueBean(_AbstractSubData sd) {
		super(sd);
		strAddr_eng = sd.getTagText("ADDRESS.ENG");
		strAddr_tc = sd.getTagText("ADDRESS.TC");
		strRegionCode = sd.getTagAttribute("REGION", "OID");
		if (strRegionCode == null) strRegionCode = "";
		strPhone1 = sd.getTagText("PHONE1");
		strLatitude = sd.getTagText("LATITUDE");
		strLongitude = sd.getTagText("LONGITUDE");
		intSeq = CLAPIUtil.string2int(sd.getTagText("SEQ"), 0);
	}
}
