package com.evnevo.CityLine.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

/**
 * A ticket delivery method of the master lists.
 */
public class DeliveryMethodBean extends _AbstractNameBean {
	public DeliveryMethodBean(_AbstractSubData sd) {
		super(sd);
	}
}
