package com.evnevo.CityLine.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

/**
 * A bean with a name in English and Traditional Chinese, from NAME.ENG and NAME.TC.
 */
public abstract class _AbstractNameBean extends _AbstractBaseBean {
	public String strName_eng;
	public String strName_tc;

	public _AbstractNameBean() {
	}

	public _AbstractNameBean(_AbstractSubData sd) {
		super(sd);
		strName_eng = sd.getTagText("NAME.ENG");
		strName_tc = sd.getTagText("NAME.TC");
	}
}
