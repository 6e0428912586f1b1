package com.evnevo.CityLine.Beans;

import java.io.Serializable;

/**
 * A ticket limit of a show, such as the most tickets "PER TRANSACTION".
 */
public class TixMaxBean implements Serializable {
	public String strType;
	public int intMax;
}
