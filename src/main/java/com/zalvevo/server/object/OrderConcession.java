/*
 * One concession line in an Order: item id, head-office code and quantity.
 */
package com.zalvevo.server.object;

public class OrderConcession {
    public String ItemId;
    public String HeadOfficeItemCode;
    public int Quantity;
}
