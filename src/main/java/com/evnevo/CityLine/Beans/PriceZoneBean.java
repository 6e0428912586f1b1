package com.evnevo.CityLine.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

/**
 * A price zone of the master lists.
 */
public class PriceZoneBean extends _AbstractNameBean {
	public PriceZoneBean(_AbstractSubData sd) {
		super(sd);
	}
}
