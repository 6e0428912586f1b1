package com.evnevo.CityLine.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

/**
 * A region ("1" to "4") of the master lists.
 */
public class RegionBean extends _AbstractNameBean {
	public RegionBean(_AbstractSubData sd) {
		super(sd);
	}
}
