/*
 * Seat availability and per-row limit for one session, all held as doubles.
 */
package com.zalvevo.server.object;

public class SessionStatus {
    public double SessionId;
    public double NumberOfSeatsAvailable;
    public double MaximumNumberOfSeatsPerRow;
}
