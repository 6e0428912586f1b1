package com.evnevo.CityLine.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

/**
 * A film category of the master lists.
 */
public class CategoryBean extends _AbstractNameBean {
	public CategoryBean(_AbstractSubData sd) {
		super(sd);
	}
}
