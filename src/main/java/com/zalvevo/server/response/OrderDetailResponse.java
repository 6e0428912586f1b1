/*
 * Order lookup reply: an integer Result and a single Order object.
 */
package com.zalvevo.server.response;

import com.zalvevo.server.object.Order;

public class OrderDetailResponse {
    public int Result;
    public Order Order;
}
