package com.evnevo.CityLine.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

/**
 * A payment method of the master lists.
 */
public class PaymentMethodBean extends _AbstractNameBean {
	public PaymentMethodBean(_AbstractSubData sd) {
		super(sd);
	}
}
