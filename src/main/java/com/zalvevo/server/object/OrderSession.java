/*
 * One session within an Order, holding film and time text plus the Tickets that Order.getSeats and
 * getTicketTypes walk.
 */
package com.zalvevo.server.object;

import java.util.ArrayList;

public class OrderSession {
	public String CinemaId;
	public String SessionId;
	public String FilmTitle;
	public String ShowingRealDateTime;
	public String FilmClassification;
	public ArrayList<Ticket> Tickets;
}
