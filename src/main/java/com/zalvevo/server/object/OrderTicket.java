/*
 * Response to a ticket or seat request: result codes, error text, seat and area data, per-session
 * statuses, and the resulting Order.
 */
package com.zalvevo.server.object;

import java.util.ArrayList;

public class OrderTicket {
    public double AvailableSeats;
    public boolean SeatsNotAllocated;
    public String AreaSummaryData;
    public Order Order;
    public String ErrorDescription;
    public double ExtendedResultCode;
    public double MaxSeatsPerRow;
    public int Result;
    public double SeatDataLength;
    public String SeatData;
    public ArrayList<SessionStatus> SessionStatuses;
}
