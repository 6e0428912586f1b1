package com.evnevo.CityLine.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

/**
 * A presenter (distributor) of the master lists.
 */
public class PresenterBean extends _AbstractNameBean {
	public PresenterBean(_AbstractSubData sd) {
		super(sd);
	}
}
