package com.evnevo.CityLine.Beans;

import com.evnevo.Tools.XML._AbstractSubData;

/**
 * A ticket type of the master list. Its TICKET_CODE "X" or "Y" marks a card discount type.
 */
public class TicketTypeBean extends _AbstractNameBean {
	public String strTicketCode;

	public TicketTypeBean(_AbstractSubData sd) {
		super(sd);
		strTicketCode = sd.getTagText("TICKET_CODE");
	}
}
