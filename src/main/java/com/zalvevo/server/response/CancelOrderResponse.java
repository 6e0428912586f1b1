/*
 * Result of an order cancellation: an integer result plus error text.
 */
package com.zalvevo.server.response;

public class CancelOrderResponse {

    public String ErrorDescription;
    public int Result;
}
