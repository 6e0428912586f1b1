/*
 * Booking result parsed by PaymentProcessFragment with Gson; ResultCode 0 counts as success.
 */
package com.zalvevo.server.response;

import com.zalvevo.server.object.Booking;

public class BookingResponse {

    public int ResultCode;
    public String ErrorDescription;
    public String BookingPrintStream;
    public Booking Booking;
}
