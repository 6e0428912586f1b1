/*
 * UAResponse typed to Concession; TicketConcessionFragment reads its results list.
 */
package com.zalvevo.server.response;

import com.zalvevo.server.object.Concession;

public class ConcessionResponse extends UAResponse<Concession> {
}
