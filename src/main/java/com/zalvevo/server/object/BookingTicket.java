/*
 * One ticket line of a Booking; Booking reads the movie names and SessionDateTime from the first
 * of these.
 */
package com.zalvevo.server.object;

public class BookingTicket {
    public int PriceInCents;
    public String TicketTypeCode;
    public String Description;
    public String SeatNumber;
    public String SeatRowId;
    public int SessionId;
    public String SessionDateTime;
    public String DescriptionAlt;
    public String MovieName;
    public String MovieNameAlt;
}
