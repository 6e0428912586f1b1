package com.evnevo.CityLine.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

/**
 * A country of the master lists.
 */
public class CountryBean extends _AbstractNameBean {
	public CountryBean(_AbstractSubData sd) {
		super(sd);
	}
}
