/*
 * UAResponse typed to TicketPrice; TicketTypeSelectionFragment builds one row per result.
 */
package com.zalvevo.server.response;

import com.zalvevo.server.object.TicketPrice;

public class TicketPriceResponse extends UAResponse<TicketPrice> {
}
