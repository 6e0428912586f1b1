package com.evnevo.CityLine.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

/**
 * A named bean with a description (HTML) in English and Traditional Chinese, from DESC.ENG and
 * DESC.TC.
 */
public abstract class _AbstractNameDescBean extends _AbstractNameBean {
	public String strDesc_eng;
	public String strDesc_tc;

	public _AbstractNameDescBean(_AbstractSubData sd) {
		super(sd);
		strDesc_eng = sd.getTagText("DESC.ENG");
		strDesc_tc = sd.getTagText("DESC.TC");
	}
}
