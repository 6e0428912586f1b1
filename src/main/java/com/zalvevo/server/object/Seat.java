/*
 * Position of one seat by area, row and column index.
 */
package com.zalvevo.server.object;

public class Seat {

    public int ColumnIndex;
    public int RowIndex;
    public int AreaNumber;
}
