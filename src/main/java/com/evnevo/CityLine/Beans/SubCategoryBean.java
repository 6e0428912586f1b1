package com.evnevo.CityLine.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

/**
 * A film sub-category of the master lists.
 */
public class SubCategoryBean extends _AbstractNameBean {
	public SubCategoryBean(_AbstractSubData sd) {
		super(sd);
	}
}
