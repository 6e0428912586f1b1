/*
 * Reply with one OrderTicket result, a status and a voucher product code.
 */
package com.zalvevo.server.response;

import com.zalvevo.server.object.OrderTicket;

public class OrderTicketResponse {
    public int status;
    public OrderTicket results;
    public String productCodeForVoucher;
}
