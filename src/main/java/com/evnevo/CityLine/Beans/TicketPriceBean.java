package com.evnevo.CityLine.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

/**
 * One price of a show: the ticket type (TIXTYPE@OID) and its amount (PRICE).
 */
public class TicketPriceBean extends _AbstractBaseBean {
	public String strTicketType;
	public double ftPriceAmount;

	public TicketPriceBean(_AbstractSubData sd) {
		super(sd);
		strTicketType = sd.getTagAttribute("TIXTYPE", "OID");
		ftPriceAmount = Double.parseDouble(sd.getTagText("PRICE"));
	}
}
