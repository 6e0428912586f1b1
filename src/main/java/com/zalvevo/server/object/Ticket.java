/*
 * A ticket in an OrderSession with seat data, barcode, prices and a private bilingual description.
 */
package com.zalvevo.server.object;

import android.annotation.SuppressLint;

import com.zalvevo.base.Utils;

public class Ticket {
    public String Id;
    public String TicketTypeCode;
    public int PriceCents;
    public int PriceInCents;
    public String Barcode;
    public String SeatData;
    private String Description;
    private String DescriptionAlt;
    public String getLocaleDescription() {
        return Utils.getStringWithAppLocale(Description, DescriptionAlt);
    }

    @SuppressLint("DefaultLocale")
    public String getPriceInString() {
        // Formats PriceCents, not PriceInCents; e.g. 9000 gives "HKD 90.0".
        return String.format("%s %.1f", "HKD", PriceCents / 100f);
    }
}
