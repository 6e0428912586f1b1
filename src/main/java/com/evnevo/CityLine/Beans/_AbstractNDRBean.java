package com.evnevo.CityLine.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

/**
 * A bean with a name, a description and a remark, the remark from REMARK.ENG and REMARK.TC.
 */
public abstract class _AbstractNDRBean extends _AbstractNameDescBean {
	public String strRemark_eng;
	public String strRemark_tc;

	public _AbstractNDRBean(_AbstractSubData sd) {
		super(sd);
		strRemark_eng = sd.getTagText("REMARK.ENG");
		strRemark_tc = sd.getTagText("REMARK.TC");
	}
}
